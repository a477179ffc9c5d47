/*
 * Defines the reborn shadow's four active abilities as shared singleton instances, and maps slot
 * numbers and ids onto them through the ordered ALL list. Each ability declares its stat scaling
 * in its constructor and does its work in fire, reading scaled values from the CastContext. Mach
 * Shadow and Atomic Recursion spread their effects over time with Scheduler callbacks. Those
 * callbacks capture the cast's player, level and computed values, and each of these abilities
 * grants invulnerability sized from the same schedule. The two colour constants are also used by
 * the passive skills for their effects.
 */
package com.qualador.eminence.character.shadow.reborn;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.shadow.ShadowKit;
import com.qualador.eminence.combat.TimeStop;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.SafeBlink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The reborn shadow's four active abilities, bound to consecutive slots starting
 * at {@link #FIRST_SLOT}. Passives live in {@link RebornSkills}.
 */
public final class RebornKit {

    /** The first of the four active-ability slots bound to the reborn form. */
    public static final int FIRST_SLOT = 20;

    /**
     * Packed colour ints passed to ShadowFxEntity.spawn here and in RebornSkills.
     */
    public static final int VIOLET = 0xFF8A4CFF;
    public static final int PALE = 0xFFE0D0FF;

    public static final Ability MACH = new MachShadow();
    public static final Ability DOUBLES = new ShadowDoubles();
    public static final Ability WORLD_STOP = new WorldStop();
    public static final Ability RECURSION = new AtomicRecursion();

    /**
     * The order of this list is the slot order: index i is bound to slot FIRST_SLOT + i, so
     * reordering it rebinds the abilities.
     */
    public static final List<Ability> ALL = List.of(MACH, DOUBLES, WORLD_STOP, RECURSION);

    private RebornKit() {
    }

    public static boolean isSlot(int slot) {
        // With FIRST_SLOT 20 and four abilities, this accepts slots 20 to 23 only.
        return slot >= FIRST_SLOT && slot < FIRST_SLOT + ALL.size();
    }

    public static Ability slot(int slot) {
        // Slot 22 gives index 2, which is WORLD_STOP; any slot outside the range returns null
        // rather than throwing.
        return isSlot(slot) ? ALL.get(slot - FIRST_SLOT) : null;
    }

    /**
     * Linear scan over the four abilities; returns null for an unknown id, so callers must handle
     * null.
     */
    public static Ability byId(String id) {
        for (Ability a : ALL) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * MACH SHADOW — picks a chain of foes, each the nearest sighted target from the
     * previous one, then blinks through them in turn, striking each and breaking
     * blocks around the hit.
     */
    static final class MachShadow extends Ability {

        MachShadow() {
            super("reborn_mach", 1, false);
            anim("iaido_stance", "iaido_draw");
            scale(Stat.DAMAGE, Scaling.of(14, 60, 1.1f));
            scale(Stat.COUNT, Scaling.of(5, 14));      // number of chained targets
            scale(Stat.RANGE, Scaling.of(16, 32));
            scale(Stat.MANA_COST, Scaling.of(30, 22));
            scale(Stat.COOLDOWN, Scaling.of(140, 70));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            int n = ctx.stats.floor(Stat.COUNT);
            double range = ctx.stat(Stat.RANGE);
            // Resolve a chain of up to N unique targets, locking them in before any blink.
            List<LivingEntity> chain = new ArrayList<>();
            Set<LivingEntity> used = new HashSet<>();
            Vec3 from = p.position();
            for (int i = 0; i < n; i++) {
                LivingEntity best = null;
                // Each link searches the full range again from the previous target's position, so
                // a chain can travel up to range times the count away from the caster.
                double bestDistSq = range * range; // open each link on the nearest sighted foe
                for (LivingEntity e : ctx.targetsInSphere(from, range)) {
                    if (used.contains(e)) {
                        continue;
                    }
                    // Line of sight is tested from 1.2 above the previous link's feet to the
                    // candidate's box centre; distance below is measured feet to feet.
                    if (!SafeBlink.sight(ctx.level, p, from.add(0, 1.2, 0), e.getBoundingBox().getCenter())) {
                        continue;
                    }
                    double d = e.position().distanceToSqr(from);
                    if (d < bestDistSq) {
                        bestDistSq = d;
                        best = e;
                    }
                }
                // The chain stops early once no unused, visible foe remains, so it may hold fewer
                // than COUNT targets.
                if (best == null) {
                    break;
                }
                chain.add(best);
                used.add(best);
                from = best.position();
            }
            if (chain.isEmpty()) {
                p.displayClientMessage(Component.translatable("ability.eminence.ambush.no_target"), true);
                return;
            }
            // Invulnerable across the whole chain.
            ShadowService.grantIframes(p, chain.size() * 2 + 10);
            float dmg = ctx.stat(Stat.DAMAGE);
            // A one-element array lets each callback update where the previous blink ended; it
            // starts at the caster. When a strike is skipped, the value is not updated, so the
            // next streak starts from the last successful landing.
            Vec3[] last = {p.position()};
            for (int i = 0; i < chain.size(); i++) {
                LivingEntity t = chain.get(i);
                final int index = i;
                // Delays run 1, 3, 5 and so on, so the strikes fire in chain order.
                Scheduler.after(ctx.level, 1 + i * 2, () -> {
                    // A target that died before its turn, or a dead caster, skips only this
                    // strike; later links still run.
                    if (!p.isAlive() || !t.isAlive()) {
                        return;
                    }
                    Vec3 dir = t.position().subtract(last[0]).multiply(1, 0, 1);
                    // The direction is flattened to horizontal. Near zero it falls back to the
                    // caster's facing, so normalize never sees a zero vector.
                    if (dir.lengthSqr() < 1.0e-3) {
                        dir = Vec3.directionFromRotation(0, p.getYRot());
                    }
                    dir = dir.normalize();
                    // Aims 1.6 blocks past the target along the approach, so the caster lands
                    // behind it. A null result means no spot was found, and the strike is skipped.
                    Vec3 to = SafeBlink.spotNear(ctx.level, p, t, t.position().add(dir.scale(1.6)));
                    if (to == null) {
                        return;
                    }
                    // Horizontal direction as a yaw in degrees: (0,0,1) gives 0 and (1,0,0) gives
                    // -90.
                    float yaw = (float) (Math.atan2(-dir.x, dir.z) * 180.0 / Math.PI);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, last[0].add(0, 1.0, 0),
                            yaw, 0, 0, (float) last[0].distanceTo(to), 8, VIOLET);
                    p.teleportTo(to.x, to.y, to.z);
                    p.resetFallDistance();
                    // The landing is beyond the target, so turning 180 degrees faces the caster
                    // back toward it.
                    p.setYRot(yaw + 180);
                    ctx.hit(t, dmg);
                    Vec3 c = t.getBoundingBox().getCenter();
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, c, yaw + 180, 0,
                            (index % 2 == 0 ? 40 : -40), 1.6f, 8, VIOLET);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, c, yaw + 180, 0,
                            (index % 2 == 0 ? -50 : 50), 1.4f, 8, PALE);
                    ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), c.x, c.y, c.z, 12, 0.3, 0.4, 0.3, 0.3);
                    ctx.level.playSound(null, to.x, to.y, to.z, ModSounds.SLASH.get(), SoundSource.PLAYERS,
                            1.0f, 1.2f + index * 0.05f);
                    BlockBreaker.sphere(p, ctx.level, c, 1.4f, BlockBreaker.power(ctx));
                    last[0] = to;
                });
            }
            // Played once at cast time from the starting position, before any scheduled strike.
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.STEP.get(),
                    SoundSource.PLAYERS, 1.2f, 1.5f);
        }
    }

    /** SHADOW DOUBLES — summons a ring of shadow clones around the caster. */
    static final class ShadowDoubles extends Ability {

        ShadowDoubles() {
            super("reborn_doubles", 10, false);
            anim("raise_hand", "point");
            scale(Stat.COUNT, Scaling.of(2, 5));
            scale(Stat.DAMAGE, Scaling.of(10, 34, 1.1f));
            scale(Stat.HEALTH, Scaling.of(60, 200));
            scale(Stat.DURATION, Scaling.of(300, 600));
            scale(Stat.MANA_COST, Scaling.of(60, 40));
            scale(Stat.COOLDOWN, Scaling.of(900, 500));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            int n = ctx.stats.floor(Stat.COUNT);
            for (int i = 0; i < n; i++) {
                // The ring starts at the caster's yaw, converted to radians, and spaces clones
                // evenly; with n = 3 they sit 120 degrees apart, 2.2 blocks out.
                double a = p.getYRot() * Math.PI / 180.0 + Math.PI * 2 * i / n;
                Vec3 at = p.position().add(Math.cos(a) * 2.2, 0, Math.sin(a) * 2.2);
                ShadowSoldier s = ShadowSoldier.summon(p, at, ctx.stat(Stat.DAMAGE), ctx.stat(Stat.HEALTH),
                        Math.round(ctx.stat(Stat.DURATION)));
                // summon may return null. The particles and pillar below still play at that point
                // either way.
                if (s != null) {
                    s.makeClone();
                }
                ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), at.x, at.y + 1, at.z, 30, 0.3, 0.8, 0.3, 0.05);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 0.6f, 14, VIOLET);
            }
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.6f, 0.7f);
        }
    }

    /** WORLD STOP — starts a time stop around the caster for the scaled duration. */
    static final class WorldStop extends Ability {

        WorldStop() {
            super("reborn_world_stop", 20, false);
            anim("raise_hand", "point");
            scale(Stat.DURATION, Scaling.of(80, 200));
            scale(Stat.MANA_COST, Scaling.of(160, 120));
            scale(Stat.COOLDOWN, Scaling.of(2400, 1400));
        }

        @Override
        public int channelTicks(AbilityStats stats) {
            // Fixed channel length, independent of the stats passed in.
            return 12;
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // The duration stat is rounded to an int before starting the stop.
            TimeStop.start(p, Math.round(ctx.stat(Stat.DURATION)));
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.3, 0),
                    0, 0, 0, 40f, 30, PALE);
            ctx.level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    p.getX(), p.getY(1.0), p.getZ(), 120, 3.0, 2.0, 3.0, 0.2);
        }
    }

    /**
     * ATOMIC RECURSION — an ultimate: a long channel, then a core atomic blast
     * followed by a delayed ring of smaller echo blasts around it.
     */
    static final class AtomicRecursion extends Ability {

        AtomicRecursion() {
            super("reborn_recursion", 40, true);
            anim("atomic", "atomic_release");
            scale(Stat.RADIUS, Scaling.of(16, 28));
            scale(Stat.DAMAGE, Scaling.of(900, 2200, 1.1f));
            scale(Stat.COUNT, Scaling.of(4, 8));       // number of echo blasts
            scale(Stat.CHANNEL, Scaling.of(60, 40));
            scale(Stat.MANA_COST, Scaling.of(320, 240));
            scale(Stat.COOLDOWN, Scaling.of(4000, 2400));
        }

        @Override
        public int channelTicks(AbilityStats stats) {
            // Never shorter than 10, even if the scaled channel stat falls below it.
            return Math.max(10, stats.getInt(Stat.CHANNEL));
        }

        /** Reuses the base atomic ability's channel effects. */
        @Override
        public void onChannelTick(CastContext ctx, int tick, int total) {
            ShadowKit.ATOMIC_ABILITY.onChannelTick(ctx, tick, total);
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            float r = ctx.stat(Stat.RADIUS);
            float dmg = ctx.stat(Stat.DAMAGE);
            // Centre is one block above the caster's feet. The echoes reuse this captured point,
            // so they stay where the cast began even if the caster moves.
            Vec3 c = p.position().add(0, 1.0, 0);
            // Core burst first, then the echo ring just behind.
            AtomicBlastEntity.detonate(p, c, r, dmg, true, id);
            ctx.level.playSound(null, c.x, c.y, c.z, ModSounds.ATOMIC_BLAST.get(), SoundSource.PLAYERS, 8.0f, 0.9f);
            int n = ctx.stats.floor(Stat.COUNT);
            for (int i = 0; i < n; i++) {
                final int index = i;
                // Echoes start 14 after the core and follow every 7: 14, 21, 28 and so on.
                Scheduler.after(ctx.level, 14 + i * 7, () -> {
                    if (!p.isAlive()) {
                        return;
                    }
                    double a = Math.PI * 2 * index / n;
                    // Echoes sit on a circle 1.3 times the radius. For r = 16 that is 20.8 blocks
                    // out; each has radius 12 and half the core damage.
                    Vec3 at = c.add(Math.cos(a) * r * 1.3, 0, Math.sin(a) * r * 1.3);
                    AtomicBlastEntity.detonate(p, at, r * 0.75f, dmg * 0.5f, true, id);
                    ctx.level.playSound(null, at.x, at.y, at.z, ModSounds.ATOMIC_BLAST.get(), SoundSource.PLAYERS,
                            6.0f, 1.1f);
                });
            }
            // The last echo fires at 7n+7, which the grant of 30+7n always exceeds; for example, n
            // = 4 gives a last echo at 35 and a grant of 58.
            ShadowService.grantIframes(p, 30 + n * 7);
        }
    }
}
