/*
 * Draws a signature attack in two phases keyed to the entity's age: while the age is below the
 * entity's charge count a build-up scene is drawn, and afterwards a flash, expanding rings and
 * scorch lines on the ground. render picks the phase and wraps it in one pushed pose. build draws
 * the shared sigil, cracks and core glow, then hands off to one of seven style routines chosen by
 * the entity's style number; after draws the aftermath from the ticks elapsed since the charge
 * ended. All shapes are line strokes, spheres, cones and flat rings from AtomicBlastRenderer and
 * FxDraw, sent through ModRenderTypes glow buffers, plus real block models for the debris. Random
 * patterns are seeded from the entity id, some also from a coarse time bucket, so consecutive
 * frames redraw the same shapes instead of fresh noise.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.qualador.eminence.entity.SignatureStageEntity;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** Renders the signature-attack carrier. During the charge one of 7 styles is drawn:<br>
 *  pillars, sky arrows, coin column, claw marks with aura cones, sound rings, vortex, and
 *  a field of sky blades.<p>After the charge a flash, shockwave rings and scorch marks follow.
 *  Coordinates are entity-local, with the ground near y=-1. */
public class SignatureStageRenderer extends EntityRenderer<SignatureStageEntity> {
    /**
     * RGB highlight color, used directly for the brightest strokes and as the second input to
     * FxDraw.mix when each bright accent is derived from the entity color.
     */
    private static final int WHITE = 0xFFF8F0;

    public SignatureStageRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Skips the frustum test so the entity is drawn even when its own box is off screen, which
     * keeps the sigil, sky portals and rings visible since they reach far beyond it.
     */
    @Override
    public boolean shouldRender(SignatureStageEntity entity, Frustum frustum, double x, double y, double z) {
        return true;
    }

    /**
     * Chooses the phase from a smooth age: tickCount plus partialTicks, so animation advances
     * between ticks. Build-up runs while age is below charge, and the aftermath receives the ticks
     * elapsed since charge, e.g. charge 40 at age 52.5 gives since 12.5.
     */
    @Override
    public void render(SignatureStageEntity entity, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTicks;
        int charge = entity.charge();
        float radius = entity.radius();
        // Keeps only the low 24 RGB bits, so any alpha stored in the entity color is dropped
        // before alpha is applied per stroke.
        int color = entity.color() & 0xFFFFFF;

        pose.pushPose();
        // With a charge of zero or less the age is never below it, so build is skipped and its
        // age/charge division never sees a zero divisor.
        if (age < charge) {
            build(entity, age, charge, radius, color, pose, buffers, packedLight);
        } else {
            after(entity, age - charge, radius, color, pose, buffers);
        }
        pose.popPose();
        // Called after popPose so the base renderer works on the caller's untouched pose, e.g. for
        // its usual name-tag handling.
        super.render(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    /**
     * Build-up scene: sigil and cracks first, then the style routine, then optional debris and the
     * core sphere, all faded by progress in 0..1.
     */
    private void build(SignatureStageEntity entity, float age, int charge, float radius, int color,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // age < charge here, so progress lies in 0..1 and reaches 1 only as the aftermath begins.
        float progress = age / charge;
        int style = entity.style();
        PoseStack.Pose entry = pose.last();
        VertexConsumer beam = buffers.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        int bright = FxDraw.mix(color, WHITE, 0.45f);
        // Halving and truncating the age changes this value only every two ticks, so the crack
        // pattern below holds still for two ticks and then reshuffles.
        int flicker = (int) (age / 2.0f);

        // Summoning sigil on the ground, growing in during the first part of the charge.
        float sigFactor = AtomicBlastRenderer.smooth(progress / 0.35f);
        sigil(entity, beam, entry, radius * (0.35f + 0.65f * sigFactor), age, color, bright,
                sigFactor, style);

        // Ground cracks spreading from the center, except for the sound and vortex styles.
        if (style != 5 && style != 4) {
            // Same seed for the same entity and two-tick bucket, so every frame in that bucket
            // draws identical cracks.
            Random rng = new Random(entity.getId() * 7919L + flicker);
            // More cracks as the charge fills: progress 0 gives 5, progress 0.5 gives 5 + 7 = 12,
            // and just under 1 gives 18.
            int bolts = 5 + (int) (progress * 14);
            for (int i = 0; i < bolts; i++) {
                float a = rng.nextFloat() * (float) (Math.PI * 2);
                float r = radius * (0.2f + 0.6f * progress) * (0.5f + 0.5f * rng.nextFloat());
                // Each crack runs from the center to a random point; its length r also sets the
                // segment count 5 + r/3, e.g. r = 9 gives 8. The claw style passes the larger
                // values 1.1 and 0.18, and every third crack uses WHITE.
                AtomicBlastRenderer.groundBolt(entity, beam, entry, rng, 0, 0,
                        Mth.cos(a) * r, Mth.sin(a) * r, 5 + (int) (r / 3.0f),
                        style == 3 ? 1.1f : 0.8f, style == 3 ? 0.18f : 0.11f,
                        FxDraw.withAlpha(i % 3 == 0 ? WHITE : bright, 0.3f + 0.5f * rng.nextFloat()));
            }
        }

        // Styles are matched by number, not in numeric order; cases 0 and default both draw
        // pillars but with different counts and spread.
        switch (style) {
            case 0 -> pillars(entity, beam, entry, radius, progress, color, bright, 14, 0.85f);
            case 1 -> skyArrows(entity, beam, entry, radius, progress, age, color, bright);
            case 5 -> vortex(entity, buffers, beam, entry, radius, progress, age, color, bright);
            case 4 -> sound(entity, beam, entry, radius, progress, age, color, bright);
            case 6 -> skyBlades(entity, beam, entry, radius, progress, age, color, bright);
            case 2 -> coins(entity, buffers, entry, radius, progress, age, color);
            case 3 -> claws(entity, buffers, beam, entry, radius, progress, age, color, bright);
            // Any style outside 0..6 still draws something: 10 pillars at 0.8 of the radius
            // instead of 14 at 0.85.
            default -> pillars(entity, beam, entry, radius, progress, color, bright, 10, 0.8f);
        }

        // Floating block debris for some styles; a soft dome of light swells over everything.
        if (style == 0 || style == 3 || style == 2 || style == 6) {
            debris(entity, age, charge, radius, pose, buffers, packedLight);
        }
        // The core sphere swells and brightens with progress, e.g. progress 0.5 gives radius 1.4
        // and alpha factor 0.4.
        float core = 0.5f + 1.8f * progress;
        FxDraw.sphere(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), entry, core,
                FxDraw.withAlpha(color, 0.2f + 0.4f * progress), 0, 0, 10, 20, 1.0f);
    }

    // ---- summoning sigil (rings, spokes and a rotating star) ----

    private static void sigil(SignatureStageEntity entity, VertexConsumer beam, PoseStack.Pose entry,
                              float radius, float age, int color, int bright, float factor, int style) {
        // Ground sigil of three concentric rings, radial spokes and a rotating star, all on a
        // plane just above y = -1. A factor at or below 0.01 draws nothing, which skips invisible
        // strokes at the very start.
        if (factor <= 0.01f) return;
        int spokes = style == 0 ? 16 : 12;
        float y = -1.0f + 0.08f;
        float pulse = 0.6f + 0.25f * Mth.sin(age * 0.6f);
        for (int ring = 1; ring <= 3; ring++) {
            // Rings sit at one, two and three thirds of the radius; only the outer ring is thicker
            // and uses the bright color.
            float r = radius * ring / 3.0f;
            int seg = 40;
            for (int s = 0; s < seg; s++) {
                float a0 = (float) (Math.PI * 2) * s / seg;
                float a1 = (float) (Math.PI * 2) * (s + 1) / seg;
                AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * r, y, Mth.sin(a0) * r,
                        Mth.cos(a1) * r, y, Mth.sin(a1) * r, ring == 3 ? 0.14f : 0.09f,
                        FxDraw.withAlpha(ring == 3 ? bright : color, factor * pulse));
            }
        }
        // spokes
        for (int s = 0; s < spokes; s++) {
            // Spokes start at a third of the radius, so they join the inner ring and leave the
            // center open for the star.
            float a = (float) (Math.PI * 2) * s / spokes;
            AtomicBlastRenderer.line(beam, entry, Mth.cos(a) * radius * 0.33f, y,
                    Mth.sin(a) * radius * 0.33f, Mth.cos(a) * radius, y, Mth.sin(a) * radius,
                    0.07f, FxDraw.withAlpha(color, 0.6f * factor));
        }
        // rotating inner star
        int pts = style == 0 ? 8 : style == 2 ? 5 : 7;
        // Even styles spin the star one way and odd styles the other, at 0.012 radians per tick.
        float rot = age * 0.012f * (style % 2 == 0 ? 1 : -1);
        for (int s = 0; s < pts; s++) {
            float a0 = rot + (float) (Math.PI * 2) * s / pts;
            // Joining each point to the point three steps ahead forms a star: 8 points give an
            // eight-pointed star, 7 points a seven-pointed one, and for 5 points stepping by 3
            // equals stepping back by 2, giving a pentagram.
            float a1 = rot + (float) (Math.PI * 2) * ((s + 3) % pts) / pts;
            AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * radius * 0.66f, y + 0.01f,
                    Mth.sin(a0) * radius * 0.66f, Mth.cos(a1) * radius * 0.66f, y + 0.01f,
                    Mth.sin(a1) * radius * 0.66f, 0.1f, FxDraw.withAlpha(bright, 0.8f * factor));
        }
    }

    // ---- 0: rising pillars ----

    private static void pillars(SignatureStageEntity entity, VertexConsumer beam, PoseStack.Pose entry,
                                float radius, float progress, int color, int bright, int pillars,
                                float spread) {
        // Pillars only begin once progress passes 0.3; the early return avoids drawing at zero
        // height.
        float rise = AtomicBlastRenderer.smooth((progress - 0.3f) / 0.45f);
        if (rise <= 0) return;
        for (int i = 0; i < pillars; i++) {
            float a = (float) (Math.PI * 2) * i / pillars;
            float px = Mth.cos(a) * radius * spread;
            float pz = Mth.sin(a) * radius * spread;
            float gy = AtomicBlastRenderer.ground(entity, px, pz);
            // Height grows with radius and rise and varies per pillar by (i*7)%5 in integer math,
            // a factor from 0.8 to 1.0; radius 10, rise 1 and i = 1 give 15 * 0.9 = 13.5.
            float h = (6.0f + radius * 0.9f) * rise * (0.8f + 0.2f * ((i * 7) % 5) / 4.0f);
            AtomicBlastRenderer.line(beam, entry, px, gy, pz, px, gy + h, pz, 0.35f,
                    FxDraw.withAlpha(bright, 0.85f * rise));
            // The same segment again, wider and fainter in the entity color, acting as a halo
            // around the bright core line.
            AtomicBlastRenderer.line(beam, entry, px, gy, pz, px, gy + h, pz, 1.1f,
                    FxDraw.withAlpha(color, 0.25f * rise));
        }
    }

    // ---- 1: sky arrows ----

    private static void skyArrows(SignatureStageEntity entity, VertexConsumer beam, PoseStack.Pose entry,
                                  float radius, float progress, float age, int color, int bright) {
        // Portal halo and hanging arrows appear once progress passes 0.25; altitude grows with
        // radius, e.g. radius 10 gives 22.
        float sky = AtomicBlastRenderer.smooth((progress - 0.25f) / 0.35f);
        if (sky <= 0) return;
        float altitude = 14.0f + radius * 0.8f;
        // The portal halo overhead
        float portalR = radius * 0.9f * sky;
        int seg = 48;
        for (int ring = 0; ring < 2; ring++) {
            float r = portalR * (ring == 0 ? 1.0f : 0.6f);
            for (int s = 0; s < seg; s++) {
                // The age term turns both halo rings slowly, 0.01 radians per tick.
                float a0 = (float) (Math.PI * 2) * s / seg + age * 0.01f;
                float a1 = (float) (Math.PI * 2) * (s + 1) / seg + age * 0.01f;
                AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * r, altitude, Mth.sin(a0) * r,
                        Mth.cos(a1) * r, altitude, Mth.sin(a1) * r, 0.18f,
                        FxDraw.withAlpha(ring == 0 ? bright : color, 0.8f * sky));
            }
        }
        // Arrows hanging from the halo, lowering as the charge completes
        int arrows = 36;
        float fall = AtomicBlastRenderer.smooth((progress - 0.45f) / 0.4f);
        for (int i = 0; i < arrows; i++) {
            float a = (float) (Math.PI * 2) * i / arrows;
            float x = Mth.cos(a) * portalR * 0.8f, z = Mth.sin(a) * portalR * 0.8f;
            // Arrow tips start 3 below the halo and drop to 8 below as fall goes from 0 to 1; fall
            // only begins after progress 0.45.
            float tip = altitude - 3.0f - 5.0f * fall;
            AtomicBlastRenderer.line(beam, entry, x, altitude, z, x * 0.9f, tip, z * 0.9f,
                    0.12f, FxDraw.withAlpha(WHITE, 0.9f * sky));
            // arrowhead barbs
            AtomicBlastRenderer.line(beam, entry, x * 0.9f, tip, z * 0.9f, x * 0.9f + 0.4f, tip + 0.8f,
                    z * 0.9f, 0.08f, FxDraw.withAlpha(bright, 0.9f * sky));
            // Both barbs are offset along x only, so each arrowhead points the same world
            // direction whatever its place on the circle.
            AtomicBlastRenderer.line(beam, entry, x * 0.9f, tip, z * 0.9f, x * 0.9f - 0.4f, tip + 0.8f,
                    z * 0.9f, 0.08f, FxDraw.withAlpha(bright, 0.9f * sky));
        }
        // Central beam from the portal down to the ground
        AtomicBlastRenderer.line(beam, entry, 0, altitude, 0, 0, -1 + 0.05f, 0, 0.25f + 0.4f * fall,
                FxDraw.withAlpha(bright, 0.3f + 0.5f * fall));
    }

    // ---- 2: spiralling coin column ----

    private static void coins(SignatureStageEntity entity, MultiBufferSource buffers, PoseStack.Pose entry,
                              float radius, float progress, float age, int color) {
        // Sixty gold strokes climb a three-turn spiral that narrows from 0.9 to 0.45 of the radius
        // as each coin rises; a ring crowns the top late in the charge.
        VertexConsumer soft = buffers.getBuffer(ModRenderTypes.glow(FxDraw.SOFT));
        int gold = 0xFFD24A;
        int n = 60;
        float rise = AtomicBlastRenderer.smooth((progress - 0.15f) / 0.6f);
        for (int i = 0; i < n; i++) {
            float t = (float) i / n;
            // Later coins (larger t) lag behind: with rise 0.5 a coin at t = 0.5 has alive 0.65 -
            // 0.15 = 0.5, and at rise 1 even the last coin (t = 59/60) clamps to 1.
            float alive = Mth.clamp(rise * 1.3f - t * 0.3f, 0, 1);
            if (alive <= 0) continue;
            float ang = t * (float) (Math.PI * 2) * 3.0f + age * 0.08f;
            float r = radius * (0.9f - 0.45f * alive);
            // Height runs from just above zero up to 10 + 0.6 * radius at alive 1.
            float cy = 0.050000012f + alive * (10.0f + radius * 0.6f);
            float cx = Mth.cos(ang) * r, cz = Mth.sin(ang) * r;
            // each coin is a short, thick horizontal stroke
            float cr = 0.45f;
            AtomicBlastRenderer.line(soft, entry, cx - cr, cy, cz, cx + cr, cy, cz,
                    cr, FxDraw.withAlpha(gold, 0.9f));
        }
        // Rotating ring crowning the top of the column
        float converge = AtomicBlastRenderer.smooth((progress - 0.6f) / 0.3f);
        if (converge > 0) {
            // These values equal the height and radius of a coin at alive 1, so the crown ring
            // sits exactly where the column ends.
            float ay = 10.05f + radius * 0.6f, ar = radius * 0.45f;
            VertexConsumer beam = buffers.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
            for (int s = 0; s < 36; s++) {
                float a0 = (float) (Math.PI * 2) * s / 36f + age * 0.02f;
                float a1 = (float) (Math.PI * 2) * (s + 1) / 36f + age * 0.02f;
                AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * ar, ay, Mth.sin(a0) * ar,
                        Mth.cos(a1) * ar, ay, Mth.sin(a1) * ar, 0.3f, FxDraw.withAlpha(gold, 0.9f * converge));
            }
        }
    }

    // ---- 3: claw marks + aura cones ----

    private static void claws(SignatureStageEntity entity, MultiBufferSource buffers, VertexConsumer beam,
                              PoseStack.Pose entry, float radius, float progress, float age, int color, int bright) {
        // Seed changes every six ticks, so the claw layout jumps to new spots at that rate rather
        // than every frame.
        Random rng = new Random(entity.getId() * 31L + (int) (age / 6));
        // Claw-mark groups scattered around the center, more as the charge grows
        int groups = 2 + (int) (progress * 6);
        // Group count grows with progress: 0.5 gives 2 + 3 = 5 groups. Each group draws its random
        // values in a fixed order, so one seed fixes every group.
        for (int g = 0; g < groups; g++) {
            float ang = rng.nextFloat() * (float) (Math.PI * 2);
            float gx = Mth.cos(ang) * radius * 0.5f * rng.nextFloat();
            float gz = Mth.sin(ang) * radius * 0.5f * rng.nextFloat();
            float dang = rng.nextFloat() * (float) (Math.PI * 2);
            float len = 3.0f + 4.0f * rng.nextFloat();
            // 3 parallel claw slashes
            for (int s = -1; s <= 1; s++) {
                // (ox, oz) is perpendicular to the slash direction, spacing the three parallel
                // slashes 0.6 apart.
                float ox = -Mth.sin(dang) * (s * 0.6f), oz = Mth.cos(dang) * (s * 0.6f);
                float x0 = gx + ox - Mth.cos(dang) * len / 2, z0 = gz + oz - Mth.sin(dang) * len / 2;
                float x1 = gx + ox + Mth.cos(dang) * len / 2, z1 = gz + oz + Mth.sin(dang) * len / 2;
                // Both endpoints take their height from AtomicBlastRenderer.ground, so slashes
                // follow the terrain; the middle slash is WHITE.
                AtomicBlastRenderer.line(beam, entry, x0, AtomicBlastRenderer.ground(entity, x0, z0), z0,
                        x1, AtomicBlastRenderer.ground(entity, x1, z1), z1, 0.16f,
                        FxDraw.withAlpha(s == 0 ? WHITE : bright, 0.85f));
            }
        }
        // Aura cones rising from the center
        float descend = AtomicBlastRenderer.smooth((progress - 0.3f) / 0.5f);
        if (descend > 0) {
            AtomicBlastRenderer.cone(buffers.getBuffer(ModRenderTypes.glow(FxDraw.ENERGY)), entry,
                    2.2f, 0.6f, -1 + 0.05f, 3.05f + 8 * descend, 24,
                    FxDraw.withAlpha(color, 0.7f * descend), FxDraw.withAlpha(color, 0), age * 0.05f, 2.0f);
            // The wider second cone uses the fixed color 0xFF2010 instead of the entity color and
            // has no spin.
            AtomicBlastRenderer.cone(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), entry,
                    4.0f, 1.5f, -1 + 0.05f, 2.05f + 5 * descend, 24,
                    FxDraw.withAlpha(0xFF2010, 0.35f * descend), FxDraw.withAlpha(0xFF2010, 0), 0, 1.0f);
        }
    }

    // ---- 4: sound rings + note staff ----

    private static void sound(SignatureStageEntity entity, VertexConsumer beam, PoseStack.Pose entry,
                              float radius, float progress, float age, int color, int bright) {
        // Sound style: five rising ripples that loop for the whole charge, and a slowly turning
        // stack of dashed rings with note marks after progress 0.35.
        float alive = AtomicBlastRenderer.smooth(progress / 0.3f);
        // Expanding horizontal ripples
        for (int k = 0; k < 5; k++) {
            // Ripples are spaced a fifth of a cycle apart and loop every 40 ticks; at age 20
            // ripple 0 has phase 0.5, radius 0.575 of the full radius, and half its alpha.
            float phase = (age * 0.025f + k / 5.0f) % 1.0f;
            float r = radius * (0.15f + 0.85f * phase);
            float y = -1 + 0.25f + phase * (3.0f + 6.0f * progress);
            float fade = (1.0f - phase) * alive;
            int n = 48;
            for (int s = 0; s < n; s++) {
                float a0 = (float) (Math.PI * 2) * s / n, a1 = (float) (Math.PI * 2) * (s + 1) / n;
                AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * r, y, Mth.sin(a0) * r,
                        Mth.cos(a1) * r, y, Mth.sin(a1) * r, 0.12f,
                        FxDraw.withAlpha(k % 2 == 0 ? bright : color, 0.8f * fade));
            }
        }
        // Stack of dashed rings with note marks on them
        float staff = AtomicBlastRenderer.smooth((progress - 0.35f) / 0.4f);
        if (staff > 0) {
            float sr = radius * 0.35f;
            for (int rung = 0; rung < 5; rung++) {
                float ry = 0.65000004f + rung * 0.45f;
                int n = 36;
                for (int s = 0; s < n; s++) {
                    // Skipping segments where (s + rung) is a multiple of 6 leaves six gaps per
                    // ring, shifted one segment per rung so the dashes stagger.
                    if ((s + rung) % 6 == 0) continue;
                    float a0 = (float) (Math.PI * 2) * s / n + age * 0.03f;
                    float a1 = (float) (Math.PI * 2) * (s + 1) / n + age * 0.03f;
                    AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * sr, ry, Mth.sin(a0) * sr,
                            Mth.cos(a1) * sr, ry, Mth.sin(a1) * sr, 0.05f,
                            FxDraw.withAlpha(WHITE, 0.75f * staff));
                }
            }
            for (int p = 0; p < 12; p++) {
                float a = (float) (Math.PI * 2) * p / 12 + age * 0.03f;
                // p * 3 % 5 walks the rungs in the order 0, 3, 1, 4, 2, so the twelve notes spread
                // over all five rungs.
                float ry = 0.65000004f + (p * 3 % 5) * 0.45f;
                float px = Mth.cos(a) * sr, pz = Mth.sin(a) * sr;
                AtomicBlastRenderer.line(beam, entry, px, ry, pz, px, ry + 0.9f, pz, 0.06f,
                        FxDraw.withAlpha(bright, staff));
                // Each note is a stem 0.9 tall plus a short thick head laid along x at the stem's
                // base.
                AtomicBlastRenderer.line(beam, entry, px - 0.15f, ry, pz, px + 0.15f, ry, pz, 0.18f,
                        FxDraw.withAlpha(bright, staff));
            }
        }
    }

    // ---- 5: vortex ----

    private static void vortex(SignatureStageEntity entity, MultiBufferSource buffers, VertexConsumer beam,
                               PoseStack.Pose entry, float radius, float progress, float age, int color, int bright) {
        // Eight spiral arms twist inward and upward into the center, with a soft sphere there that
        // grows with radius and progress.
        float alive = AtomicBlastRenderer.smooth(progress / 0.4f);
        int arms = 8;
        // Spiral arms twisting inward and upward
        for (int arm = 0; arm < arms; arm++) {
            float base = (float) (Math.PI * 2) * arm / arms + age * 0.06f;
            float prevX = 0, prevY = 0, prevZ = 0;
            int segs = 24;
            // Each arm has 25 points and 24 strokes; the first point only seeds prevX/Y/Z, so the
            // zero start values are never drawn.
            for (int s = 0; s <= segs; s++) {
                float t = s / (float) segs;
                float r = radius * (1.0f - t) * alive;
                float ang = base + t * 5.0f;
                // Arms shrink to radius 0 at their tip while climbing from -0.65 by 2 + 6 *
                // progress, turning 5 radians along the way; strokes widen and brighten toward the
                // tip.
                float y = -0.65f + t * (2.0f + 6.0f * progress);
                float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
                if (s > 0) AtomicBlastRenderer.line(beam, entry, prevX, prevY, prevZ, x, y, z,
                        0.12f + 0.12f * t, FxDraw.withAlpha(arm % 2 == 0 ? bright : color,
                                (0.3f + 0.6f * t) * alive));
                prevX = x; prevY = y; prevZ = z;
            }
        }
        // Soft glow sphere at the center
        FxDraw.sphere(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), entry,
                2.0f + radius * 0.25f * progress, FxDraw.withAlpha(color, 0.25f * alive),
                age * 0.01f, 0, 10, 20, 1.0f);
    }

    // ---- 6: sky blades ----

    private static void skyBlades(SignatureStageEntity entity, VertexConsumer beam, PoseStack.Pose entry,
                                  float radius, float progress, float age, int color, int bright) {
        // Seed depends only on the entity id, so blade positions stay fixed across frames and only
        // the bobbing term moves them.
        Random rng = new Random(entity.getId() * 104729L);
        int blades = 90;
        float altitude = 12.0f + radius * 0.4f;
        float reveal = AtomicBlastRenderer.smooth((progress - 0.2f) / 0.6f);
        for (int i = 0; i < blades; i++) {
            float t = (float) i / blades;
            float a = rng.nextFloat() * (float) (Math.PI * 2);
            // Taking the square root of a uniform value spreads blades evenly over the disc's area
            // rather than bunching them at the center.
            float r = Mth.sqrt(rng.nextFloat()) * radius;
            float baseAlt = altitude + rng.nextFloat() * 6.0f;
            // The angle, radius and base height are drawn before this skip, and since t rises with
            // i, once one blade is hidden every later one is too, so skipping the length draw
            // never shifts a visible blade.
            if (t > reveal) continue;
            float x = Mth.cos(a) * r, z = Mth.sin(a) * r;
            float y = baseAlt + 0.3f * Mth.sin(age * 0.1f + i);
            float len = 2.2f + rng.nextFloat() * 1.5f;
            // each blade: shaft + short crossguard = recognizable sword silhouette from below
            AtomicBlastRenderer.line(beam, entry, x, y + len, z, x, y, z, 0.16f,
                    FxDraw.withAlpha(bright, 0.9f));
            // Crossguard sits at 0.8 of the blade length and lies along x for every blade.
            AtomicBlastRenderer.line(beam, entry, x - 0.45f, y + len * 0.8f, z, x + 0.45f, y + len * 0.8f, z,
                    0.08f, FxDraw.withAlpha(color, 0.9f));
        }
        // Rotating portal ring above the blades
        float portal = AtomicBlastRenderer.smooth((progress - 0.1f) / 0.3f);
        if (portal > 0) {
            int seg = 48;
            for (int s = 0; s < seg; s++) {
                float a0 = (float) (Math.PI * 2) * s / seg - age * 0.015f;
                float a1 = (float) (Math.PI * 2) * (s + 1) / seg - age * 0.015f;
                float pr = radius * portal;
                // The ring sits 7 above the base altitude, above every blade's base height, which
                // is at most 6 above it.
                AtomicBlastRenderer.line(beam, entry, Mth.cos(a0) * pr, altitude + 7.0f, Mth.sin(a0) * pr,
                        Mth.cos(a1) * pr, altitude + 7.0f, Mth.sin(a1) * pr, 0.22f,
                        FxDraw.withAlpha(color, 0.7f * portal));
            }
        }
    }

    // ---- floating blocks taken from the ground below ----

    private void debris(SignatureStageEntity entity, float age, int charge, float radius,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Debris rises after a quarter of the charge; twenty blocks are spun and lifted with their
        // full block models.
        float appear = AtomicBlastRenderer.smooth((age / charge - 0.25f) / 0.5f);
        if (appear <= 0) return;
        BlockRenderDispatcher brd = Minecraft.getInstance().getBlockRenderer();
        // Samples the block two below the entity's position; air or any block not drawn as a plain
        // model is replaced by cobbled deepslate so renderSingleBlock always gets a model.
        BlockState captured = entity.level().getBlockState(BlockPos.containing(entity.position()).below(2));
        if (captured.isAir() || captured.getRenderShape() != RenderShape.MODEL) {
            captured = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        // Indexed by i % 3, so two of every three pieces use the sampled block and one uses
        // cobbled deepslate.
        BlockState[] mix = {captured, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), captured};
        // Fixed seed per entity, and each block draws its seven random values in the same order,
        // so the twenty pieces keep their place, size and spin between frames.
        Random rng = new Random(entity.getId() * 2654435761L);
        for (int i = 0; i < 20; i++) {
            float a = rng.nextFloat() * (float) (Math.PI * 2);
            float r = radius * (0.2f + 0.7f * rng.nextFloat());
            float s = 0.3f + 0.55f * rng.nextFloat();
            float apex = 1.5f + rng.nextFloat() * 6.0f;
            float yaw0 = rng.nextFloat() * 360, spin = (rng.nextFloat() - 0.5f) * 4.0f;
            float delay = rng.nextFloat() * 0.4f;
            // Each piece waits up to 0.4 of appear before rising; 1 - delay is at least 0.6, so
            // the divisor is never zero.
            float rise = AtomicBlastRenderer.smooth((appear - delay) / (1 - delay));
            float y = -1 + (rise * apex + 0.2f * Mth.sin(age * 0.1f + i));
            pose.pushPose();
            pose.translate(Mth.cos(a) * r, y, Mth.sin(a) * r);
            pose.mulPose(Axis.YP.rotationDegrees(yaw0 + age * spin));
            pose.mulPose(Axis.XP.rotationDegrees(yaw0 * 0.5f + age * spin * 0.7f));
            pose.scale(s, s, s);
            // Translating by -0.5 after scaling puts the unit block's center on the pivot, so it
            // spins in place instead of around a corner.
            pose.translate(-0.5, -0.5, -0.5);
            brd.renderSingleBlock(mix[i % mix.length], pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    // ---- after detonation: flash, shockwave rings and scorch marks ----

    private void after(SignatureStageEntity entity, float since, float radius, int color,
                       PoseStack pose, MultiBufferSource buffers) {
        // Aftermath driven by since, the ticks after the charge: an 8-tick flash sphere, two
        // ground rings and 18 scorch lines.
        PoseStack.Pose entry = pose.last();
        int bright = FxDraw.mix(color, WHITE, 0.45f);
        // Flash fades linearly over 8 ticks while growing; since 4 gives fade 0.5, radius 2 + 0.25
        // * radius and alpha factor 0.4.
        float flashFade = 1.0f - Mth.clamp(since / 8.0f, 0, 1);
        if (flashFade > 0) {
            FxDraw.sphere(buffers.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), entry,
                    2.0f + radius * 0.5f * (1 - flashFade), FxDraw.withAlpha(WHITE, 0.8f * flashFade),
                    0, 0, 12, 24, 1.0f);
        }
        for (int wave = 0; wave < 2; wave++) {
            // The second wave starts 5 ticks after the first, and each takes 30 ticks to finish.
            float wt = Mth.clamp((since - wave * 5) / 30.0f, 0, 1);
            // Ease-out growth from 0.3 to 2.1 of the radius: wt 0.5 gives 1 - 0.25 = 0.75 and a
            // ring of 0.3 + 1.35 = 1.65 radius. Alpha is forced to 0 until the wave starts and
            // fades to 0 as wt reaches 1.
            float ring = radius * (0.3f + 1.8f * (1 - (1 - wt) * (1 - wt)));
            float a = (1.0f - wt) * 0.85f * (wt > 0 ? 1 : 0);
            if (a < 0.01f) continue;
            pose.pushPose();
            // Places the ring at -0.9, just above the ground level of -1.
            pose.translate(0, -0.9f, 0);
            FxDraw.flatXZ(buffers.getBuffer(ModRenderTypes.glow(FxDraw.RING)), pose.last(),
                    ring, ring, 0, FxDraw.withAlpha(wave == 0 ? WHITE : color, a));
            pose.popPose();
        }
        // Scorch marks fade in quickly, then fade out slowly
        float marks = Mth.clamp(since / 6.0f, 0, 1) * (1.0f - Mth.clamp((since - 50.0f) / 60.0f, 0, 1));
        // Scorch strength ramps up over 6 ticks, holds until tick 50, then fades over 60 ticks;
        // since 80 gives 1 * 0.5 = 0.5, and from tick 110 nothing is drawn.
        if (marks > 0.01f) {
            VertexConsumer beam = buffers.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
            // Fixed seed per entity, so the same 18 scorch lines are drawn every frame while they
            // fade.
            Random rng = new Random(entity.getId() * 15485863L);
            float pulse = 0.75f + 0.25f * Mth.sin(since * 0.5f);
            for (int g = 0; g < 18; g++) {
                float a = (float) (Math.PI * 2) * g / 18f + (rng.nextFloat() - 0.5f) * 0.2f;
                float r = radius * (0.6f + 0.5f * rng.nextFloat());
                AtomicBlastRenderer.groundBolt(entity, beam, entry, rng, 0, 0,
                        Mth.cos(a) * r, Mth.sin(a) * r, 12, 0.5f, 0.13f,
                        FxDraw.withAlpha(g % 2 == 0 ? bright : color, 0.75f * marks * pulse));
            }
        }
    }

    /**
     * Texture required by EntityRenderer; the drawing above picks its own render types directly.
     */
    @Override
    public ResourceLocation getTextureLocation(SignatureStageEntity entity) {
        return FxDraw.BEAM;
    }
}
