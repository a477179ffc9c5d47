// Host stand-in: Minecraft's PlayerRenderer (a client player with its skin's model, armour and hands; drawing does nothing).
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // Armour is the only layer here; Minecraft also adds held-item, cape, elytra and other
        // layers.
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, packedLight)).isCanceled()) return;
        // Only crouching is set here; Minecraft also sets part visibility and arm poses first.
        model.crouching = player.isCrouching();
        super.render(player, entityYaw, partialTick, pose, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, packedLight));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) { return player.getSkin().texture(); }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, model.leftArm, model.leftSleeve);
    }

    /** First-person arm: the model at rest, that arm and its sleeve held straight down. */
    private void renderHand(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        sleeve.xRot = 0.0F;
        // Both parts share one translucent buffer; Minecraft draws the arm solid, only the sleeve
        // translucent.
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player)));
        arm.render(pose, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        sleeve.render(pose, buffer, packedLight, OverlayTexture.NO_OVERLAY);
    }
}
