/*
 * Renders the Cult Knight as a vanilla humanoid mob on the non-slim player model with one fixed
 * skin texture. Worn armour is drawn through the player inner and outer armour models, and the
 * "cult_knight" outfit layer is drawn after it.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.CultKnight;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Cult Knight uses the player model with an armour layer and its own outfit layer.
 */
public class CultKnightRenderer extends HumanoidMobRenderer<CultKnight, PlayerModel<CultKnight>> {
    private static final ResourceLocation TEXTURE = EminenceMod.id("textures/entity/cult_knight.png");

    public CultKnightRenderer(EntityRendererProvider.Context ctx) {
        // false selects the wide-arm player model, and 0.5 is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // Inner and outer armour models match the player's, so armour fits the player-shaped body.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
        // Added after the armour layer, so the outfit is drawn after the armour.
        this.addLayer(new OutfitLayer<>(this, "cult_knight"));
    }

    @Override
    public ResourceLocation getTextureLocation(CultKnight entity) {
        // Every Cult Knight uses the same skin, whatever its state.
        return TEXTURE;
    }
}
