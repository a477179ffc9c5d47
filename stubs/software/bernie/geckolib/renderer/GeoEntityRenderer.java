// Host stand-in: GeckoLib's GeoEntityRenderer (an entity drawn from a GeckoLib model; drawing does nothing, PoseStack maths aside).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) { return withScale(scale, scale); }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    @Override public T getAnimatable() { return animatable; }

    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    @Override public ResourceLocation getTextureLocation(T animatable) { return GeoRenderer.super.getTextureLocation(animatable); }

    /** One frame: turn to the body yaw (tipping over while dying), scale, then the model and its layers. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        this.animatable = entity;
        pose.pushPose();
        LivingEntity living = entity instanceof LivingEntity l ? l : null;
        float yaw = living != null ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : entity.getViewYRot(partialTick);
        applyRotations(entity, pose, entity.tickCount + partialTick, yaw, partialTick, living != null ? living.getScale() : 1.0F);
        pose.scale(scaleWidth, scaleHeight, scaleWidth);
        defaultRender(pose, entity, buffers, partialTick, packedLight, getPackedOverlay(entity, 0.0F, partialTick), -1);
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Only yaw and death tipping are applied here. GeckoLib's version also turns the entity
        // for sleeping, spin attacks and upside-down names.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        if (animatable instanceof LivingEntity l && l.deathTime > 0) {
            float fall = Math.min(1.0F, Mth.sqrt((l.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            pose.mulPose(Axis.ZP.rotationDegrees(fall * getDeathMaxRotation(animatable)));
        }
    }

    /** How far a dying entity tips over, in degrees. */
    protected float getDeathMaxRotation(T animatable) { return 90.0F; }

    /** White flash u; red tint while hurt or dying. */
    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        if (!(animatable instanceof LivingEntity l)) return OverlayTexture.NO_OVERLAY;
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(l.hurtTime > 0 || l.deathTime > 0));
    }
}
