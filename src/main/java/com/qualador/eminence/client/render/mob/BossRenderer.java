/*
 * Shared GeckoLib renderer for bosses, built from a model id, a render scale and a shadow radius,
 * with a glowing layer, no death tilt, and no red tint while the boss is dying.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Boss geo: glowing layer, zero death roll, and no red hurt tint while dying.
 */
public class BossRenderer<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T> {

    public BossRenderer(EntityRendererProvider.Context ctx, String model, float scale, float shadow) {
        // The model's geo, animation and texture files are all resolved from this one id.
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id(model)));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(scale);
        this.shadowRadius = shadow;
    }

    @Override
    protected float getDeathMaxRotation(T animatable) {
        // A maximum of 0 means the body stays upright through the death animation.
        return 0f;
    }

    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        if (animatable.isDeadOrDying()) {
            // While dying, the overlay keeps the white-flash u coordinate but packs the hurt flag
            // as false, which removes the red tint.
            return OverlayTexture.pack(OverlayTexture.u(u), false);
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
