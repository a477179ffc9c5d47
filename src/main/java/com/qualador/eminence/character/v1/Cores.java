package com.qualador.eminence.character.v1;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Ejected cores: a lobbed core that bursts where its flight ends. {@link #eject} fires a core;
 *  {@link #shoot} detonates one early for a stronger, wider blast. The blast scales with the
 *  RADIUS/DAMAGE stats. */
public final class Cores {
    private Cores() {}

    /** Armed cores → {damage, radius}, captured when the core is ejected. */
    private static final Map<ShadowBladeEntity, float[]> LIVE = new WeakHashMap<>();

    /** Shoot the nearest own core along the look ray for an early, boosted burst. */
    static boolean shoot(final CastContext ctx, final Vec3 from, final Vec3 dir, final double range) {
        ServerPlayer p = ctx.player;
        Vec3 end = from.add(dir.scale(range));
        ShadowBladeEntity best = null;
        double bestD = range;
        for (var en : LIVE.entrySet()) {
            ShadowBladeEntity c = en.getKey();
            if (!c.isAlive() || c.level() != p.level() || c.getOwner() != p) continue;
            double t = c.position().subtract(from).dot(dir);
            // Starting bestD at range ignores cores past reach, and the nearest core along the ray
            // wins. Unlike coins, the tolerance is a fixed 1.2 blocks and no line-of-sight check
            // is made.
            if (t < 0 || t > bestD) continue;
            if (V1Kit.distToSegment(c.position(), from, end) > 1.2) continue;
            best = c;
            bestD = t;
        }
        if (best == null) return false;
        // Values stored at eject time are read before the entity is discarded. An early shot gives
        // 1.5x damage and 1.3x radius.
        float[] v = LIVE.remove(best);
        Vec3 at = best.position();
        best.discard();
        V1Kit.tracer(ctx.level, V1Kit.muzzle(p), at, V1Kit.YELLOW, 0.5);
        burst(ctx, at, v[0] * 1.5f, v[1] * 1.3f);
        return true;
    }

    /** Eject one core along the look direction with a slight upward lift. Overheat widens the blast. */
    static void eject(final CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 v = p.getLookAngle().scale(1.1).add(0, 0.25, 0);
        // Damage and radius are fixed here and captured by onEnd, so later stat changes do not
        // affect a core already in flight.
        float dmg = ctx.stat(Stat.DAMAGE) * 6f;
        float r = ctx.stat(Stat.RADIUS) * (ctx.has("v1_overheat") ? 1.4f : 1f);
        ShadowBladeEntity core = ShadowBladeEntity.launch(p, V1Kit.muzzle(p), v,
                0f, 40f, 0.7f, 0f, 0xFFFF7A30, false, "v1_shotgun").style(3);
        core.gravity = 0.05f;
        LIVE.put(core, new float[] { dmg, r });
        // Bursts where its flight ends, unless it was shot first.
        core.onEnd = at -> {
            LIVE.remove(core);
            burst(ctx, at, dmg, r);
        };
    }

    /** Knockback burst + small crater + explosion effects. */
    static void burst(final CastContext ctx, final Vec3 at, final float dmg, final float r) {
        ServerLevel l = ctx.level;
        for (LivingEntity e : ctx.targetsInSphere(at, r)) {
            // Falloff is linear but never below 0.35. With r = 4, a foe 2 blocks out takes 1 - 2/5
            // = 0.6 of dmg, and one 4 blocks out takes the 0.35 floor.
            float k = (float) Math.max(0.35, 1.0 - e.position().distanceTo(at) / (r + 1f));
            ctx.hit(e, dmg * k);
            Vec3 out = e.position().subtract(at).normalize();
            Push.push(e, out.x * 0.8 * k, 0.45 * k, out.z * 0.8 * k);
        }
        // A caster inside the radius is thrown clear and has its fall distance reset.
        ServerPlayer p = ctx.player;
        if (p.position().distanceTo(at) < r) {
            Vec3 out = p.position().subtract(at).normalize();
            // The caster's push is fixed and does not scale with distance, unlike the push on
            // foes.
            Push.push(p, out.x * 0.7, 0.9, out.z * 0.7);
            p.resetFallDistance();
        }
        // Crater scaled with the radius, capped at 2.5 blocks.
        BlockBreaker.sphere(p, l, at, Math.min(2.5f, r * 0.5f), 3f);
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, at.x, at.y, at.z, 30, r * 0.3, 0.4, r * 0.3, 0.08);
        ShadowFxEntity.spawn(l, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, r, 12, 0xFFFF8A3A);
        l.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4f, 1.1f);
    }
}
