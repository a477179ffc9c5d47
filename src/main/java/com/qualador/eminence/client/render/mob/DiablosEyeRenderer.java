/*
 * Renders the Diablos eye with a GeckoLib model resolved from "diablos_eye", a glowing layer and a
 * 0.6 shadow.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.DiablosEye;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class DiablosEyeRenderer extends GeoEntityRenderer<DiablosEye> {

    public DiablosEyeRenderer(EntityRendererProvider.Context ctx) {
        // Geo, animation and texture are all resolved from the "diablos_eye" id.
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("diablos_eye")));
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 0.6f;
    }
}
