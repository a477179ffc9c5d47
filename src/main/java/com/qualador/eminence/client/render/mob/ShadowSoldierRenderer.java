/*
 * Renders the shadow soldier mob as a slim-armed player model with armor drawn on top, and picks
 * one of two textures for each entity. The constructor sets up the model and the armor layer once.
 * getTextureLocation is asked whenever the entity is drawn, so a soldier whose clone state changes
 * switches skin without needing a new renderer.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.ShadowSoldier;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class ShadowSoldierRenderer extends HumanoidMobRenderer<ShadowSoldier, PlayerModel<ShadowSoldier>> {
    private static final ResourceLocation TEXTURE = EminenceMod.id("textures/entity/shadow_soldier.png");
    private static final ResourceLocation CLONE = EminenceMod.id("textures/entity/member/shadow.png");

    public ShadowSoldierRenderer(EntityRendererProvider.Context ctx) {
        // The true argument selects the slim arm layout, matching the PLAYER_SLIM layer baked
        // beside it; 0.5f is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowSoldier entity) {
        // Clones get the member shadow skin; every other soldier gets the base texture.
        return entity.isClone() ? CLONE : TEXTURE;
    }
}
