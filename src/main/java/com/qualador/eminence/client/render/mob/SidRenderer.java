/*
 * Draws Sid Kagenou and his double with GeckoLib, choosing geometry and texture from the entity's
 * stage so that one renderer serves every form. Stage 1 has its own geometry and texture. Any
 * other stage uses the shadow geometry, with stage 2 on the shadow texture and all other values on
 * the atomic texture. A glow layer is added but held back on stage 1, and death keeps the overlay
 * flash with no tilt. The nested Double renderer reuses the shared shadow paths and animation, and
 * its glow is always on.
 */
package com.qualador.eminence.client.render.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.SidDouble;
import com.qualador.eminence.entity.mob.SidKagenou;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * GeckoLib model renderer for Sid Kagenou across his stages:
 * CID (stage 1) → shadow (stage 2) → atomic (stage 3).
 * Death rendered with a pure color-overlay flash (default death tilt disabled).
 */
public class SidRenderer extends GeoEntityRenderer<SidKagenou> {
    /**
     * These paths are package-private so the nested Double renderer can read SHADOW_GEO,
     * SHADOW_TEX and ANIM.
     */
    static final ResourceLocation CID_GEO = EminenceMod.id("geo/entity/sid_cid.geo.json");
    static final ResourceLocation SHADOW_GEO = EminenceMod.id("geo/entity/sid_shadow.geo.json");
    static final ResourceLocation CID_TEX = EminenceMod.id("textures/entity/sid_cid.png");
    static final ResourceLocation SHADOW_TEX = EminenceMod.id("textures/entity/sid_shadow.png");
    static final ResourceLocation ATOMIC_TEX = EminenceMod.id("textures/entity/sid_atomic.png");
    static final ResourceLocation ANIM = EminenceMod.id("animations/entity/sid.animation.json");

    public SidRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(SidKagenou s) {
                // Only stage 1 gets the CID geometry. Stages 2, 3 and any other value fall back to
                // the shadow geometry, so the atomic form differs from the shadow form by texture
                // alone.
                return s.stage() == 1 ? CID_GEO : SHADOW_GEO;
            }

            @Override
            public ResourceLocation getTextureResource(SidKagenou s) {
                // Worked cases: stage 1 gives CID_TEX, stage 2 gives SHADOW_TEX, and stage 3 gives
                // ATOMIC_TEX, as would a stage of 0 or 4.
                return s.stage() == 1 ? CID_TEX : (s.stage() == 2 ? SHADOW_TEX : ATOMIC_TEX);
            }

            @Override
            public ResourceLocation getAnimationResource(SidKagenou s) {
                // A single animation file serves every stage and the double.
                return ANIM;
            }
        });
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack pose, SidKagenou s, BakedGeoModel model, net.minecraft.client.renderer.RenderType type, net.minecraft.client.renderer.MultiBufferSource src, com.mojang.blaze3d.vertex.VertexConsumer vc, float pt, int light, int ov) {
                // Skipping super for stage 1 leaves the CID form without a glow pass; every later
                // stage runs it.
                if (s.stage() > 1)
                    super.render(pose, s, model, type, src, vc, pt, light, ov); // glow only on the shadow model
            }
        });
        this.shadowRadius = 0.5f;
    }

    @Override
    protected float getDeathMaxRotation(SidKagenou animatable) {
        return 0f; // no default death tilt — the color flash is the death visual
    }

    @Override
    public int getPackedOverlay(SidKagenou animatable, float u, float partialTick) {
        // Living entities fall through to GeckoLib's default overlay, which still applies the hurt
        // tint while they are damaged.
        if (animatable.isDeadOrDying())
            return OverlayTexture.pack(OverlayTexture.u(u), false); // keep the flash, drop the red hurt tint
        return super.getPackedOverlay(animatable, u, partialTick);
    }

    /**
     * Sid's double, rendered with the shadow model and texture.
     */
    public static class Double extends GeoEntityRenderer<SidDouble> {
        /**
         * Unlike the outer renderer, this one keeps the inherited death rotation and overlay
         * handling.
         */
        public Double(EntityRendererProvider.Context ctx) {
            super(ctx, new GeoModel<>() {
                @Override
                public ResourceLocation getModelResource(SidDouble s) {
                    return SHADOW_GEO;
                }

                @Override
                public ResourceLocation getTextureResource(SidDouble s) {
                    return SHADOW_TEX;
                }

                @Override
                public ResourceLocation getAnimationResource(SidDouble s) {
                    return ANIM;
                }
            });
            // There is no stage check here, so the double always gets the glow pass.
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
            this.shadowRadius = 0.5f;
        }
    }
}
