/*
 * Renders any mob that is also a SkinnedMob as a wide-armed player model with armor. Its texture
 * and its outfit are both looked up from the string returned by skin(). That one value feeds two
 * lookups, the member texture path and the member_-prefixed outfit key, so the mob's skin string
 * decides both at once.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.SkinnedMob;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * Renders player-modeled mobs with their assigned skin.
 */
public class SkinnedHumanoidRenderer<T extends Mob & SkinnedMob> extends HumanoidMobRenderer<T, PlayerModel<T>> {
    public SkinnedHumanoidRenderer(EntityRendererProvider.Context ctx) {
        // false selects the classic wide-arm layout, unlike the slim model used for shadow
        // soldiers.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), ctx.getModelManager()));
        // equipped outfits, keyed per member_* skin
        addLayer(new OutfitLayer<>(this, e -> "member_" + e.skin()));
    }

    @Override
    public ResourceLocation getTextureLocation(T e) {
        // The path is rebuilt on each call from skin(). For example, a skin of "alpha" resolves to
        // textures/entity/member/alpha.png in the mod's namespace.
        return EminenceMod.id("textures/entity/member/" + e.skin() + ".png");
    }
}
