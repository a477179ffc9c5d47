/*
 * Draws an extra V1 pass over the player model for players that V1Client.looksLikeV1 accepts,
 * skipping invisible players. A second, slightly inflated player model is posed from the parent
 * model and drawn with an emissive skin texture, then the "v1" outfit layer is drawn with normal
 * lighting. The frame model is baked from LAYER in the constructor, so the definition from
 * createLayer has to be registered under LAYER before this layer is built.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.client.V1Client;
import com.qualador.eminence.client.render.mob.OutfitLayer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * V1 look for players: renders the parent model again with the glowing V1 skin, plus the V1 outfit layer.
 */
public class V1Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Id of the model layer whose baked parts become the frame model; createLayer supplies its
     * mesh.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(EminenceMod.id("v1_frame"), "main");
    private final PlayerModel<AbstractClientPlayer> frame;
    private final OutfitLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> wings;

    public V1Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
            EntityModelSet models) {
        super(parent);
        // Non-slim player model (false) used only for the glow pass, separate from the parent's
        // own model.
        this.frame = new PlayerModel<>(models.bakeLayer(LAYER), false);
        this.wings = new OutfitLayer<>(parent, "v1");
    }

    public static LayerDefinition createLayer() {
        // Each cube is grown by 0.55 units on every side, so the glow shell sits just outside the
        // base skin; 64 by 64 is the texture size the UVs expect.
        return LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.55f), false),
                64, 64);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Neither the glow pass nor the outfit is drawn for these players.
        if (player.isInvisible() || !V1Client.looksLikeV1(player)) {
            return;
        }
        // With white-flash progress 0, only the hurt or death red tint can show in the overlay, so
        // the glow still reddens when the player is hit.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
        // Skin glow is drawn at full brightness.
        getParentModel().copyPropertiesTo(this.frame);
        this.frame.prepareMobModel(player, limbSwing, limbSwingAmount, partialTick);
        this.frame.setupAnim(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The eyes render type is emissive, so the glow shows in the dark and ignores the player's
        // packed light.
        this.frame.renderToBuffer(poseStack,
                buffers.getBuffer(RenderType.eyes(V1Client.SKIN_GLOW)), LightTexture.FULL_BRIGHT, overlay);
        // The outfit gets the real packedLight, so unlike the glow it is shaded by its
        // surroundings.
        this.wings.render(poseStack, buffers, packedLight, player, limbSwing, limbSwingAmount, partialTick,
                ageInTicks, netHeadYaw, headPitch);
    }
}
