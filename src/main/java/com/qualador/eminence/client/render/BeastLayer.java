package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.delta.DeltaBeast;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.progression.Personas;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Beast form overlay layered onto the player model: ears on the head and a chained three-segment
 * tail at the body, plus a pointed elf-ear variant. The animation drives itself off live player
 * state — idle twitch, walk wag, crouch tuck, fury and launch lean.
 */
public class BeastLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Model layer holding the ears and tail parts. */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(EminenceMod.id("beast"), "main");

    private static final ResourceLocation TEX = EminenceMod.id("textures/entity/delta_beast.png");
    private static final ResourceLocation GLOW = EminenceMod.id("textures/entity/delta_beast_glow.png");

    /**
     * Per-player state keyed by entity id: bit0 active, bit1 launching, bits 8 and up fury 0..100,
     * bits 24-30 persona (2 = elf, 6 = cat).
     */
    public static final Map<Integer, Integer> STATES = new HashMap<>();
    /** Client-side wag phase per player — advanced by real dt so speed changes never reverse it. */
    private static final Map<Integer, float[]> PHASE = new HashMap<>();

    /** Textures for the cat persona and the elf ears. */
    private static final ResourceLocation CAT_TEX = EminenceMod.id("textures/entity/zeta_beast.png");
    private static final ResourceLocation ELF_TEX = EminenceMod.id("textures/entity/elf_ears.png");

    private final ModelPart earL, earR, tail, tail2, tail3, elfL, elfR;

    /** Frame-rate-independent wag phase: advances by elapsed ticks times the given speed. */
    private static float phase(AbstractClientPlayer p, float age, float speed) {
        // The first call seeds the last age with the current one, so the first step is 0.
        float[] st = PHASE.computeIfAbsent(p.getId(), k -> new float[]{age, 0f});
        // dt is clamped to 0..2 ticks, so a pause or a backward age step can't jump or reverse the
        // wag.
        float dt = Mth.clamp(age - st[0], 0f, 2f); // survive pauses / tab-outs
        st[0] = age;
        // The wrap is at 1000*2π, so sin() stays continuous across it.
        st[1] = (st[1] + dt * speed) % 6283.1855f;   // keep the float small and precise
        return st[1];
    }

    public BeastLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                      EntityModelSet modelSet) {
        super(parent);
        // These child names must match those built in createLayer.
        ModelPart root = modelSet.bakeLayer(LAYER);
        this.earL = root.getChild("ear_l");
        this.earR = root.getChild("ear_r");
        this.tail = root.getChild("tail");
        // tail2 and tail3 are children, so rendering tail draws the whole chain and their
        // rotations add onto the parent's.
        this.tail2 = tail.getChild("tail2");
        this.tail3 = tail2.getChild("tail3");
        this.elfL = root.getChild("elf_l");
        this.elfR = root.getChild("elf_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        //--- Ears: three stacked boxes narrowing to a tip ---
        CubeListBuilder ear = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2F, -2.2F, -0.5F, 4F, 2.2F, 1F)
                .texOffs(10, 0).addBox(-1.4F, -3.6F, -0.5F, 2.8F, 1.4F, 1F)
                .texOffs(18, 0).addBox(-0.7F, -4.6F, -0.5F, 1.4F, 1F, 1F);
        // Both ears share one cube list and differ only by offset.
        root.addOrReplaceChild("ear_l", ear, PartPose.offset(-2.4F, -7.4F, 0.6F));
        root.addOrReplaceChild("ear_r", ear, PartPose.offset(2.4F, -7.4F, 0.6F));

        //--- Tail: three chained segments growing back from the lower spine ---
        PartDefinition t1 = root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(0, 6)
                .addBox(-1.25F, -1.25F, 0F, 2.5F, 2.5F, 4F), PartPose.offset(0F, 10.5F, 1.8F));
        PartDefinition t2 = t1.addOrReplaceChild("tail2", CubeListBuilder.create()
                .texOffs(0, 14)
                .addBox(-2F, -2F, 0F, 4F, 4F, 5F), PartPose.offset(0F, 0F, 3.6F));
        t2.addOrReplaceChild("tail3", CubeListBuilder.create()
                .texOffs(0, 24)
                .addBox(-1.5F, -1.5F, 0F, 3F, 3F, 4F), PartPose.offset(0F, 0F, 4.6F));

        //--- Elf ears: pointed, one at each side of the head ---
        CubeListBuilder elfR = CubeListBuilder.create()
                .texOffs(0, 0).addBox(0F, -1.1F, -0.5F, 2.2F, 2.2F, 1F)
                .texOffs(0, 6).addBox(2F, -0.9F, -0.5F, 1.8F, 1.5F, 1F)
                .texOffs(0, 10).addBox(3.6F, -0.7F, -0.5F, 1.4F, 0.8F, 1F);
        CubeListBuilder elfL = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.2F, -1.1F, -0.5F, 2.2F, 2.2F, 1F)
                .texOffs(0, 6).addBox(-3.8F, -0.9F, -0.5F, 1.8F, 1.5F, 1F)
                .texOffs(0, 10).addBox(-5F, -0.7F, -0.5F, 1.4F, 0.8F, 1F);
        // The elf ears mirror each other in offset and rotation.
        root.addOrReplaceChild("elf_l", elfL, PartPose.offsetAndRotation(-3.9F, -4.4F, 0.4F, 0F, -0.35F, 0.5F));
        root.addOrReplaceChild("elf_r", elfR, PartPose.offsetAndRotation(3.9F, -4.4F, 0.4F, 0F, 0.35F, -0.5F));

        // Texture size must match the texOffs used above.
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buf, int light, AbstractClientPlayer p,
                       float limbSwing, float limbSwingAmount, float pt, float age, float netHeadYaw, float headPitch) {
        Integer st = STATES.get(p.getId());
        // Players with no STATES entry get no overlay.
        if (st == null || p.isInvisible()) return;
        // The elf check comes before the active bit, so elf ears show even when inactive.
        if ((st >>> 24 & 127) == Personas.ALPHA) { // elf persona: pointed elf ears only
            renderElf(pose, buf, light, p, age);
            return;
        }
        int persona = st >>> 24 & 127;
        final boolean zeta = persona == Personas.ZETA;
        if ((st & DeltaBeast.ACTIVE) == 0 && !zeta) return; // inactive: no overlay (the cat persona always shows)
        // Fury is clamped to 0..1.
        float fury = Mth.clamp((st >> 8 & 0xFFFF) / 100f, 0f, 1f);
        boolean launching = (st & DeltaBeast.FORM) != 0;
        float moving = Mth.clamp(limbSwingAmount, 0f, 1f);

        // Ear twitch: a quick flick of the left ear for a few ticks every 90.
        float twitch = Math.floorMod((int) age + p.getId() * 37, 90) < 4 ? 0.35f : 0f;
        float earLift = -0.15f - fury * 0.75f - (launching ? 0.2f : 0f); // angle ears back with fury
        earL.xRot = earLift;
        earR.xRot = earLift;
        earL.zRot = -0.32f - twitch - moving * 0.10f * Mth.sin(limbSwing * 0.66f);
        earR.zRot = 0.32f + moving * 0.10f * Mth.sin(limbSwing * 0.66f);

        // Helmet sink: when a real helmet (not a slime hood) covers the head, the ears and their
        // glow are dropped down onto it.
        boolean helmet = !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty();

        // Tail sway on body-local phase: walk wag + fury thrash + a trailing chain, so the tail
        // drags and weaves instead of rigid-pendulum wagging.
        float ph = phase(p, age, 0.12f + moving * 0.25f);
        float sway = Mth.sin(ph) * (0.22f + moving * 0.35f + fury * 0.10f);
        tail.xRot = -0.62f + fury * 0.6f + (launching ? 0.35f : 0f) + moving * 0.25f; // raised by fury / launch
        tail.yRot = sway;
        tail2.xRot = 0.18f - fury * 0.12f;
        // Each lower segment lags the one before it by 0.8 rad, so the tail trails.
        tail2.yRot = Mth.sin(ph - 0.8f) * (0.25f + moving * 0.3f);
        tail3.xRot = 0.22f - fury * 0.18f;
        tail3.yRot = Mth.sin(ph - 1.6f) * (0.3f + moving * 0.3f);
        // Applied after the other tail terms so the tuck adds on top of them.
        if (p.isCrouching()) tail.xRot -= 0.25f; // crouch: tail tucks down

        ResourceLocation tex = zeta ? CAT_TEX : TEX;
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(tex));
        int overlay = OverlayTexture.NO_OVERLAY;

        // --- Ears: follow the head ---
        pose.pushPose();
        // Head transform first, so the ears follow head yaw and pitch.
        getParentModel().head.translateAndRotate(pose);
        if (helmet && !SlimeGear.isSlime(p.getItemBySlot(EquipmentSlot.HEAD))) pose.translate(0, -0.06, 0);
        float earSc = launching ? 1.15f : 1f; // launching: ears grow
        // ModelPart fields persist across frames and players, so every scale is reset on each
        // render before the cat override.
        earL.zScale = earR.zScale = earL.yScale = earR.yScale = earL.xScale = earR.xScale = earSc;
        // Must come after the reset above, or the cat shape would leak to other players.
        if (zeta) { earR.xScale = earL.xScale = 0.72f; earR.yScale = earL.yScale = 1.05f; } // cat: ears narrow + reach up
        earL.render(pose, vc, light, overlay);
        earR.render(pose, vc, light, overlay);
        if (launching) {
            // Glow pass over the ears while launching.
            VertexConsumer g = buf.getBuffer(RenderType.eyes(GLOW));
            earL.render(pose, g, light, overlay);
            earR.render(pose, g, light, overlay);
        }
        pose.popPose();

        // --- Tail: follows the body, larger while launching ---
        pose.pushPose();
        getParentModel().body.translateAndRotate(pose);
        float tailSc = launching ? 1.2f : 1f;
        tail.zScale = tail.yScale = tail.xScale = tailSc;
        // Adjusts rotations assigned earlier this frame; it must stay after them.
        if (zeta) { tail.xScale = tail.yScale = 0.5f; tail.zScale = 1.25f; tail.xRot += 0.45f; tail3.xRot -= 0.5f; } // cat: slim long tail with a curled tip
        // The buffer is fetched again because other render types were requested since the ear
        // pass.
        tail.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(tex)), light, overlay);
        if (launching) tail.render(pose, buf.getBuffer(RenderType.eyes(GLOW)), light, overlay);
        pose.popPose();
    }

    /** Elf variant: pointed elf ears only, no tail/body overlay. */
    private void renderElf(PoseStack pose, MultiBufferSource buf, int light,
                           AbstractClientPlayer p, float age) {
        // The left ear flicks for 3 of every 120 ticks, offset by id*53.
        float flick = Math.floorMod((int) age + p.getId() * 53, 120) < 3 ? 0.18f : 0f; // a rare twitch
        elfL.zRot = 0.5f + flick;
        elfR.zRot = -0.5f;
        pose.pushPose();
        getParentModel().head.translateAndRotate(pose);
        boolean helmet = !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        // Under a non-slime helmet, the elf ears are shifted slightly on z.
        if (helmet && !SlimeGear.isSlime(p.getItemBySlot(EquipmentSlot.HEAD))) pose.translate(0, 0, 0.02);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(ELF_TEX));
        elfL.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        elfR.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
