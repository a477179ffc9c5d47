/*
 * Renders artifact block entities through a GeckoLib model looked up under the given name via
 * EminenceMod.id, with an auto-glowing layer added over the base model.
 */
package com.qualador.eminence.client.render;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.block.ArtifactBlockEntity;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The block renderer for animated artifacts.
 */
public class ArtifactRenderer extends GeoBlockRenderer<ArtifactBlockEntity> {

    public ArtifactRenderer(String name) {
        super(new DefaultedBlockGeoModel<>(EminenceMod.id(name)));
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }
}
