/*
 * Renders the Lutheran with a GeckoLib model that changes with awakened(). When awakened, the
 * texture switches to the awakened one, the glow layer turns on and the whole model is drawn 15%
 * larger. On death it stays upright and is not tinted red.
 */
package com.qualador.eminence.client.render.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.Lutheran;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class LutheranRenderer extends GeoEntityRenderer<Lutheran> {
    private static final ResourceLocation AWAKENED = EminenceMod.id("textures/entity/lutheran_awakened.png");

    public LutheranRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("lutheran")) {
            @Override
            public ResourceLocation getTextureResource(Lutheran l) {
                // When not awakened, the default texture path comes from the "lutheran" asset
                // name.
                return l.awakened() ? AWAKENED : super.getTextureResource(l);
            }
        });
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack pose, Lutheran l, BakedGeoModel model, RenderType rt, MultiBufferSource buf, VertexConsumer vc, float pt, int light, int overlay) {
                // The glow layer is skipped unless awakened, so the glow only ever appears
                // together with the awakened texture.
                if (l.awakened()) {
                    super.render(pose, l, model, rt, buf, vc, pt, light, overlay);
                }
            }
        });
        // The shadow radius stays 0.5 even while the model is drawn at 1.15 scale.
        this.shadowRadius = 0.5f;
    }

    @Override
    public void render(Lutheran l, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Push and pop bracket the scale, so the 1.15 factor applies only to this entity's draw
        // and does not carry into later renders that share the pose stack.
        pose.pushPose();
        if (l.awakened()) pose.scale(1.15f, 1.15f, 1.15f);
        super.render(l, yaw, pt, pose, buf, light);
        pose.popPose();
    }

    @Override
    protected float getDeathMaxRotation(Lutheran animatable) {
        return 0; // no tipping over on death
    }

    @Override
    public int getPackedOverlay(Lutheran animatable, float u, float partialTick) {
        if (animatable.isDeadOrDying()) {
            // The white-flash amount taken from u is kept; only the red half of the overlay is
            // forced off.
            return OverlayTexture.pack(OverlayTexture.u(u), false); // no red hurt tint while dying
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
