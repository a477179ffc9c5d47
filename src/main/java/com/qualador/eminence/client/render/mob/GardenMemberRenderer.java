/*
 * Draws a garden member as a player-shaped mob whose skin, arm width and outfit all depend on its
 * member() string. The constructor bakes both arm widths and adds armor and outfit layers. Before
 * each draw, render picks the wide or slim model. Those layers read whichever model is current
 * through the parent, so they follow the swap.
 */
package com.qualador.eminence.client.render.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.GardenMember;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class GardenMemberRenderer extends HumanoidMobRenderer<GardenMember, PlayerModel<GardenMember>> {
    /**
     * wide is the model handed to the superclass and slim is the narrow-arm one; render assigns
     * one of them to model every frame.
     */
    private final PlayerModel<GardenMember> wide;
    private final PlayerModel<GardenMember> slim;

    public GardenMemberRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.addLayer(new HumanoidArmorLayer<>(this,
            new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
            ctx.getModelManager()));
        // Only member "v1" asks for the "v1" outfit; every other member asks for one named "none",
        // and if that outfit does not load the layer draws no outfit pieces.
        this.addLayer(new OutfitLayer<>(this, e -> "v1".equals(e.member()) ? "v1" : "none"));
    }

    @Override
    public void render(GardenMember e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Switching on a String throws NullPointerException for null, so member() must not return
        // null here.
        this.model = switch (e.member()) {
            case "shadow", "zenon", "lutheran", "nelson", "true_shadow", "v1" -> this.wide;
            default -> this.slim;
        };
        super.render(e, yaw, pt, pose, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(GardenMember e) {
        return EminenceMod.id("textures/entity/member/" + e.member() + ".png");
    }
}
