/*
 * Renders Diablos with a GeckoLib model whose texture and size depend on trueForm. In true form it
 * swaps to a separate texture and is drawn 1.22 times larger. As with the bosses, it has no death
 * tilt and no red tint while dying.
 */
package com.qualador.eminence.client.render.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.Diablos;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class DiablosRenderer extends GeoEntityRenderer<Diablos> {
    /**
     * Texture used only while trueForm is set; otherwise the model's default texture applies.
     */
    private static final ResourceLocation TRUE = EminenceMod.id("textures/entity/diablos_true.png");

    public DiablosRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<Diablos>(EminenceMod.id("diablos")) {
            @Override
            public ResourceLocation getTextureResource(Diablos d) {
                // The texture is chosen per entity each time it is fetched, so a change of form
                // shows at once.
                return d.trueForm() ? TRUE : super.getTextureResource(d);
            }
        });
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 1.8f;
    }

    @Override
    public void render(Diablos d, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Push and pop keep the extra scale from leaking into later entities drawn with the same
        // pose stack.
        pose.pushPose();
        if (d.trueForm()) {
            // This is a uniform 22% enlargement; the 1.8 shadow radius set above is not scaled
            // with it.
            pose.scale(1.22f, 1.22f, 1.22f);
        }
        super.render(d, yaw, pt, pose, buf, light);
        pose.popPose();
    }

    @Override
    protected float getDeathMaxRotation(Diablos animatable) {
        // 0 keeps the body upright through the death animation.
        return 0.0F;
    }

    @Override
    public int getPackedOverlay(Diablos animatable, float u, float partialTick) {
        if (animatable.isDeadOrDying()) {
            // While dying, the hurt flag is packed as false, so the white-flash u remains but the
            // red tint is removed.
            return OverlayTexture.pack(OverlayTexture.u(u), false);
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
