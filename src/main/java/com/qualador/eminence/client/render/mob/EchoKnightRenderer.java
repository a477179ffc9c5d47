/*
 * Renders the Echo Knight with a GeckoLib model resolved from "echo_knight" and a 0.35 shadow. Its
 * base pass uses a translucent render type, and the overlay and death overrides match the boss
 * renderers.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.EchoKnight;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Echo Knight client render: GeckoLib model drawn translucent, with a glowing
 * layer, no death roll and no red hurt tint while dying.
 */
public class EchoKnightRenderer extends GeoEntityRenderer<EchoKnight> {

    public EchoKnightRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("echo_knight")));
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 0.35f;
    }

    @Override
    public RenderType getRenderType(EchoKnight animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // A translucent type lets the texture's alpha blend with what lies behind, for every Echo
        // Knight.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    protected float getDeathMaxRotation(EchoKnight animatable) {
        // No sideways roll during the death animation.
        return 0.0F;
    }

    @Override
    public int getPackedOverlay(EchoKnight animatable, float u, float partialTick) {
        if (animatable.isDeadOrDying()) {
            // While dying, the overlay keeps the white-flash coordinate but drops the red hurt
            // flag.
            return OverlayTexture.pack(OverlayTexture.u(u), false);
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
