/*
 * Draws each short-lived effect entity as procedural geometry built from FxDraw primitives on
 * ModRenderTypes layers. render reads the entity's progress, scale, colour and age once, pushes a
 * pose, hands off to one static helper chosen by the effect kind, then pops, so each helper can
 * rotate and translate without leaking into later draws. Helpers treat progress as a timeline from
 * 0 to 1 and shape it with smooth, quadratic or cubic easing into sweep positions, radii and
 * alpha. Many layer a dark shade pass under additive glow passes, and several blend the colour
 * toward white with mix for a brighter core.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.qualador.eminence.entity.ShadowFxEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ShadowFxRenderer extends EntityRenderer<ShadowFxEntity> {

    public ShadowFxRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ShadowFxEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource src, int packed) {
        float p = e.progress(pt);
        float s = e.scale();
        int c = e.color();
        // Age in fractional ticks drives spins, pulses and tick-based fade envelopes, so they move
        // smoothly between game ticks instead of jumping once per tick.
        float age = e.tickCount + pt;
        pose.pushPose();
        switch (e.kind()) {
            case ARC -> arc(e, p, s, c, pose, src);
            case CLAW -> claw(e, p, s, c, pose, src);
            case CIRCLE -> circle(p, s, c, age, pose, src);
            case RING -> ring(p, s, c, pose, src);
            case PILLAR -> pillar(p, s, c, age, pose, src);
            case PORTAL -> portal(p, s, c, age, e.life(), pose, src);
            case STREAK -> streak(e, p, s, c, pose, src);
            case GREATSWORD_RISE -> greatswordRise(p, s, c, age, pose, src);
            case GREATSWORD_SLAM -> greatswordSlam(e, p, s, c, pose, src);
            case SLAB_SLAM -> slabSlam(e, p, s, c, pose, src);
            // A roll of exactly 1 selects the feral variant of the aura; any other roll draws the
            // plain column variant.
            case CHARGE_AURA -> chargeAura(p, s, c, age, e.life(), pose, src, e.roll() == 1f);
            case DASH -> dash(e, p, s, c, pose, src);
            case IMPACT -> impact(e, p, s, c, pose, src);
            // Kinds with no case here draw nothing, but the push and pop still stay balanced.
            default -> {
            }
        }
        pose.popPose();
    }

    private static void arc(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // Negated yaw, then pitch, then roll lines the local X axis up with the swing, so the
        // ribbon spans from x equal to -span/2 to +span/2 along it.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(e.getXRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(e.roll()));
        float span = 2.7f;
        // The leading edge t0 finishes its sweep at p = 0.40, while the trailing edge t1 starts at
        // p = 0.08 and finishes at p = 0.70. At p = 0.2, t0 = smooth(0.5) = 0.5, so x0 = 0, and t1
        // = smooth(0.194) ≈ 0.098, so x1 ≈ -1.09.
        float t0 = smooth(Math.min(1f, p / 0.40f));
        float t1 = smooth(Mth.clamp((p - 0.08f) / 0.62f, 0f, 1f));
        float x0 = -span / 2f + span * t0;
        float x1 = -span / 2f + span * t1;
        // At p = 0 both edges sit at -1.35, and from p = 0.70 on both sit at +1.35, so nothing is
        // drawn at the very start or after the trail has caught up.
        if (x0 - x1 < 0.03f) return;
        // Opacity stays full until p = 0.5, then eases to zero at p = 1.
        float fade = 1f - smooth(Mth.clamp((p - 0.5f) / 0.5f, 0f, 1f));
        float y = 0.95f * s, z = 0f, h = 0.42f * s, r = 0.55f * s, lift = 0.5f;
        int seg = 18;
        RenderType shade = ModRenderTypes.shade(FxDraw.SLASH_SHADE);
        RenderType glow = ModRenderTypes.glow(FxDraw.SLASH);
        RenderType core = ModRenderTypes.glow(FxDraw.SLASH_CORE);
        PoseStack.Pose m = pose.last();
        // Dark silhouette behind the glow.
        FxDraw.ribbon(src.getBuffer(shade), m, y * 0.97f, r, x1, x0, lift, h * 0.25f, h * 0.85f, z, 0.55f * fade, 0x0A0412, seg);
        // Glow ribbon, then a core mixed toward white.
        FxDraw.ribbon(src.getBuffer(glow), m, y, r, x1, x0, lift, h * 0.30f, h * 1.00f, z, 0.95f * fade, c & 0xFFFFFF, seg);
        FxDraw.ribbon(src.getBuffer(core), m, y, r, x1, x0, lift, h * 0.30f, h * 1.00f, z, fade, FxDraw.mix(c, 0xFFFFFF, 0.8f) & 0xFFFFFF, seg);
        FxDraw.curtain(src.getBuffer(glow), m, y * 0.99f, r, x1, x0, lift, h * 0.08f, h * 0.30f, z, 0.80f * fade, c & 0xFFFFFF, seg);
        FxDraw.curtain(src.getBuffer(core), m, y, r, x1, x0, lift, h * 0.04f, h * 0.14f, z, fade, FxDraw.mix(c, 0xFFFFFF, 0.85f) & 0xFFFFFF, seg);
        // A fainter echo ribbon has its own trailing edge that starts at p = 0.20 and ends 0.20
        // short of the leading edge. It is drawn only while it is more than 0.05 long.
        float t2 = smooth(Mth.clamp((p - 0.20f) / 0.60f, 0f, 1f));
        float x2 = -span / 2f + span * t2;
        if (x0 - x2 > 0.05f) {
            // The 7 degree tilt is pushed separately so it does not carry into later draws that
            // use the same stack.
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(7f));
            FxDraw.ribbon(src.getBuffer(glow), pose.last(), y * 1.08f, r, x2, x0 - 0.20f, lift, h * 0.15f, h * 0.50f, z, 0.35f * fade, c & 0xFFFFFF, seg);
            pose.popPose();
        }
    }

    private static void claw(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(e.getXRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(e.roll()));
        float span = 1.9f, lift = 0.4f;
        PoseStack.Pose m = pose.last();
        // Three strokes, each starting 0.07 of progress after the previous one and placed lower.
        // Their heights are s, 0.83s and 0.66s.
        for (int k = 0; k < 3; k++) {
            float pk = Mth.clamp(p - k * 0.07f, 0f, 1f);
            float x0 = -span / 2f + span * smooth(Math.min(1f, pk / 0.30f));
            float x1 = -span / 2f + span * smooth(Mth.clamp((pk - 0.10f) / 0.60f, 0f, 1f));
            // This skips only the current stroke, so an early stroke still draws while a later one
            // has not yet appeared.
            if (x0 - x1 < 0.02f) continue;
            float fade = 1f - smooth(Mth.clamp((pk - 0.45f) / 0.55f, 0f, 1f));
            float y = s * (1f - 0.17f * k);
            float h = 0.28f * s;
            float r = 0.50f * s;
            FxDraw.ribbon(src.getBuffer(ModRenderTypes.shade(FxDraw.SLASH_SHADE)), m, y * 0.98f, r, x1, x0, lift, h * 0.40f, h, 0.20f * fade, 0.9f * fade, 0x0A0306, 12);
            FxDraw.ribbon(src.getBuffer(ModRenderTypes.glow(FxDraw.SLASH)), m, y, r, x1, x0, lift, h * 0.40f, h, 0.30f * fade, fade, c & 0xFFFFFF, 12);
            FxDraw.ribbon(src.getBuffer(ModRenderTypes.glow(FxDraw.SLASH)), m, y, r, x1, x0, lift, h * 0.40f, h, 0.20f * fade, 0.8f * fade, c & 0xFFFFFF, 12);
            FxDraw.ribbon(src.getBuffer(ModRenderTypes.glow(FxDraw.SLASH_CORE)), m, y, r, x1, x0, lift, h * 0.40f, h, 0.30f * fade, fade, FxDraw.mix(c, 0xFFFFFF, 0.7f) & 0xFFFFFF, 12);
        }
    }

    /**
     * Cubic smoothstep (3x² - 2x³) maps 0, 0.5 and 1 to themselves and has zero slope at both
     * ends. Callers clamp or cap the input first because the curve turns back outside 0..1.
     */
    private static float smooth(float x) {
        return x * x * (3f - 2f * x);
    }

    private static void circle(float p, float s, int c, float age, PoseStack pose, MultiBufferSource src) {
        // Alpha 1 - p² fades slowly at first and fast near the end, while the radius eases out
        // from 0.75s to 1.05s.
        float alpha = 1f - p * p;
        float ease = 1f - (1f - p) * (1f - p);
        float rad = s * (0.75f + 0.30f * ease);
        float h = 1.6f;
        // The cylinder base sits 0.9 below the entity origin and rises 1.6, so the wall surrounds
        // the origin vertically.
        pose.translate(0, -0.9f, 0);
        FxDraw.cylinder(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), rad, 0f, h, 48, FxDraw.withAlpha(c, alpha * 0.9f), FxDraw.withAlpha(c, 0f));
        // The inner wall uses a slightly smaller radius so the two walls do not coincide. It
        // covers only heights 0.3 to 1.0 as a pale band.
        FxDraw.cylinder(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), rad * 0.995f, 0.3f, 1.0f, 48, FxDraw.withAlpha(0xFFFFFF, alpha * 0.6f), FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.5f), alpha * 0.3f));
        // The ground rings sit 0.05 above the cylinder base and spin 40 degrees per tick.
        pose.translate(0, 0.05, 0);
        pose.mulPose(Axis.YP.rotationDegrees(age * 40f));
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.glow(FxDraw.RING)), pose.last(), rad, rad, 0f, FxDraw.withAlpha(c, alpha));
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.shade(FxDraw.RING)), pose.last(), rad * 0.97f, rad * 0.97f, 0f, FxDraw.withAlpha(0x0A0412, alpha * 0.6f));
    }

    private static void ring(float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // Cubic ease-out moves the radius from 0.12s to s, fastest at the start.
        float ease = 1f - (1f - p) * (1f - p) * (1f - p);
        float rad = s * (0.12f + 0.88f * ease);
        // Alpha rises over the first eighth of progress, then falls with 1 - p. For example, p =
        // 0.0625 gives 0.9375 × 0.5 ≈ 0.47.
        float a = (1f - p) * Mth.clamp(p * 8f, 0f, 1f);
        pose.translate(0, 0.05, 0);
        VertexConsumer glowRing = src.getBuffer(ModRenderTypes.glow(FxDraw.RING));
        // The three flat rings use heights 0, 0.01 and 0.02, so they stack in a fixed order
        // instead of sharing one plane.
        FxDraw.flatXZ(glowRing, pose.last(), rad, rad, 0f, FxDraw.withAlpha(c, a));
        FxDraw.flatXZ(glowRing, pose.last(), rad * 0.96f, rad * 0.96f, 0.01f, FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.75f), a * 0.9f));
        // Inner ring expands less than the outer one.
        float inner = 1f - (1f - p) * (1f - p);
        float irad = s * (0.08f + 0.60f * inner);
        FxDraw.flatXZ(glowRing, pose.last(), irad, irad, 0.02f, FxDraw.withAlpha(c, a * 0.5f));
        // Short upward wall that shrinks as the ring expands.
        float h = s * 0.42f * (1f - p) * (1f - p) + 0.05f;
        VertexConsumer glow = src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        // Segment count grows with the radius so large rings stay round. A radius of 5 gives 30
        // segments, and anything below about 2.7 keeps the minimum of 16.
        int seg = Math.max(16, Math.round(rad * 6f));
        FxDraw.cylinder(glow, pose.last(), rad * 0.98f, 0f, h, seg, FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.25f), a * 0.55f), FxDraw.withAlpha(c, 0f));
        FxDraw.cylinder(glow, pose.last(), rad * 0.98f, h, 0f, seg, FxDraw.withAlpha(c, 0f), FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.25f), a * 0.55f));
    }

    private static void impact(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // Applying the camera orientation turns the XY quads into billboards that always face the
        // viewer.
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        float ease = 1f - (1f - p) * (1f - p);
        float a = 1f - p;
        VertexConsumer glow = src.getBuffer(ModRenderTypes.glow(FxDraw.FLASH));
        // The coloured flash grows from 0.35s to 0.9s, while the white centre shrinks to 40% of
        // its size by p = 1.
        FxDraw.faceXY(glow, pose.last(), s * (0.35f + 0.55f * ease), s * (0.35f + 0.55f * ease), 0f, FxDraw.withAlpha(c, a * 0.85f));
        FxDraw.faceXY(glow, pose.last(), s * 0.30f * (1f - p * 0.6f), s * 0.30f * (1f - p * 0.6f), 0f, FxDraw.withAlpha(0xFFFFFF, a));
        int n = 6;
        VertexConsumer g = src.getBuffer(ModRenderTypes.glow(FxDraw.SPARK));
        // Multiplying the entity id scrambles its bits into a seed that is fixed for that entity.
        // The spark layout therefore varies between impacts but stays steady across frames.
        long seed = e.getId() * 2654435761L;
        for (int i = 0; i < n; i++) {
            // Six sparks are spaced 60 degrees apart, and five seed bits per spark add 0 to 31
            // degrees of jitter.
            float ang = (360f * i / n) + ((seed >> (i * 3)) & 31);
            // Three seed bits scale the length between 0.6s and s, and the ease factor then grows
            // it from 0.3 to 1.1 times that. For example, bits 7 at p = 1 give 1.1s.
            float len = s * (0.60f + 0.40f * (((seed >> (i * 5)) & 7) / 7f)) * (0.3f + 0.8f * ease);
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(ang));
            float rad = s * 0.09f * (1f - p * 0.5f);
            FxDraw.flatXY(g, pose.last(), rad, 0f, len, 0f, 1f, FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.6f), a));
            pose.popPose();
        }
    }

    private static void pillar(float p, float s, int c, float age, PoseStack pose, MultiBufferSource src) {
        // quick in, hold, fade out
        float in = Mth.clamp(p * 8f, 0f, 1f);
        float out = 1f - Mth.clamp((p - 0.5f) * 2f, 0f, 1f);
        float a = in * out;
        // The radius widens from 0.6s to s as the beam appears, then halves as it fades out.
        float rad = s * (0.60f + 0.40f * in) * (0.5f + 0.5f * out);
        float h = 80f;
        // Texture coordinates shift by -0.05 per tick, so the pattern travels along the 80 high
        // beam.
        float scroll = -age * 0.05f;
        VertexConsumer vc = src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        // Three vertical quads 60 degrees apart give a star-shaped cross-section that reads from
        // any side, and the whole set turns 2 degrees per tick.
        for (int i = 0; i < 3; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(60 * i + age * 2f));
            FxDraw.flatXY(vc, pose.last(), rad, -2f, h, scroll, scroll + 4f, FxDraw.withAlpha(c, a));
            FxDraw.flatXY(vc, pose.last(), rad * 0.35f, -2f, h, scroll, scroll + 4f, FxDraw.withAlpha(0xFFFFFF, a));
            pose.popPose();
        }
    }

    private static void portal(float p, float s, int c, float age, int life, PoseStack pose, MultiBufferSource src) {
        // The envelope follows ticks, not progress. It rises over the first 8 ticks and falls over
        // the last 8 of life. For example, life 40 at age 4 gives 0.5 × 1 = 0.5.
        float env = Mth.clamp(age / 8f, 0f, 1f) * Mth.clamp((life - age) / 8f, 0f, 1f);
        float ease = 1f - (1f - env) * (1f - env);
        float rad = s * (0.30f + 0.70f * ease);
        RenderType vCol = ModRenderTypes.glow(FxDraw.VORTEX);
        RenderType vDark = ModRenderTypes.shade(FxDraw.VORTEX);
        RenderType rCol = ModRenderTypes.glow(FxDraw.RING);
        pose.mulPose(Axis.YP.rotationDegrees(age * 6f));
        FxDraw.flatXZ(src.getBuffer(vDark), pose.last(), rad, rad, 0f, FxDraw.withAlpha(0x05020A, 0.92f * env));
        // This rotation stacks on the previous one, so the coloured layers turn at a net -4
        // degrees per tick against the dark disc's +6.
        pose.mulPose(Axis.YP.rotationDegrees(-age * 10f));
        FxDraw.flatXZ(src.getBuffer(vCol), pose.last(), rad * 1.05f, rad * 1.05f, 0f, FxDraw.withAlpha(c, 0.60f * env));
        FxDraw.flatXZ(src.getBuffer(rCol), pose.last(), rad * 1.10f, rad * 1.10f, 0f, FxDraw.withAlpha(c, 0.90f * env));
    }

    private static void streak(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // The extra 90 degrees of pitch points local Y along the entity's facing, so the quads
        // extend length s in that direction.
        pose.mulPose(Axis.XP.rotationDegrees(e.getXRot() + 90f));
        float a = 1f - p;
        float rad = 0.22f * (1f + p);
        VertexConsumer vc = src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        // Two quads crossed at 90 degrees keep the streak visible edge-on. Its width doubles from
        // 0.22 to 0.44 as it fades.
        for (int i = 0; i < 2; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(90 * i));
            FxDraw.flatXY(vc, pose.last(), rad, 0f, s, 0f, 1f, FxDraw.withAlpha(c, a));
            FxDraw.flatXY(vc, pose.last(), rad * 0.35f, 0f, s, 0f, 1f, FxDraw.withAlpha(0xFFFFFF, a));
            pose.popPose();
        }
    }

    private static void dash(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // dark trail with a glowing core along the heading, plus a ground shadow
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // The head sweeps from 0 to s and arrives at p ≈ 0.71, while the tail stays at s, so the
        // trail shrinks toward its far end.
        float head = s * smooth(Mth.clamp(p * 1.4f, 0f, 1f));
        float tail = s;
        // Once fewer than 0.05 blocks remain, nothing is drawn for the rest of the effect.
        if (tail - head < 0.05f) return;
        float fade = 1f - smooth(Mth.clamp((p - 0.25f) / 0.75f, 0f, 1f));
        // The quads are centred between head and tail with half the remaining length, so each
        // layer exactly covers the visible stretch.
        float half = (tail - head) / 2f;
        float centre = (head + tail) / 2f;

        pose.pushPose();
        pose.translate(0f, 0f, centre);
        // Quarter-turning about Y lays the quad's width along the heading (local Z).
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        FxDraw.flatXY(src.getBuffer(ModRenderTypes.shade(FxDraw.BEAM)), pose.last(), half, -0.85f, 0.85f, 0f, 1f, FxDraw.withAlpha(0x0A0408, 0.62f * fade));
        FxDraw.flatXY(src.getBuffer(ModRenderTypes.shade(FxDraw.BEAM)), pose.last(), half * 0.90f, -0.50f, 0.55f, 0f, 1f, FxDraw.withAlpha(0x000000, 0.50f * fade));
        FxDraw.flatXY(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), half, -0.07f, 0.07f, 0f, 1f, FxDraw.withAlpha(c, 0.90f * fade));
        FxDraw.flatXY(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), half, -0.025f, 0.025f, 0f, 1f, FxDraw.withAlpha(0xFFFFFF, 0.60f * fade));
        pose.popPose();

        pose.pushPose();
        // The ground shadow is drawn 0.8 below the trail centre and shares its length and fade.
        pose.translate(0f, -0.8f, centre);
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.shade(FxDraw.BEAM)), pose.last(), 0.35f, half, 0f, FxDraw.withAlpha(0x0A0408, 0.45f * fade));
        pose.popPose();
    }

    private static void blade(PoseStack pose, MultiBufferSource src, float len, float alpha, int c) {
        // Width is 9% of length. The outer glow is 35% wider and reaches 4% below the base and 3%
        // past the tip of the core.
        float w = len * 0.09f;
        VertexConsumer glow = src.getBuffer(ModRenderTypes.glow(FxDraw.GREATBLADE));
        // Two planes crossed at 90 degrees keep the blade visible from every horizontal angle.
        for (int i = 0; i < 2; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(90 * i));
            FxDraw.flatXY(glow, pose.last(), w * 1.35f, -len * 0.04f, len * 1.03f, 0f, 1f, FxDraw.withAlpha(c, alpha * 0.8f));
            FxDraw.flatXY(glow, pose.last(), w * 0.7f, 0f, len, 0f, 1f, FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.45f), alpha * 0.75f));
            pose.popPose();
        }
    }

    private static void greatswordRise(float p, float s, int c, float age, PoseStack pose, MultiBufferSource src) {
        // Quadratic ease-out grows the blade from 0.15s to s. Alpha reaches full by p = 1/3, and
        // the blade spins 4 degrees per tick, 1.5 above the origin.
        float e = 1f - (1f - p) * (1f - p);
        pose.translate(0f, 1.5f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(age * 4f));
        blade(pose, src, s * (0.15f + 0.85f * e), Math.min(1f, p * 3f), c);
    }

    private static void greatswordSlam(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // The fall completes in the first quarter of progress. Smoothstep pitches the blade 0 to
        // 90 degrees toward the entity's facing.
        float t = Math.min(1f, p / 0.25f);
        t = t * t * (3f - 2f * t);
        // Alpha holds until p = 0.5, then drops linearly to 0 at p = 1.
        float a = p < 0.5f ? 1f : 1f - (p - 0.5f) * 2f;
        pose.translate(0f, 1.2f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(90f * t));
        blade(pose, src, s, a, c);
    }

    private static void chargeAura(float p, float s, int c, float age, int life, PoseStack pose, MultiBufferSource src, boolean feral) {
        // Grows in, tightens and speeds up as it builds, with a soft pulse.
        float in = Math.min(1f, age / 6f);
        float out = Math.min(1f, (life - age) / 4f);
        float env = in * out;
        // build rises from 0 to 1 across life minus 6 ticks. Math.max keeps the divisor at least 1
        // for very short lives. For life 30 at age 12, build = 0.5 and the pulse runs at 1.1
        // radians per tick.
        float build = Math.min(1f, age / Math.max(1f, life - 6f));
        float pulse = 0.85f + 0.15f * Mth.sin(age * (0.6f + build));
        // swirling vortex on the ground
        pose.pushPose();
        pose.translate(0f, 0.06f, 0f);
        // The vortex spin speeds up from 8 to 28 degrees per tick, while its size shrinks from
        // 1.6s to s.
        pose.mulPose(Axis.YP.rotationDegrees(age * (8f + 20f * build)));
        float arm = s * (1.6f - 0.6f * build);
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.shade(FxDraw.VORTEX)), pose.last(), arm, arm, 0f, FxDraw.withAlpha(0x05020A, 0.55f * env));
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.glow(FxDraw.VORTEX)), pose.last(), arm * 1.02f, arm * 1.02f, 0f, FxDraw.withAlpha(c, (0.25f + 0.5f * build) * env));
        pose.popPose();
        // gathering ring converging toward the caster
        pose.pushPose();
        // Heights 0.06, 0.07 and 0.08 keep the vortex, gathering rings and feral layer stacked in
        // a fixed order.
        pose.translate(0f, 0.07f, 0f);
        VertexConsumer gather = src.getBuffer(ModRenderTypes.glow(FxDraw.RING));
        float big = s * 1.25f;
        FxDraw.flatXZ(gather, pose.last(), big, big, 0f, FxDraw.withAlpha(c, (0.35f + 0.45f * build) * env * pulse));
        // The inner ring closes from 1.1s to 0.4s and brightens as build rises, while the outer
        // ring stays at 1.25s.
        float small = s * (1.1f - 0.7f * build);
        FxDraw.flatXZ(gather, pose.last(), small, small, 0.01f, FxDraw.withAlpha(FxDraw.mix(c, 0xFFFFFF, 0.6f), (0.2f + 0.7f * build) * env));
        pose.popPose();
        if (feral) {
            // counter-rotating vortex, tighter as it charges
            pose.pushPose();
            pose.translate(0f, 0.08f, 0f);
            // The feral vortex spins opposite to the ground vortex, from 14 to 38 degrees per
            // tick, and shrinks from 0.9s to 0.6s.
            pose.mulPose(Axis.YP.rotationDegrees(-age * (14f + 24f * build)));
            float tear = s * (0.9f - 0.3f * build);
            FxDraw.flatXZ(src.getBuffer(ModRenderTypes.glow(FxDraw.VORTEX)), pose.last(), tear, tear, 0f, FxDraw.withAlpha(0xFF3A1A, (0.3f + 0.6f * build) * env * pulse));
            pose.popPose();
        } else {
            // slender column that brightens as it charges
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-age * 6f));
            // The column narrows from 0.95s to 0.6s and grows from 1.4s to 2.2s tall as build
            // rises.
            float col = s * (0.95f - 0.35f * build);
            float top = s * (1.4f + 0.8f * build);
            FxDraw.cylinder(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), col, 0f, top, 24, FxDraw.withAlpha(c, (0.15f + 0.55f * build) * env * pulse), FxDraw.withAlpha(c, 0f));
            FxDraw.cylinder(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), col * 0.8f, 0f, top * 0.7f, 24, FxDraw.withAlpha(0xFFFFFF, 0.35f * build * env * pulse), FxDraw.withAlpha(0xFFFFFF, 0f));
            pose.popPose();
        }
    }

    private static void slabSlam(ShadowFxEntity e, float p, float s, int c, PoseStack pose, MultiBufferSource src) {
        // Alpha holds until p = 0.6, then drops linearly to 0 at p = 1. The swing itself finishes
        // at p = 0.22.
        float a = p < 0.6f ? 1f : 1f - (p - 0.6f) / 0.4f;
        float t = smooth(Math.min(1f, p / 0.22f));
        pose.translate(0f, 1.0f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // fading afterimages trailing the swing
        for (int i = 2; i >= 1; i--) {
            float tt = smooth(Mth.clamp(p / 0.22f - i * 0.12f, 0f, 1f));
            if (tt >= t - 0.01f || p > 0.4f) continue;
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(15f + 75f * tt));
            slabFace(src, pose, s, s * 0.17f, 0f, FxDraw.withAlpha(c, a * 0.25f / i), true);
            pose.popPose();
        }
        pose.pushPose();
        // The slab pitches from 15 to 90 degrees as it comes down.
        pose.mulPose(Axis.XP.rotationDegrees(15f + 75f * t));
        float width = 0.17f * s;
        // Thickness never drops below 0.14, so thin slabs still show solid side faces.
        float thick = Math.max(0.14f, 0.22f * width);
        for (int side = 0; side < 2; side++) {
            pose.pushPose();
            // The second pass turns 180 degrees before offsetting, which puts the back face at
            // -thick facing outward.
            if (side == 1) pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.translate(0f, 0f, thick);
            // dark opaque face
            FxDraw.flatXY(src.getBuffer(ModRenderTypes.shade(FxDraw.SLAB)), pose.last(), width,
                -0.05f * s, s, 0f, 1f, FxDraw.withAlpha(side == 0 ? 0x161A26 : 0x0C0E16, a * 0.97f));
            slabFace(src, pose, s, width * 1.03f, 0f, FxDraw.withAlpha(c, a * 0.85f), false);
            pose.popPose();
        }
        // edge bands
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * width, 0f, 0f);
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            FxDraw.flatXY(src.getBuffer(ModRenderTypes.shade(FxDraw.SLAB)), pose.last(), thick,
                -0.05f * s, s, 0f, 1f, FxDraw.withAlpha(0x070810, a * 0.97f));
            pose.popPose();
        }
        pose.pushPose();
        // The end cap sits at the far end of the slab, height s, and pairs an opaque face with a
        // glowing line on top.
        pose.translate(0f, s, 0f);
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.shade(FxDraw.SLAB)), pose.last(), width, thick, 0f,
            FxDraw.withAlpha(0x070810, a * 0.97f)); // opaque end cap
        FxDraw.flatXZ(src.getBuffer(ModRenderTypes.glow(FxDraw.BEAM)), pose.last(), width, thick, 0f,
            FxDraw.withAlpha(c, a * 0.6f)); // glowing end line
        pose.popPose();
        pose.popPose();
    }

    private static void slabFace(MultiBufferSource src, PoseStack pose, float s, float width,
                                 float zLocal, int argb, boolean coldRim) {
        VertexConsumer rim = src.getBuffer(ModRenderTypes.glow(FxDraw.SLAB_RIM));
        // The rim quad is slightly longer than the slab face, running from -0.06s to 1.02s.
        FxDraw.flatXY(rim, pose.last(), width, -0.06f * s, 1.02f * s, 0f, 1f, argb);
        if (!coldRim) {
            // The warm overlay takes a quarter of the rim's alpha, read unsigned from the top byte
            // of argb. Afterimages pass coldRim to skip it.
            FxDraw.flatXY(rim, pose.last(), width, -0.06f * s, 1.02f * s, 0f, 1f, FxDraw.withAlpha(0xFFB070, (argb >>> 24) / 255f * 0.25f));
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowFxEntity e) {
        return FxDraw.RING;
    }
}
