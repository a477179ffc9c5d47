package com.qualador.eminence.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.client.render.FxDraw;
import com.qualador.eminence.client.render.ModRenderTypes;
import com.qualador.eminence.network.Payloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Seeded impact bursts spawned from hit payloads: slash streaks, radial sparks, a camera-facing
 * flash, an expanding ring and directional chips, generated procedurally so each hit looks varied.
 * Also draws lock-on rings around nearby hostiles during impact slow-down.
 */
public final class HitFx {
    private HitFx() {}

    /** One burst at a world position; born is the gui tick it spawned, seed drives its randomness. */
    private record Hit(Vec3 at, float dirYaw, float size, int color, boolean heavy, float born, long seed) {}
    private static final List<Hit> HITS = new ArrayList<>();

    private static Minecraft mc() { return Minecraft.getInstance(); }

    public static void add(Payloads.HitFx p) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        // Checked before adding, so the list holds at most 49 bursts. The oldest is dropped first.
        if (HITS.size() > 48) HITS.remove(0);
        // Alpha is stripped here because each layer applies its own alpha through withAlpha.
        HITS.add(new Hit(new Vec3(p.x(), p.y(), p.z()), p.yaw(), p.size(), p.color() & 0xFFFFFF,
                p.heavy(), mc().gui.getGuiTicks(), lvl.random.nextLong()));
    }

    private static final int WHITE = 0xFFFFFF;

    public static void render(RenderLevelStageEvent e) {
        // The event fires once per stage, so this runs only after particles.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Lock-on rings around nearby hostiles while an impact slow-down is active.
        lockRings(e, mc);
        if (HITS.isEmpty()) return;
        // born is a whole gui tick, and the partial tick is added so ages advance smoothly between
        // ticks.
        float now = mc.gui.getGuiTicks() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        var cam = e.getCamera();
        var cp = cam.getPosition();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();

        Iterator<Hit> it = HITS.iterator();
        while (it.hasNext()) {
            Hit h = it.next();
            float age = now - h.born;
            float life = h.heavy ? 12f : 8f;
            // Expiry happens only here, so bursts are pruned only while this stage renders.
            // Lifetime is 8 ticks, or 12 when heavy.
            if (age > life) { it.remove(); continue; }
            pose.pushPose();
            pose.translate(h.at.x - cp.x, h.at.y - cp.y, h.at.z - cp.z);
            draw(h, age, pose, cam, buf);
            pose.popPose();
        }
        buf.endBatch(ModRenderTypes.glow(FxDraw.BEAM));
        buf.endBatch(ModRenderTypes.glow(FxDraw.SOFT));
        buf.endBatch(ModRenderTypes.glow(FxDraw.FLASH));
    }

    private static void draw(Hit h, float age, PoseStack pose, Camera cam, MultiBufferSource buf) {
        // Seeded from the burst, so every frame replays the same random sequence and the shape
        // stays stable. Keep the order and count of r calls fixed. An added or conditional draw
        // reshuffles every later element.
        Random r = new Random(h.seed);
        float s = h.size;

        int bright = FxDraw.mix(h.color, WHITE, 0.55f);

        pose.pushPose();
        // Rotating into the camera frame makes everything drawn in XY face the viewer. It is
        // popped before the grit, which is built in world axes.
        pose.mulPose(cam.rotation());
        PoseStack.Pose p = pose.last();

        VertexConsumer beam = buf.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        // ── SLASH: a few long thin tapered streaks, coloured rim + white core, revealed quickly and fading fast ──
        {
            int streaks = h.heavy ? 4 : 2 + r.nextInt(2);
            // The streaks unfold over the first 1.5 ticks and then fade out between 1.5 and 5.5
            // ticks.
            float sk = Mth.clamp(age / 1.5f, 0, 1);            // quick reveal
            float fade = 1f - Mth.clamp((age - 1.5f) / 4.0f, 0, 1);
            for (int i = 0; i < streaks; i++) {
                float ang = r.nextFloat() * (float) Math.PI;
                float len = s * (2.6f + 2.2f * r.nextFloat()) * (h.heavy ? 1.5f : 1f);
                float off = (r.nextFloat() - 0.5f) * s * 0.4f;
                float w = s * (h.heavy ? 0.09f : 0.065f) * fade; // thin
                if (w <= 0.001f) continue;
                float cx = Mth.cos(ang), cy = Mth.sin(ang);
                // Shifts the streak sideways, perpendicular to its own direction, by up to ±0.2
                // size.
                float nx = -cy * off, ny = cx * off;
                float half = len * 0.5f * sk;
                // outer coloured rim (thicker) then white core (thin)
                taper(beam, p, nx - cx * half, ny - cy * half, nx + cx * half, ny + cy * half, w * 2.6f, FxDraw.withAlpha(h.color, 0.55f * fade));
                taper(beam, p, nx - cx * half, ny - cy * half, nx + cx * half, ny + cy * half, w, FxDraw.withAlpha(WHITE, 1f * fade));
            }
        }

        // ── SPARKS: needle sparks fanning out from the centre; every third one takes the hit colour ──
        {
            int sparks = h.heavy ? 16 : 10;
            float grow = Mth.clamp(age / 2.5f, 0, 1);
            float sf = 1f - Mth.clamp((age - 1.0f) / 4.0f, 0, 1);
            for (int i = 0; i < sparks; i++) {
                // Sparks are evenly spaced around the circle, each with up to 0.3 rad of jitter.
                float ang = (float) (Math.PI * 2 * i / sparks) + r.nextFloat() * 0.3f;
                float len = s * (0.6f + 0.9f * r.nextFloat()) * (0.3f + 0.7f * grow);
                float in = s * 0.15f + s * 0.5f * grow;
                float x0 = Mth.cos(ang) * in, y0 = Mth.sin(ang) * in;
                float x1 = Mth.cos(ang) * (in + len), y1 = Mth.sin(ang) * (in + len);
                float w = s * 0.045f * sf;
                taper(beam, p, x0, y0, x1, y1, w, FxDraw.withAlpha(i % 3 == 0 ? h.color : WHITE, 0.9f * sf));
            }
        }

        // ── FLASH core ──
        float cf = 1f - Mth.clamp(age / 3.0f, 0, 1);
        if (cf > 0) {
            var fl = buf.getBuffer(ModRenderTypes.glow(FxDraw.FLASH));
            // The flash grows from 0.45 size to 0.85 size as it fades. Heavy hits are 1.3 times
            // larger.
            float q = s * (0.45f + 0.4f * (1f - cf)) * (h.heavy ? 1.3f : 1f);
            FxDraw.faceXY(fl, p, q, q, 0f, FxDraw.withAlpha(WHITE, cf));
            FxDraw.faceXY(fl, p, q * 1.7f, q * 1.7f, 0f, FxDraw.withAlpha(h.color, 0.6f * cf));
            // Fetching the FLASH buffer from a shared BufferSource can finish the earlier BEAM
            // builder, so BEAM is fetched again before the ring is drawn.
            beam = buf.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        }

        // ── RING: one thin expanding ring in the camera plane ──
        float rk = Mth.clamp(age / 5.0f, 0, 1);
        float ra = (1f - rk) * 0.9f;
        if (ra > 0.01f) {
            // Ease-out expansion. At rk = 0.5 the ring has covered 75% of its growth: a light hit
            // reaches 0.4 + 1.2 = 1.6 size out of a final 2.0.
            float rr = s * (0.4f + (h.heavy ? 2.4f : 1.6f) * (1f - (1f - rk) * (1f - rk)));
            // The +0.01 keeps the ring from thinning to zero width.
            float rw = s * 0.03f * (1f - rk) + 0.01f;
            int seg = 32;
            for (int i = 0; i < seg; i++) {
                float a0 = (float) (Math.PI * 2 * i / seg);
                float a1 = (float) (Math.PI * 2 * (i + 1) / seg);
                strip(beam, p, Mth.cos(a0) * rr, Mth.sin(a0) * rr, Mth.cos(a1) * rr, Mth.sin(a1) * rr,
                        rw, FxDraw.withAlpha(bright, ra));
            }
        }
        pose.popPose();

        // ── DIRECTIONAL GRIT: chips fly off the hit point along the yaw, with gravity ──
        int shards = h.heavy ? 14 : 8;
        float shf = 1f - Mth.clamp(age / (h.heavy ? 12f : 8f), 0, 1);
        if (shf > 0) {
            for (int i = 0; i < shards; i++) {
                float a = r.nextFloat() * (float) (Math.PI * 2);
                // Elevation spans about -0.42 to 0.98 rad, so most chips rise.
                float el = (r.nextFloat() - 0.3f) * 1.4f;
                float sp = s * (0.25f + 0.35f * r.nextFloat());
                float dx = Mth.cos(a) * Mth.cos(el), dy = Mth.sin(el), dz = Mth.sin(a) * Mth.cos(el);
                // bias the chips along the hit yaw
                float fx = -Mth.sin(h.dirYaw * Mth.DEG_TO_RAD), fz = Mth.cos(h.dirYaw * Mth.DEG_TO_RAD);
                dx += fx * 0.8f; dz += fz * 0.8f;
                float x = dx * sp * age;
                // Pulls the chips down by 0.02·age² on top of their linear flight.
                float y = dy * sp * age - 0.02f * age * age; // gravity
                float z = dz * sp * age;
                // The tail trails the head by 0.9·sp along the flight direction.
                float px = x - dx * sp * 0.9f, py = y - dy * sp * 0.9f, pz = z - dz * sp * 0.9f;
                pose.pushPose();
                PoseStack.Pose q = pose.last();
                // lineWorld gets width from the camera look vector, because this pose is no longer
                // camera-rotated.
                lineWorld(beam, q, cam, px, py, pz, x, y, z, s * 0.035f * shf, FxDraw.withAlpha(i % 2 == 0 ? WHITE : bright, shf));
                pose.popPose();
            }
        }
    }

    /** Lock-on rings: while an impact slow-down is active, mark up to 8 nearby visible hostiles with a
     *  dashed spinning ring, a faint counter-rotating inner ring and four radial ticks. */
    private static void lockRings(RenderLevelStageEvent e, Minecraft mc) {
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Visibility is driven by hit-stop (ImpactFrames.slowAmount): it eases in as a hit freezes and
        // back out as the freeze releases, so the rings pulse in time with the impact frame.
        float sa = ImpactFrames.slowAmount(pt);
        if (sa <= 0f) return; // no impact freeze in progress → rings hidden
        if (mc.player == null) return;
        LocalPlayer me = mc.player;
        double range = 14.0;
        // The box is only a coarse query. The filter then enforces true distance, hostility,
        // liveness and line of sight.
        List<LivingEntity> ts = new ArrayList<>(mc.level.getEntitiesOfClass(
                LivingEntity.class, me.getBoundingBox().inflate(range),
                x -> x != me && x.isAlive() && x.distanceTo(me) <= range
                        && x instanceof Enemy && me.hasLineOfSight(x)));
        // Sorted nearest first, so the cap of 8 keeps the closest targets.
        ts.sort(Comparator.comparingDouble(x -> x.distanceToSqr(me)));
        if (ts.isEmpty()) return;
        var cam = e.getCamera();
        var cp = cam.getPosition();
        var buf = mc.renderBuffers().bufferSource();
        var beam = buf.getBuffer(ModRenderTypes.glow(FxDraw.BEAM));
        PoseStack pose = new PoseStack();
        float t = mc.gui.getGuiTicks() + pt;
        for (int n = 0; n < Math.min(8, ts.size()); n++) {
            var x = ts.get(n);
            var c = x.getPosition(pt).add(0, x.getBbHeight() * 0.5, 0);
            // Radius is at least 0.6 so small mobs still get a readable ring.
            float r = Math.max(0.60f, Math.max(x.getBbHeight(), x.getBbWidth()) * 0.65f);
            // The ring starts enlarged and settles to its base size as the slow-down takes hold.
            float in = Mth.clamp(sa * 1.5f, 0f, 1f);
            // Scale runs from 1.6 at sa = 0 down to 1.0 once sa reaches about 0.67. For example,
            // sa = 0.33 gives a scale of about 1.3.
            r *= 1.6f - 0.6f * in;
            pose.pushPose();
            pose.translate(c.x - cp.x, c.y - cp.y, c.z - cp.z);
            pose.mulPose(cam.rotation());            // billboard toward camera
            PoseStack.Pose p = pose.last();

            int col = FxDraw.withAlpha(WHITE, 0.85f * sa);     // fades with the impact
            // outer spinning ring (dashed)
            int seg = 24;
            // Adding n gives each target its own phase so neighbouring rings don't spin in step.
            float rot = t * 0.08f + n;
            for (int i = 0; i < seg; i++) {
                // Skipping every third segment leaves 16 of the 24 segments, drawn as dashes.
                if (i % 3 == 2) continue;                 // dashes
                float a0 = rot + (float) (Math.PI * 2 * i / seg), a1 = rot + (float) (Math.PI * 2 * (i + 1) / seg);
                strip(beam, p, Mth.cos(a0) * r, Mth.sin(a0) * r, Mth.cos(a1) * r, Mth.sin(a1) * r, 0.035f, col);
            }
            // inner counter-rotating ring (faint)
            float r2 = r * 0.72f;
            for (int i = 0; i < 32; i++) {
                float a0 = -rot * 0.6f + (float) (Math.PI * 2 * i / 32), a1 = -rot * 0.6f + (float) (Math.PI * 2 * (i + 1) / 32);
                strip(beam, p, Mth.cos(a0) * r2, Mth.sin(a0) * r2, Mth.cos(a1) * r2, Mth.sin(a1) * r2, 0.020f, FxDraw.withAlpha(0xBFE6FF, 0.6f * sa));
            }
            // 4 radial ticks outside the ring
            for (int k = 0; k < 4; k++) {
                float a = (float) (Math.PI / 2 * k);
                strip(beam, p, Mth.cos(a) * r * 1.05f, Mth.sin(a) * r * 1.05f, Mth.cos(a) * r * 1.35f, Mth.sin(a) * r * 1.35f, 0.04f, col);
            }
            pose.popPose();
        }
        buf.endBatch(ModRenderTypes.glow(FxDraw.BEAM));
    }

    /** Taper: two quads running a-&gt;mid-&gt;b, transparent at both ends and fully opaque and widest
     *  at the midpoint. z=0. */
    private static void taper(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float bx, float by, float w, int argb) {
        float dx = bx - ax, dy = by - ay;
        float l = Mth.sqrt(dx * dx + dy * dy);
        // Degenerate segments have no direction, so they are skipped to avoid dividing by zero.
        if (l < 1e-4f) return;
        float nx = -dy / l * w, ny = dx / l * w;
        float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f;
        // Same colour with zero alpha, so both ends fade to transparent.
        int edge = argb & 0xFFFFFF; // same hue, zero alpha
        // half A: a->mid, transparent -> full
        FxDraw.vertex(vc, p, ax, ay, 0.0f, 0f, 0f, edge);
        FxDraw.vertex(vc, p, mx + nx, my + ny, 0.0f, 0.5f, 0f, argb);
        FxDraw.vertex(vc, p, mx - nx, my - ny, 0.0f, 0.5f, 1f, argb);
        FxDraw.vertex(vc, p, ax, ay, 0.0f, 0f, 1f, edge);
        // half B: mid->b, full -> transparent
        FxDraw.vertex(vc, p, mx + nx, my + ny, 0.0f, 0.5f, 0f, argb);
        FxDraw.vertex(vc, p, bx, by, 0.0f, 1f, 0f, edge);
        FxDraw.vertex(vc, p, bx, by, 0.0f, 1f, 1f, edge);
        FxDraw.vertex(vc, p, mx - nx, my - ny, 0.0f, 0.5f, 1f, argb);
    }

    /** Single quad strip between (x0,y0) and (x1,y1) in the XY plane. */
    private static void strip(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1, float w, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float l = Mth.sqrt(dx * dx + dy * dy);
        if (l < 1e-5f) return;
        float nx = -dy / l * w, ny = dx / l * w;
        FxDraw.vertex(vc, p, x0 - nx, y0 - ny, 0.0f, 0f, 0f, argb);
        FxDraw.vertex(vc, p, x0 + nx, y0 + ny, 0.0f, 0f, 1f, argb);
        FxDraw.vertex(vc, p, x1 + nx, y1 + ny, 0.0f, 1f, 1f, argb);
        FxDraw.vertex(vc, p, x1 - nx, y1 - ny, 0.0f, 1f, 0f, argb);
    }

    /** Streak broadside to the camera, around the world-space segment a→b. */
    private static void lineWorld(VertexConsumer vc, PoseStack.Pose p, Camera cam,
                                   float ax, float ay, float az, float bx, float by, float bz, float w, int argb) {
        Vector3f look = cam.getLookVector();
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        // Takes the cross product of the segment with the look direction, which gives a width axis
        // perpendicular to both so the quad shows its broad face.
        float nx = dy * look.z - dz * look.y;
        float ny = dz * look.x - dx * look.z;
        float nz = dx * look.y - dy * look.x;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A segment parallel to the view has no usable width axis, so it is skipped.
        if (nl < 1e-5f) return;
        nx = nx / nl * w; ny = ny / nl * w; nz = nz / nl * w;
        FxDraw.vertex(vc, p, ax - nx, ay - ny, az - nz, 0f, 0f, argb);
        FxDraw.vertex(vc, p, ax + nx, ay + ny, az + nz, 0f, 1f, argb);
        FxDraw.vertex(vc, p, bx + nx, by + ny, bz + nz, 1f, 1f, argb);
        FxDraw.vertex(vc, p, bx - nx, by - ny, bz - nz, 1f, 0f, argb);
    }

}
