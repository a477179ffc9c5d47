/*
 * Renders the Possessed with GeckoLib at 1.25 times model size, with an always-on glow layer and a
 * wide 1.4 shadow. While dying it stays upright and is not tinted red.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.Possessed;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class PossessedRenderer extends GeoEntityRenderer<Possessed> {
    public PossessedRenderer(EntityRendererProvider.Context ctx) {
        // The geometry, animation and texture paths all come from the "possessed" asset name.
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("possessed"), "head"));
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.withScale(1.25f);
        this.shadowRadius = 1.4f;
    }

    @Override
    protected float getDeathMaxRotation(Possessed animatable) {
        return 0; // no tipping over on death
    }

    @Override
    public int getPackedOverlay(Possessed animatable, float u, float partialTick) {
        if (animatable.isDeadOrDying()) {
            // The white-flash amount from u is kept; only the red half of the overlay is turned
            // off.
            return OverlayTexture.pack(OverlayTexture.u(u), false); // no red hurt tint while dying
        }
        return super.getPackedOverlay(animatable, u, partialTick);
    }
}
