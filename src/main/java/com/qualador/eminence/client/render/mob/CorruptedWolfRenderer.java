/*
 * Renders the corrupted wolf with a GeckoLib model, a glowing layer and a 0.7 shadow.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.CorruptedWolf;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class CorruptedWolfRenderer extends GeoEntityRenderer<CorruptedWolf> {

    public CorruptedWolfRenderer(EntityRendererProvider.Context ctx) {
        // "head" names the bone GeckoLib turns with the entity's head look direction.
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("corrupted_wolf"), "head"));
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 0.7f;
    }
}
