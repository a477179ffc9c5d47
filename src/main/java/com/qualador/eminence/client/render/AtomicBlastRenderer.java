package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.qualador.eminence.entity.AtomicBlastEntity;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class AtomicBlastRenderer extends EntityRenderer<AtomicBlastEntity> {
    // Violet energy palette: deep violet body -> lilac streaks -> near-white core.
    private static final int VIOLET = 0xA048FF;
    private static final int LILAC = 0xD8A6FF;
    private static final int WHITE = 0xF8F0FF;
    // Blast origin sits this far below the entity, so charge, sphere and wave
    // all start from the ground.
    static final float FLOOR = -0.95F;

    public AtomicBlastRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    // ----- solid additive building block ---------------------------------------

    /** A ribbon of two crossed double-sided quads between two entity-local points. */
    static void line(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az, float bx, float by, float bz, float w, int argb) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-4F) return;
        // horizontal half-width perpendicular to the segment
        float hx = -dz, hz = dx, hl = Mth.sqrt(hx * hx + hz * hz);
        // A vertical segment has no horizontal perpendicular; any horizontal axis works, so X is
        // used.
        if (hl < 1.0e-4F) {
            hx = 1;
            hz = 0;
            hl = 1;
        }
        hx = hx / hl * w;
        hz = hz / hl * w;
        // Cross product of the segment and the horizontal offset, so the second quad stands at
        // right angles to both and the two ribbons form a cross that stays visible from any side.
        float vx = dy * hz, vy = dz * hx - dx * hz, vz = -dy * hx;
        float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        // This cross product has length len * w, so the fallback only triggers when the segment or
        // the width is tiny.
        if (vl < 1.0e-4F) {
            vx = 0;
            vy = w;
            vz = 0;
        } else {
            vx = vx / vl * w;
            vy = vy / vl * w;
            vz = vz / vl * w;
        }
        quad(vc, p, ax, ay, az, bx, by, bz, hx, 0, hz, argb);
        quad(vc, p, ax, ay, az, bx, by, bz, vx, vy, vz, argb);
    }

    /** One double-sided quad from an axis (a->b) offset by half-width vector (ox,oy,oz). */
    static void quad(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az, float bx, float by, float bz, float ox, float oy, float oz, int argb) {
        FxDraw.vertex(vc, p, ax - ox, ay - oy, az - oz, 0, 0, argb);
        FxDraw.vertex(vc, p, ax + ox, ay + oy, az + oz, 1, 0, argb);
        FxDraw.vertex(vc, p, bx + ox, by + oy, bz + oz, 1, 1, argb);
        FxDraw.vertex(vc, p, bx - ox, by - oy, bz - oz, 0, 1, argb);
        // The same four corners again in reverse order form the back face, so the quad shows from
        // both sides.
        FxDraw.vertex(vc, p, bx - ox, by - oy, bz - oz, 0, 1, argb);
        FxDraw.vertex(vc, p, bx + ox, by + oy, bz + oz, 1, 1, argb);
        FxDraw.vertex(vc, p, ax + ox, ay + oy, az + oz, 1, 0, argb);
        FxDraw.vertex(vc, p, ax - ox, ay - oy, az - oz, 0, 0, argb);
    }

    /** A jagged lightning bolt from ({@code ax,ay,az}) to ({@code bx,by,bz}). */
    static void bolt(VertexConsumer vc, PoseStack.Pose p, Random r, float ax, float ay, float az, float bx, float by, float bz, int segs, float jitter, float w, int argb) {
        float px = ax, py = ay, pz = az;
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        for (int i = 1; i <= segs; i++) {
            float t = (float) i / segs;
            // The last point gets no jitter, so the bolt ends exactly at b.
            float j = i == segs ? 0 : jitter;
            float qx = ax + dx * t + (r.nextFloat() - 0.5F) * 2 * j;
            // A flat bolt gets no vertical jitter and stays in its plane.
            float qy = ay + dy * t + (dy == 0 ? 0 : (r.nextFloat() - 0.5F) * 2 * j);
            float qz = az + dz * t + (r.nextFloat() - 0.5F) * 2 * j;
            line(vc, p, px, py, pz, qx, qy, qz, w, argb);
            px = qx;
            py = qy;
            pz = qz;
        }
    }

    /**
     * Ground height (entity-local Y) under a horizontal world-XZ offset from this
     * entity. Falls back to the floor when the surface is far below or above.
     */
    static float ground(Entity e, float lx, float lz) {
        int x = Mth.floor(e.getX() + lx), z = Mth.floor(e.getZ() + lz);
        // Leaves don't count, so rays run under tree canopies rather than over them.
        int top = e.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        float y = (float) (top - e.getY());
        // When the top surface is more than 6 above or 64 below the entity, for instance when it
        // stands under a roof, the flat floor is used instead.
        if (y < -64 || y > 6) return FLOOR;
        // Small lift above the surface so the lines don't z-fight with the blocks.
        return y + 0.04F;
    }

    /** A horizontal bolt that follows the terrain: each segment runs along the ray at its
     *  height, so rays travel over hills and into ravines instead of drawing a flat line. */
    static void groundBolt(Entity e, VertexConsumer vc, PoseStack.Pose p, Random r, float ax, float az, float bx, float bz, int segs, float jitter, float w, int argb) {
        float px = ax, pz = az, py = ground(e, ax, az);
        for (int i = 1; i <= segs; i++) {
            float t = (float) i / segs;
            float j = i == segs ? 0 : jitter;
            float qx = ax + (bx - ax) * t + (r.nextFloat() - 0.5F) * 2 * j;
            float qz = az + (bz - az) * t + (r.nextFloat() - 0.5F) * 2 * j;
            // Height comes from the terrain at the jittered point, not from interpolation, so
            // every vertex sits on the ground.
            float qy = ground(e, qx, qz);
            line(vc, p, px, py, pz, qx, qy, qz, w, argb);
            px = qx;
            py = qy;
            pz = qz;
        }
    }

    /** A truncated upright cone/column between two Y planes (UV.y makes bands run along the axis). */
    static void cone(VertexConsumer vc, PoseStack.Pose p, float r0, float r1, float y0, float y1, int seg, int c0, int c1, float uOff, float uRep) {
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // U wraps uRep times around the ring, shifted by uOff so the texture can scroll or
            // twist; V runs from 0 at y1 to 1 at y0.
            float u0 = (float) i / seg * uRep + uOff, u1 = (float) (i + 1) / seg * uRep + uOff;
            float x0 = Mth.cos(a0), z0 = Mth.sin(a0), x1 = Mth.cos(a1), z1 = Mth.sin(a1);
            FxDraw.vertex(vc, p, x0 * r1, y1, z0 * r1, u0, 0, c1);
            FxDraw.vertex(vc, p, x1 * r1, y1, z1 * r1, u1, 0, c1);
            FxDraw.vertex(vc, p, x1 * r0, y0, z1 * r0, u1, 1, c0);
            FxDraw.vertex(vc, p, x0 * r0, y0, z0 * r0, u0, 1, c0);
            FxDraw.vertex(vc, p, x0 * r0, y0, z0 * r0, u0, 1, c0);
            FxDraw.vertex(vc, p, x1 * r0, y0, z1 * r0, u1, 1, c0);
            FxDraw.vertex(vc, p, x1 * r1, y1, z1 * r1, u1, 0, c1);
            FxDraw.vertex(vc, p, x0 * r1, y1, z0 * r1, u0, 0, c1);
        }
    }

    /**
     * Smoothstep on x clamped to [0, 1]: smooth(0.25) = 0.15625, smooth(0.5) = 0.5. Callers use
     * smooth((v - a) / b) to ramp from v = a to v = a + b.
     */
    static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ----- dispatch --------------------------------------------------------------

    @Override
    public void render(AtomicBlastEntity e, float entityYaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // The partial tick keeps the animation smooth between ticks.
        float age = e.tickCount + pt;
        int charge = e.charge();
        float R = e.radius();
        pose.pushPose();
        PoseStack.Pose p = pose.last();

        // The charge and blast phases never overlap, while debris spans both. With charge 0 only
        // the blast is drawn, starting at age 0.
        if (charge > 0 && age < charge) {
            chargePhase(e, age, charge, R, p, buf);
        }
        if (charge > 0) {
            debris(e, age, charge, R, pose, buf, light);
        }
        float d = age - charge;
        if (d >= 0) {
            blastPhase(e, d, R, pose, buf);
        }

        pose.popPose();
        super.render(e, entityYaw, pt, pose, buf, light);
    }

    /** Terrain pieces erupting upward around the blast origin while Atomic Blast charges,
     *  then flung outward and falling away after release. */
    private void debris(AtomicBlastEntity e, float age, int charge, float R, PoseStack pose, MultiBufferSource buf, int light) {
        // Ramps from 0 at 20% of the charge to 1 at 70%.
        float lift = smooth((age / charge - 0.2F) / 0.5F);
        float d = age - charge;
        // Nothing is drawn before the rise starts or once the pieces have shrunk away.
        if (lift <= 0F || d > 60) return;
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        // The block two below the origin, or deepslate if it can't be drawn as a model.
        BlockState ground = e.level().getBlockState(BlockPos.containing(e.position()).below(2));
        if (ground.isAir() || ground.getRenderShape() != RenderShape.MODEL) ground = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        // Listing the ground block twice makes it half of the pieces.
        BlockState[] kinds = {ground, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(), ground};
        // Seeded from the entity id only, so each piece keeps the same angle, size and timing on
        // every frame.
        Random r = new Random(e.getId() * 2654435761L);
        for (int i = 0; i < 34; i++) {
            float ang = r.nextFloat() * Mth.TWO_PI;
            float dist = R * (0.2F + 0.75F * r.nextFloat());
            float size = 0.35F + 0.7F * r.nextFloat();
            // Staggered rise: each piece leaves the ground at its own moment.
            float maxH = 2.0F + r.nextFloat() * R * 0.35F;
            float spin0 = r.nextFloat() * 360;
            float spinV = (r.nextFloat() - 0.5F) * 4;
            // A piece with start 0.4 rests until lift reaches 0.4; every piece still reaches full
            // height when lift is 1.
            float start = r.nextFloat() * 0.4F;
            float my = smooth((lift - start) / (1 - start)) * maxH + 0.25F * Mth.sin(age * 0.1F + i);
            float x = Mth.cos(ang) * dist, z = Mth.sin(ang) * dist, y = -1.0F + my;
            if (d > 0) { // the wave flings them: outward and up, then gravity takes them
                float k = d / 20;
                x += Mth.cos(ang) * R * 1.2F * k;
                z += Mth.sin(ang) * R * 1.2F * k;
                // Vertical arc: with k = d / 20 it peaks at +2.25 when d = 15, is back to +0 at d
                // = 30 and falls below after that.
                y += 6 * k - 4 * k * k;
                // Shrinks to nothing at d = 60, which matches the early return above.
                size *= Math.max(0, 1 - d / 60);
                // Every random draw for this piece happens above this point, so skipping it never
                // shifts the values of later pieces; keep any new draws before it.
                if (size <= 0.02F) continue;
            }
            pose.pushPose();
            pose.translate(x, y, z);
            pose.mulPose(Axis.YP.rotationDegrees(spin0 + age * spinV));
            pose.mulPose(Axis.XP.rotationDegrees(spin0 * 0.5F + age * spinV * 0.7F));
            pose.scale(size, size, size);
            // This translate happens in scaled space, centring the unit block model on the pivot
            // so it spins about its middle.
            pose.translate(-0.5, -0.5, -0.5);
            br.renderSingleBlock(kinds[i % kinds.length], pose, buf, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private void chargePhase(AtomicBlastEntity e, float age, int charge, float R, PoseStack.Pose p, MultiBufferSource buf) {
        // Always in [0, 1), because this is only called while age < charge with charge > 0.
        float prog = age / charge;
        VertexConsumer beam = buf.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        int flick = (int) (age / 2);
        // The seed changes every two ticks, so the bolts reshuffle at that rate as a flicker and
        // hold still in between.
        Random r = new Random(e.getId() * 7919L + flick);

        // 1) Ground-tracing ARC BOLTS: jagged forks radiating outward and following the
        //    terrain. They are present from the start and grow as it charges.
        int bolts = 8 + (int) (prog * 22);
        // From 8 bolts at the start to 30 near release.
        for (int i = 0; i < bolts; i++) {
            float ang = r.nextFloat() * Mth.TWO_PI;
            float len = R * (0.15F + 0.65F * prog) * (0.5F + 0.5F * r.nextFloat());
            float a = 0.35F + 0.5F * r.nextFloat();
            groundBolt(e, beam, p, r, 0, 0, Mth.cos(ang) * len, Mth.sin(ang) * len, 6 + (int) (len / 3), 0.9F, 0.12F,
                    FxDraw.withAlpha(i % 3 == 0 ? WHITE : LILAC, a));
            if (r.nextFloat() < 0.5F) { // short forks off the main bolt
                float fx = Mth.cos(ang) * len * 0.5F, fz = Mth.sin(ang) * len * 0.5F;
                float fa = ang + (r.nextFloat() - 0.5F) * 1.6F;
                groundBolt(e, beam, p, r, fx, fz, fx + Mth.cos(fa) * len * 0.4F, fz + Mth.sin(fa) * len * 0.4F, 4, 0.6F, 0.08F, FxDraw.withAlpha(VIOLET, a));
            }
        }

        // 2) THE CELL: grid spokes radiating outward plus concentric rings just above
        //    the floor, spreading out as the charge progresses.
        float web = smooth((prog - 0.25F) / 0.4F);
        // Spokes and rings appear at 25% of the charge and reach full radius at 65%.
        if (web > 0) {
            int spokes = 28;
            float reach = R * web;
            float pulse = 0.55F + 0.25F * Mth.sin(age * 0.8F);
            for (int s = 0; s < spokes; s++) {
                float ang = Mth.TWO_PI * s / spokes;
                line(beam, p, 0, FLOOR + 0.02F, 0, Mth.cos(ang) * reach, FLOOR + 0.02F, Mth.sin(ang) * reach, 0.1F, FxDraw.withAlpha(LILAC, pulse * web));
            }
            for (int ring = 1; ring <= 5; ring++) {
                float rr = reach * ring / 5;
                for (int s = 0; s < spokes; s++) {
                    float a0 = Mth.TWO_PI * s / spokes, a1 = Mth.TWO_PI * (s + 1) / spokes;
                    line(beam, p, Mth.cos(a0) * rr, FLOOR + 0.02F, Mth.sin(a0) * rr, Mth.cos(a1) * rr, FLOOR + 0.02F, Mth.sin(a1) * rr, 0.08F,
                            FxDraw.withAlpha(VIOLET, (0.35F + 0.3F * ((ring + flick) % 2)) * web));
                }
            }
        }

        // 3) THE CELL WALLS + ARRIVAL LIGHTNING: late in the charge, vertical beams rise
        //    at fixed positions and their tops are connected by jagged lightning.
        float rise = smooth((prog - 0.5F) / 0.3F);
        // Walls rise from 50% to 80% of the charge; lightning joins them from 68% to 88%.
        if (rise > 0) {
            // No time in this seed: wall positions stay fixed through the whole charge, so the
            // lightning below joins the same tops every frame.
            Random fr = new Random(e.getId() * 104729L);
            int n = 36;
            float[] tx = new float[n], tz = new float[n];
            float top = FLOOR + R * 1.3F * rise;
            for (int i = 0; i < n; i++) { // fixed positions so the lightning can connect them
                float ang = fr.nextFloat() * Mth.TWO_PI;
                float dist = R * (0.18F + 0.85F * fr.nextFloat());
                tx[i] = Mth.cos(ang) * dist;
                tz[i] = Mth.sin(ang) * dist;
                float h = top * (0.7F + 0.3F * fr.nextFloat());
                line(beam, p, tx[i], FLOOR, tz[i], tx[i], h, tz[i], 0.18F + 0.12F * fr.nextFloat(), FxDraw.withAlpha(LILAC, 0.8F * rise));
                line(beam, p, tx[i], FLOOR, tz[i], tx[i], h, tz[i], 0.6F, FxDraw.withAlpha(VIOLET, 0.25F * rise));
            }
            float sky = smooth((prog - 0.68F) / 0.2F);
            if (sky > 0) { // jagged lines web the walls together
                Random sr = new Random(e.getId() * 31L + flick);
                for (int i = 0; i < n; i++) {
                    // Links each wall to one of the next four by index, wrapping past the end, so
                    // every wall sends at least one bolt.
                    int j = (i + 1 + sr.nextInt(4)) % n;
                    bolt(beam, p, sr, tx[i], top, tz[i], tx[j], top + (sr.nextFloat() - 0.5F) * 3, tz[j], 7, 1.4F, 0.10F, FxDraw.withAlpha(WHITE, 0.6F * sky));
                    if (i % 4 == 0) {
                        bolt(beam, p, sr, tx[i], top, tz[i], 0, top + 2, 0, 9, 1.8F, 0.09F, FxDraw.withAlpha(LILAC, 0.5F * sky));
                    }
                }
            }
        }

        // 4) The swelling core: a violet ball that builds up at the origin.
        float core = 0.6F + 2.2F * prog;
        // Core radius grows from 0.6 to 2.8 over the charge.
        FxDraw.sphere(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, core, FxDraw.withAlpha(VIOLET, 0.25F + 0.45F * prog), 0, 0, 10, 20, 1F);
        FxDraw.sphere(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, core * 0.5F, FxDraw.withAlpha(WHITE, 0.3F + 0.6F * prog), 0, 0, 8, 16, 1F);
    }

    private void blastPhase(AtomicBlastEntity e, float d, float R, PoseStack pose, MultiBufferSource buf) {
        PoseStack.Pose p = pose.last();
        float front = AtomicBlastEntity.frontRadius(d, R);
        int hold = 70, end = 110;
        // Full until d = 70, then linear down to 0 at d = 110; d = 90 gives 0.5.
        float fade = 1 - Mth.clamp((d - hold) / (end - hold), 0, 1);
        // Measured to the entity position, not to the lowered blast origin.
        double camDist = entityRenderDispatcher.camera.getPosition().distanceTo(e.position());
        // From inside the bubble the shell/column would wash the screen; fade the plasma.
        float inside = camDist < front ? 0.35F : 1F;
        // At least 40 blocks tall, so small blasts still get a visible column.
        float H = Math.max(40, R * 5);

        // 1) SURFACE BREACH: a white spout bursting from the ground the instant of release.
        float drive = 1 - Mth.clamp(d / 10, 0, 1);
        // Drive is 1 at release and 0 after 10 ticks; the spout widens from 0.36R to 0.9R as it
        // fades.
        if (drive > 0) {
            float rr = R * 0.9F * (1 - drive * 0.6F);
            cone(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, rr, 0.2F, FLOOR, H * (0.3F + 0.7F * drive), 32,
                    FxDraw.withAlpha(WHITE, 0.9F * drive), FxDraw.withAlpha(LILAC, 0), 0, 1);
        }

        if (d < end) {
            // 2) FLASH + wavefront: a brief white flash inside the expanding shell.
            float flare = Mth.clamp(1 - d / 21, 0, 1);
            // The flash is dimmed when the camera is inside it, so it doesn't white the player out.
            float sphereFade = 1 - smooth((d - 20) / 25);
            // Flare goes from 1 to 0 over the first 21 ticks; sphereFade is 1 up to d = 20 and 0
            // from d = 45 on.
            float coreA = (0.15F + 0.55F * flare) * fade * sphereFade * (camDist < front * 0.7F ? 0.2F : 1);
            FxDraw.sphere(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, front * 0.7F, FxDraw.withAlpha(WHITE, coreA), 0, 0, 12, 24, 1F);

            // The wavefront shell with a scrolling energy texture.
            float scroll = d * 0.014F;
            FxDraw.sphere(buf.getBuffer(ModRenderTypes.glow(FxDraw.ENERGY)), p, front,
                    FxDraw.withAlpha(FxDraw.mix(VIOLET, WHITE, flare * 0.4F), 0.8F * fade * inside * sphereFade),
                    scroll, scroll * 0.5F, 18, 36, 3F);
            // Soft outer body around the shell.
            FxDraw.sphere(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, front * 1.2F, FxDraw.withAlpha(VIOLET, 0.4F * fade * inside * sphereFade), 0, 0, 12, 24, 1F);

            // 3) PILLAR OF LIGHT: twisting energy cones that grow out of the ground,
            //    then narrow to a point as the blast ends.
            float grow = smooth((d - 4) / 12);
            float narrow = smooth((d - hold) / (end - hold));
            if (grow > 0) {
                // At the end (narrow = 1) the base keeps 6% of its width and the top closes to a
                // point.
                float rc = R * 0.42F * grow * (1 - 0.94F * narrow);
                float rTop = rc * (1 - narrow);
                float twist = d * 0.03F;
                // The fade factor stays at 1 until fade drops below 0.625, at d = 85, so the
                // pillar holds its brightness longer than the shell.
                float a = (0.55F + 0.35F * narrow) * Math.min(1, fade * 1.6F) * (camDist < rc ? 0.4F : 1);
                VertexConsumer energy = buf.getBuffer(ModRenderTypes.glow(FxDraw.ENERGY));
                cone(energy, p, rc, rTop, FLOOR, FLOOR + H, 40, FxDraw.withAlpha(LILAC, a), FxDraw.withAlpha(VIOLET, a * 0.5F), twist, 3);
                cone(energy, p, rc * 0.82F, rTop * 0.82F, FLOOR, FLOOR + H, 40, FxDraw.withAlpha(LILAC, a * 0.35F), FxDraw.withAlpha(VIOLET, a * 0.15F), -twist * 1.4F, 2);
                cone(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, rc * 1.5F, rTop * 1.5F, FLOOR, FLOOR + H * 0.8F, 32, FxDraw.withAlpha(VIOLET, 0.22F * a * inside), FxDraw.withAlpha(VIOLET, 0), 0, 1);
                // Hot white CORE along the pillar's axis.
                cone(buf.getBuffer(ModRenderTypes.glow(FxDraw.SOFT)), p, Math.max(0.4F, rc * 0.2F), Math.max(0.2F, rTop * 0.2F), FLOOR, FLOOR + H, 16,
                        FxDraw.withAlpha(WHITE, 0.7F * Math.min(1, fade * 2)), FxDraw.withAlpha(LILAC, 0.25F), 0, 1);
            }

            // 4) A tilted, spinning halo ring around the shell.
            pose.pushPose();
            // Applied last to the vertices, so the ring is tilted by 10 degrees first and that
            // tilt then turns about Y, making the halo wobble.
            pose.mulPose(Axis.YP.rotationDegrees(d * 3));
            pose.mulPose(Axis.XP.rotationDegrees(10));
            float halo = front * (1.35F + 0.1F * Mth.sin(d * 0.3F));
            FxDraw.flatXZ(buf.getBuffer(ModRenderTypes.glow(FxDraw.RING)), pose.last(), halo, halo, 0, FxDraw.withAlpha(LILAC, 0.6F * fade));
            pose.popPose();

            // 5) Expanding AFTER-WAVEs sweeping along the ground (one fast, one lagging).
            for (int k = 0; k < 2; k++) {
                // Reaches 1 at d = 56 for the first wave and at d = 62 for the second.
                float w = Mth.clamp((d - k * 6) / (hold * 0.8F), 0, 1);
                // Ease-out: the radius runs from 0.2R to 2.4R, fast at first; at w = 0.5 it is
                // already 1.85R.
                float wr = R * (0.2F + 2.2F * (1 - (1 - w) * (1 - w))); // ease-out
                // At w = 0 the first factor alone would give full alpha; this term hides the
                // lagging wave until its start six ticks later.
                float wa = (1 - w) * 0.9F * (w > 0 ? 1 : 0);
                if (wa < 0.01F) continue;
                pose.pushPose();
                pose.translate(0, FLOOR + 0.05F, 0);
                FxDraw.flatXZ(buf.getBuffer(ModRenderTypes.glow(FxDraw.RING)), pose.last(), wr, wr, 0, FxDraw.withAlpha(k == 0 ? WHITE : VIOLET, wa));
                pose.popPose();
            }
        }

        // 6) SCORCH BOLTS left on the ground late in the blast (fading out after the end),
        //    alongside broken scorch rings.
        float scar = Mth.clamp((d - hold * 0.6F) / 10, 0, 1) * (1 - Mth.clamp((d - end) / 60, 0, 1));
        // Scar ramps in from d = 42 to 52 and out from d = 110 to 170, so it outlasts the rest of
        // the blast.
        if (scar > 0.01F) {
            VertexConsumer beam = buf.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
            Random r = new Random(e.getId() * 15485863L);
            float pulse = 0.75F + 0.25F * Mth.sin(d * 0.5F);
            int rays = 26;
            // Terrain-following rays radiating from the origin.
            for (int i = 0; i < rays; i++) {
                float ang = Mth.TWO_PI * i / rays + (r.nextFloat() - 0.5F) * 0.12F;
                float len = R * (0.75F + 0.45F * r.nextFloat());
                groundBolt(e, beam, p, r, 0, 0, Mth.cos(ang) * len, Mth.sin(ang) * len, 16,
                        0.5F, 0.14F, FxDraw.withAlpha(i % 2 == 0 ? LILAC : VIOLET, 0.8F * scar * pulse));
            }
            // Burnt-ring chains (intermittent so the scar looks torn, not a solid wall).
            for (int ring = 1; ring <= 3; ring++) {
                float rr = R * ring / 3F;
                int seg = 36;
                for (int s = 0; s < seg; s++) {
                    // Skips every third segment, offset by ring so the gaps don't line up from one
                    // ring to the next.
                    if ((s + ring) % 3 == 0) continue;
                    float a0 = Mth.TWO_PI * s / seg, a1 = Mth.TWO_PI * (s + 1) / seg;
                    float x0 = Mth.cos(a0) * rr, z0 = Mth.sin(a0) * rr, x1 = Mth.cos(a1) * rr, z1 = Mth.sin(a1) * rr;
                    line(beam, p, x0, ground(e, x0, z0), z0, x1, ground(e, x1, z1), z1, 0.1F, FxDraw.withAlpha(VIOLET, 0.55F * scar * pulse));
                }
            }
        }
    }

    // Always render: the spell's volume reaches far beyond the entity's own bounding box.
    @Override
    public boolean shouldRender(AtomicBlastEntity e, Frustum f, double x, double y, double z) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(AtomicBlastEntity e) {
        return FxDraw.ENERGY;
    }
}
