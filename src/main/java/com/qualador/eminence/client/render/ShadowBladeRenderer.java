/*
 * Draws the blade projectile each frame from interpolated yaw and pitch, a pulsing size that grows
 * in over the first ticks, and the entity's colour, roll and style. The crescent style keeps the
 * rolled pose and draws three offset passes of FxDraw.ribbon arcs, each made of two mirrored
 * halves. Every other style rebuilds the pose without roll and hands off to renderShaped. Both
 * paths pop their pushed pose before calling the base render.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.qualador.eminence.entity.ShadowBladeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the shadow blade projectile. Style 0 draws layered crescent arcs trailing along the
 * travel direction; styles 1-3 draw textured shapes instead.
 */
public class ShadowBladeRenderer extends EntityRenderer<ShadowBladeEntity> {

    public ShadowBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ShadowBladeEntity e, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // rotLerp interpolates across the ±180 wrap, so going from 179 to −179 turns 2 degrees
        // rather than 358. Pitch does not wrap and uses a plain lerp.
        float yaw = Mth.rotLerp(partialTick, e.yRotO, e.getYRot());
        float pitch = Mth.lerp(partialTick, e.xRotO, e.getXRot());
        // Size pulses by ±6% around e.scale().
        float s = e.scale() * (1f + 0.06f * Mth.sin((e.tickCount + partialTick) * 1.3f));
        // Grow-in factor: age 0 gives the floor 0.35, age 1.5 gives 0.5, and from age 3 on it
        // stays at 1.
        float grow = Mth.clamp((e.tickCount + partialTick) / 3f, 0.35f, 1f);
        s *= grow;

        pose.pushPose();
        pose.translate(0, 0.15, 0);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(e.roll()));
        PoseStack.Pose p = pose.last();
        int baseColor = e.color();

        if (e.style() != ShadowBladeEntity.CRESCENT) {
            // Shaped styles use heading and pitch only, without roll.
            pose.popPose();
            pose.pushPose();
            pose.translate(0, 0.15, 0);
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            pose.mulPose(Axis.XP.rotationDegrees(-pitch));
            // grow is at least 0.35 here, so the max never applies and the division and
            // multiplication by grow cancel, leaving the pulsed, grown size s.
            renderShaped(e, s / Math.max(0.0001f, grow) * grow, baseColor, e.tickCount + partialTick, pose, buffers);
            pose.popPose();
            // The base render runs after the pop, so it sees the pose as it was on entry.
            super.render(e, entityYaw, partialTick, pose, buffers, light);
            return;
        }

        float r = s * 1.05f;       // arc radius
        float w = s * 0.32f;       // arc width
        float back = s * 0.20f;    // arc pulled back along the travel axis
        float elev = 1.20f;        // arc tilt in radians
        float tip = 1.25f;         // half sweep angle in radians
        // Three sweeps trailing in the travel direction: full, ghost, faint.
        for (int k = 0; k < 3; k++) {
            // Alpha scale per pass: 1 for the lead sweep, then 0.45 and 0.20. Each pass is shifted
            // a further 0.45·s along −Z by the translate below.
            float fade = k == 0 ? 1f : (k == 1 ? 0.45f : 0.20f);
            pose.pushPose();
            pose.translate(0, 0, -s * 0.45f * k);
            PoseStack.Pose q = pose.last();
            for (int side = -1; side <= 1; side += 2) {
                // Each side draws half the crescent, from its tip at ±1.25 rad to the centre at
                // angle 0, so the halves meet in the middle. Width grows from 0.2·w at the tip to
                // w at the centre, and alpha rises from 0 at the tip.
                float a0 = side * tip;
                if (k == 0) {
                    // Only the lead pass gets the dark shade ribbon, at 0.97 of the radius and 0.9
                    // of the width.
                    FxDraw.ribbon(buffers.getBuffer(ModRenderTypes.shade(FxDraw.SLASH_SHADE)), q,
                            r * 0.97f, back, a0, 0f, elev, w * 0.20f, w * 0.90f, 0.0f, 0.6f, 0x0A0412, 10);
                }
                FxDraw.ribbon(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SLASH)), q,
                        r, back, a0, 0f, elev, w * 0.20f, w, 0.0f, 0.95f * fade, baseColor & 0xFFFFFF, 10);
                if (k == 0) {
                    // Bright core for the lead pass only: colour 80% of the way from baseColor to
                    // white, alpha from 0.10 to 1. With 10 segments, each ribbon call adds 80
                    // vertices.
                    FxDraw.ribbon(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SLASH_CORE)), q,
                            r, back, a0, 0f, elev, w * 0.20f, w, 0.10f, 1f, FxDraw.mix(baseColor, 0xFFFFFF, 0.8f) & 0xFFFFFF, 10);
                }
            }
            pose.popPose();
        }

        pose.popPose();
        super.render(e, entityYaw, partialTick, pose, buffers, light);
    }

    /** Styles 1-3: textured shapes drawn instead of the crescent arcs. */
    private static void renderShaped(ShadowBladeEntity e, float s, int baseColor, float age,
                                     PoseStack pose, MultiBufferSource buffers) {
        switch (e.style()) {
            case ShadowBladeEntity.NEEDLE -> {
                float len = 1.6f * s, w = 0.12f * s;
                // flatXY quads run along their Y axis, so turning 90° about X lays that axis along
                // the travel axis.
                pose.mulPose(Axis.XP.rotationDegrees(90f)); // nose along travel
                // Two copies, the second turned 90° about the blade axis, form a cross that shows
                // width from the side. With s 1, the outer glow spans −2.24 to 0.48 along the axis
                // and the white core spans −0.96 to 0.56.
                for (int i = 0; i < 2; i++) {
                    pose.pushPose();
                    pose.mulPose(Axis.YP.rotationDegrees(90 * i));
                    FxDraw.flatXY(buffers.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(),
                            w * 2.2f, -len * 1.4f, len * 0.30f, 0f, 1f, FxDraw.withAlpha(baseColor, 0.55f));
                    FxDraw.flatXY(buffers.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(),
                            w, -len * 0.6f, len * 0.35f, 0f, 1f, FxDraw.withAlpha(0xFFFFFF, 0.95f));
                    pose.popPose();
                }
            }
            case ShadowBladeEntity.SPEAR -> {
                float len = 2.2f * s, w = 0.14f * s;
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                pose.mulPose(Axis.YP.rotationDegrees(age * 12f)); // spin along the blade axis
                for (int i = 0; i < 2; i++) {
                    pose.pushPose();
                    pose.mulPose(Axis.YP.rotationDegrees(90 * i));
                    // Dark shade quad with a fixed argb (alpha 0xF0). It is slightly narrower and
                    // shorter than the coloured glow copy drawn with the same texture.
                    FxDraw.flatXY(buffers.getBuffer(ModRenderTypes.shade(FxDraw.GREATBLADE)), pose.last(),
                            w * 1.6f, -len * 0.70f, len * 0.50f, 0f, 1f, 0xF0101018);
                    FxDraw.flatXY(buffers.getBuffer(ModRenderTypes.glow(FxDraw.GREATBLADE)), pose.last(),
                            w * 2.0f, -len * 0.72f, len * 0.52f, 0f, 1f, FxDraw.withAlpha(baseColor, 0.70f));
                    pose.popPose();
                }
            }
            case ShadowBladeEntity.COIN -> {
                float r = 0.55f * s;
                // Y is applied after X in the stack, so the disc is first stood upright by the X
                // turn and then spun about the local vertical at 25° per tick.
                pose.mulPose(Axis.YP.rotationDegrees(age * 25f)); // spin
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                // layered soft discs, then an outer ring
                float[] size = {1.05f, 0.92f, 0.50f};
                int[] tint = {0xFF8A5A10, 0xFFE0A830, 0xFFFFE08A};
                for (int i = 0; i < size.length; i++) {
                    pose.pushPose();
                    // Each layer is lifted 0.004 along the disc normal so the stacked discs do not
                    // share a plane. The tints go from dark to bright as the layers shrink.
                    pose.translate(0f, 0.004f * i, 0f);
                    FxDraw.flatXZ(buffers.getBuffer(ModRenderTypes.shade(FxDraw.SOFT)),
                            pose.last(), r * size[i], r * size[i], 0f, tint[i]);
                    pose.popPose();
                }
                FxDraw.flatXZ(buffers.getBuffer(ModRenderTypes.glow(FxDraw.RING)), pose.last(),
                        r * 1.2f, r * 1.2f, 0f, FxDraw.withAlpha(0xFFD24A, 0.55f));
            }
            // Style values other than the three handled here draw nothing.
            default -> {
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowBladeEntity entity) {
        // render passes its textures to ModRenderTypes directly rather than using this one.
        return FxDraw.CRESCENT;
    }
}
