/*
 * Builds the V1 character and its five abilities, plus the line-trace helpers they share. create
 * bundles fresh Revolver, Coin, Shotgun, Whiplash and Railcannon instances with a skill tree and
 * passive-stat scalings into one ShadowCharacter. Revolver, Shotgun and Whiplash call trace to
 * find where a straight line stops and which living entities it crosses. They then deal damage or
 * apply pushes, and draw the line with tracer starting at muzzle. Revolver first gives live coins
 * and Cores the chance to take the shot. Railcannon tests its targets with distToSegment directly,
 * so walls never block its damage.
 */
package com.qualador.eminence.character.v1;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The V1 kit: Revolver / Coin / Shotgun / Whiplash / Railcannon, with the
 * Marksman / Overheat / Malicious capstones. Shared trace geometry lives here.
 */
public final class V1Kit {
    /**
     * The same id names the character, seeds the skill tree, and is compared against the player's
     * stored active character in active.
     */
    public static final String ID = "v1";
    public static final int COLOR = 0xFF4A8CE8;
    public static final int LOOK = 0x100000;

    /**
     * These keys go into the tree template and are tested with ctx.has: KEY_B makes shotgun
     * pellets ignite their targets, and KEY_SIG adds the Railcannon Core burst.
     */
    public static final String KEY_A = "v1_marksman";
    public static final String KEY_B = "v1_overheat";
    public static final String KEY_SIG = "v1_malicious";

    /**
     * YELLOW draws ordinary revolver, coin and shotgun tracers, while BLUE marks the charged
     * revolver shot and the Railcannon beam; V1Passives also uses BLUE for dash particles.
     */
    public static final DustParticleOptions YELLOW = new DustParticleOptions(new Vector3f(1f, 0.85f, 0.25f), 0.9f);
    public static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.35f, 0.75f, 1f), 1.2f);

    private V1Kit() {
    }

    /**
     * Each call builds new ability instances. The tree template receives the five ability ids in
     * slot order, followed by the three capstone keys.
     */
    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR,
                List.of(new Revolver(), new Coin(), new Shotgun(), new Whiplash(), new Railcannon()),
                TreeTemplate.build(ID, Revolver.ID, Coin.ID, Shotgun.ID, Whiplash.ID, Railcannon.ID,
                        KEY_A, KEY_B, KEY_SIG),
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(70f, 450f, 1.10f),
                        PassiveStat.MANA_REGEN, Scaling.of(4f, 14f),
                        PassiveStat.MAX_HEALTH, Scaling.of(4f, 20f),
                        PassiveStat.MOVE_SPEED, Scaling.of(0.08f, 0.30f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(1f, 7f),
                        PassiveStat.ARMOR, Scaling.of(2f, 8f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, 0.10f)));
    }

    /**
     * Compares with ID as the receiver, so a player with no active character (null) simply yields
     * false.
     */
    public static boolean active(ServerPlayer sp) {
        return ID.equals(ShadowService.data(sp).active());
    }

    /* ---- shared trace geometry ---- */

    /** A swept line: returns the hit segment endpoint and the entities caught by it. */
    public record Shot(Vec3 from, Vec3 to, List<LivingEntity> hit) {
    }

    /**
     * Sweep a thin line out to {@code range}. Stops at the first block;
     * collects entities whose bb the segment passes near, nearest first.
     * {@code pierce} keeps all of them, otherwise only the nearest counts.
     */
    public static Shot trace(CastContext ctx, Vec3 from, Vec3 dir, double range, boolean pierce, double width) {
        ServerPlayer p = ctx.player;
        Vec3 end = from.add(dir.scale(range));
        // Only collider shapes count and fluids are ignored, so shots pass through water and stop
        // at the first solid block.
        BlockHitResult wall = ctx.level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 stop = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
        List<LivingEntity> on = new ArrayList<>();
        // The inflated box is a broad pass; the distance test does the real selection. For
        // example, with width 0.35 and an entity 0.6 wide, the entity counts when its box centre
        // lies within 0.35 + 0.3 = 0.65 of the segment.
        for (LivingEntity e : ctx.targetsIn(new AABB(from, stop).inflate(width + 1.0))) {
            if (distToSegment(e.getBoundingBox().getCenter(), from, stop) <= width + e.getBbWidth() * 0.5) on.add(e);
        }
        // Squared distance from the origin gives the same ordering as true distance without a
        // square root.
        on.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        // Without pierce, only the nearest entity is kept and the line is cut at its centre. With
        // nothing hit, stop stays at the wall or the range end.
        if (!pierce && !on.isEmpty()) {
            LivingEntity first = on.get(0);
            on = List.of(first);
            stop = first.getBoundingBox().getCenter();
        }
        return new Shot(from, stop, on);
    }

    /** Distance from {@code p} to the segment a→b (clamped). */
    static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double k = ab.lengthSqr() < 1.0e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /** Particle tracer along a line, every {@code step} blocks. */
    public static void tracer(ServerLevel l, Vec3 a, Vec3 b, DustParticleOptions dust, double step) {
        double len = a.distanceTo(b);
        for (double d = 0; d < len; d += step) {
            Vec3 m = a.add(b.subtract(a).scale(d / len));
            l.sendParticles(dust, m.x, m.y, m.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * A point 0.6 ahead of the eyes and 0.25 below them. It is used only as the visual start of
     * tracers and streaks, while hit traces start at the eye.
     */
    public static Vec3 muzzle(ServerPlayer p) {
        return p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.25, 0);
    }

    /* ============================== REVOLVER ============================== */

    public static final class Revolver extends Ability {
        public static final String ID = "v1_revolver";

        public Revolver() {
            super(ID, 1, false);
            anim("needle_aim", "needle_flick");
            scale(Stat.DAMAGE, Scaling.of(6f, 26f, 1.1f));
            scale(Stat.RANGE, Scaling.of(48f, 64f));
            scale(Stat.MANA_COST, Scaling.of(3f, 3f));
            scale(Stat.COOLDOWN, Scaling.of(8f, 6f));
        }

        @Override
        public int chargeMin(AbilityStats s) {
            return 1;
        }

        @Override
        public int chargeMax(AbilityStats s) {
            return 22;
        }

        @Override
        public float chargeBonus() {
            return 1.6f;
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Charge of at least 0.95 switches on everything piercing: a wider 0.6 trace that
            // keeps all targets, a blue tight tracer, block carving, and 1.4× damage into a coin.
            boolean piercer = ctx.charge >= 0.95f;
            Vec3 from = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            float dmg = ctx.stat(Stat.DAMAGE);
            // A live, in-line coin: ricochet the shot off it.
            Coins.Coin coin = Coins.inLine(p, from, dir, ctx.stat(Stat.RANGE));
            if (coin != null) {
                tracer(ctx.level, muzzle(p), coin.pos, YELLOW, 0.5);
                Coins.ricochet(ctx, coin, dmg * (piercer ? 1.4f : 1f), 0);
                ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 2.0f);
                return;
            }
            // A Core in line takes the shot before anything else.
            if (Cores.shoot(ctx, from, dir, ctx.stat(Stat.RANGE))) {
                ctx.level.playSound(null, p.blockPosition(),
                        net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.6f);
                return;
            }
            Shot s = trace(ctx, from, dir, ctx.stat(Stat.RANGE), piercer, piercer ? 0.6 : 0.35);
            for (LivingEntity e : s.hit) {
                ctx.hit(e, dmg);
                ctx.level.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY(0.6), e.getZ(), 8, 0.2, 0.3, 0.2, 0.3);
            }
            // Piercing shots use a 0.3 step against 0.6, which gives roughly twice the particle
            // density along the same line.
            tracer(ctx.level, muzzle(p), s.to, piercer ? BLUE : YELLOW, piercer ? 0.3 : 0.6);
            if (piercer) {
                // Blue streak from muzzle to impact, carving blocks along the way.
                ShadowFxEntity.spawn(ctx.level,
                        ShadowFxEntity.Kind.STREAK, muzzle(p),
                        p.getYRot(), p.getXRot(), 0, (float) s.from.distanceTo(s.to), 8, 0xFF7AC8FF);
                // Carving starts two blocks along the look ray from the eye, so blocks right at
                // the caster are left alone.
                BlockBreaker.line(p, ctx.level,
                        s.from.add(dir.scale(2.0)), s.to, 0.8f, 6f);
            }
            ctx.level.playSound(null, p.blockPosition(),
                    piercer ? net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value()
                            : net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT,
                    net.minecraft.sounds.SoundSource.PLAYERS, piercer ? 0.6f : 1.2f, piercer ? 1.8f : 1.6f);
        }
    }

    /* ==================================================================
     * 1) COIN — toss one; Coins tracks it from there.
     * ================================================================== */

    public static final class Coin extends Ability {
        public static final String ID = "v1_coin";

        public Coin() {
            super(ID, 4, false);
            anim("coins_ready", "coins_fling");
            scale(Stat.COUNT, Scaling.of(4f, 4f));
            scale(Stat.MANA_COST, Scaling.of(4f, 4f));
            scale(Stat.COOLDOWN, Scaling.of(10f, 6f));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // The throw is 0.55 along the look plus 0.55 straight up, plus half the player's own
            // motion. A standing player looking level throws at about (0.55, 0.55, 0) along their
            // facing.
            Vec3 v = p.getLookAngle().scale(0.55).add(0, 0.55, 0).add(p.getDeltaMovement().scale(0.5));
            // Spawned 0.6 in front of the eyes so it starts clear of the player.
            Coins.toss(p, p.getEyePosition().add(p.getLookAngle().scale(0.6)), v);
            ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.CHAIN_PLACE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 2.0f);
        }
    }

    /* ==================================================================
     * 2) SHOTGUN — a fan of pellets; close targets take more and get shoved.
     * Overheat sets the targets hit on fire.
     * ================================================================== */

    public static final class Shotgun extends Ability {
        public static final String ID = "v1_shotgun";

        public Shotgun() {
            super(ID, 8, false);
            anim("needle_aim", "palm_push");
            scale(Stat.DAMAGE, Scaling.of(2.2f, 6f, 1.1f)); // per pellet
            scale(Stat.COUNT, Scaling.of(10f, 14f)); // pellets
            scale(Stat.RADIUS, Scaling.of(3.5f, 5f));
            scale(Stat.MANA_COST, Scaling.of(8f, 8f));
            scale(Stat.COOLDOWN, Scaling.of(22f, 16f));
        }

        @Override
        public int chargeMin(AbilityStats s) {
            return 1;
        }

        @Override
        public int chargeMax(AbilityStats s) {
            return 26;
        }

        @Override
        public float chargeBonus() {
            return 0.5f;
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // A full charge spends the cast on Cores.eject only; no pellets fly and no damage is
            // dealt here.
            if (ctx.charge >= 0.95f) {
                // Full charge ejects the live Cores instead of firing pellets.
                Cores.eject(ctx);
                ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LAUNCH,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
                return;
            }
            Vec3 from = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            RandomSource rnd = p.getRandom();
            // Floors the scaled count, so a fractional stat like 12.7 gives 12 pellets.
            int n = ctx.stats.floor(Stat.COUNT);
            float dmg = ctx.stat(Stat.DAMAGE);
            Map<LivingEntity, Integer> pellets = new HashMap<>();
            for (int i = 0; i < n; i++) {
                // Each pellet jitters the unit look by up to ±0.14 on x and z and ±0.10 on y, then
                // renormalizes. The spread is therefore wider than it is tall.
                Vec3 d = look.add((rnd.nextDouble() - 0.5) * 0.28, (rnd.nextDouble() - 0.5) * 0.20,
                        (rnd.nextDouble() - 0.5) * 0.28).normalize();
                // Fixed 18-block reach with a non-piercing trace, so each pellet lands on at most
                // the nearest entity.
                Shot s = trace(ctx, from, d, 18, false, 0.25);
                tracer(ctx.level, muzzle(p), s.to, YELLOW, 1.2);
                // Pellets are counted per target so each entity takes one hit that scales with its
                // pellet count.
                for (LivingEntity e : s.hit) pellets.merge(e, 1, Integer::sum);
            }
            for (var en : pellets.entrySet()) {
                LivingEntity e = en.getKey();
                // Close-range multiplier: 1.4 point-blank, falling to 0.4 with distance.
                float close = (float) Math.max(0.4, 1.4 - e.distanceTo(p) / 10.0);
                ctx.hit(e, dmg * en.getValue() * close);
                if (ctx.has(KEY_B)) e.igniteForSeconds(4);
                // The shove points horizontally from the caster to the target and scales with the
                // same close multiplier. The lift is a fixed 0.20.
                Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                Push.push(e, out.x * 0.5 * close, 0.20, out.z * 0.5 * close);
            }
            ctx.level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle(p).x, muzzle(p).y, muzzle(p).z, 6,
                    0.1, 0.1, 0.1, 0.05);
            ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.7f);
        }
    }

    /* ==================================================================
     * 3) WHIPLASH — a hook line. A light target is reeled to you, a heavy
     * one reels you to it; snagging a block slingshots you to it.
     * ================================================================== */

    public static final class Whiplash extends Ability {
        public static final String ID = "v1_whiplash";

        public Whiplash() {
            super(ID, 14, false);
            anim("throw_ready", "throw");
            scale(Stat.DAMAGE, Scaling.of(2f, 6f));
            scale(Stat.RANGE, Scaling.of(24f, 32f));
            scale(Stat.MANA_COST, Scaling.of(5f, 4f));
            scale(Stat.COOLDOWN, Scaling.of(16f, 10f));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 from = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            // A non-piercing 0.6-wide line, so only the nearest entity can be hooked.
            Shot s = trace(ctx, from, dir, ctx.stat(Stat.RANGE), false, 0.6);
            tracer(ctx.level, muzzle(p), s.to, new DustParticleOptions(new Vector3f(0.6f, 0.6f, 0.65f), 0.7f), 0.4);
            ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.FISHING_BOBBER_THROW,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.7f);
            // An entity hit takes damage first; then either it or the caster is moved.
            if (!s.hit.isEmpty()) {
                LivingEntity e = s.hit.get(0);
                ctx.hit(e, ctx.stat(Stat.DAMAGE));
                // Targets that can't be launched pull the caster in instead.
                boolean heavy = !AirCombo.launchable(e);
                // Both directions point from whoever is pulled toward the anchor, as reel expects.
                Vec3 d = heavy ? e.position().subtract(p.position()) : p.position().subtract(e.position());
                Vec3 v = reel(d);
                if (heavy) {
                    Push.set(p, v);
                    // Clears accumulated fall distance so a caster pulled mid-fall does not take
                    // the earlier drop as damage on landing.
                    p.resetFallDistance();
                } else {
                    Push.set(e, v);
                }
                ctx.level.playSound(null, e.blockPosition(), net.minecraft.sounds.SoundEvents.CHAIN_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
            } else if (s.from.distanceTo(s.to) < ctx.stat(Stat.RANGE) - 0.5) {
                // Snagged a block: slingshot yourself to it.
                Vec3 d = s.to.subtract(p.position());
                // The extra 0.10 upward adds to reel's own lift so the caster clears the ground at
                // the start.
                Push.set(p, reel(d).add(0, 0.10, 0));
                p.resetFallDistance();
            }
        }
    }

    /**
     * The reel arc toward an anchor: mostly flat when level, lifting more the
     * farther and higher the anchor is. {@code d} points from the pulled
     * entity toward the anchor.
     */
    static Vec3 reel(Vec3 d) {
        // Horizontal speed is zero within 1.6 blocks and rises by 0.17 per block beyond that. It
        // reaches the 2.0 cap near 13.4 blocks. For example, d=(10,2,0) gives speed min(2, 8.4 ×
        // 0.17) ≈ 1.43 and lift min(0.75, 0.30 + 0.20 + 0.16) = 0.66.
        Vec3 flat = new Vec3(d.x, 0, d.z);
        double len = flat.length();
        // An anchor straight above or below has no horizontal direction to scale, so a plain
        // upward 0.40 is returned.
        if (len < 0.001) return new Vec3(0, 0.40, 0);
        // Horizontal speed grows with distance, capped at 2.0.
        double speed = Math.min(2.0, Math.max(0, len - 1.6) * 0.17);
        return flat.scale(speed / len)
                .add(0, Math.min(0.75, 0.30 + 0.02 * len + Math.max(0, d.y) * 0.08), 0);
    }

    /* ==================================================================
     * SIGNATURE — RAILCANNON. Channel, then fire a true-damage beam along
     * the look ray that carves blocks. Malicious adds a Core burst where the
     * beam ends.
     * ================================================================== */

    public static final class Railcannon extends Ability {
        public static final String ID = "v1_railcannon";

        public Railcannon() {
            super(ID, 25, true);
            anim("charge_thrust", "thrust");
            scale(Stat.DAMAGE, Scaling.of(120f, 600f, 1.1f));
            scale(Stat.RANGE, Scaling.of(80f, 120f));
            scale(Stat.MANA_COST, Scaling.of(120f, 120f));
            scale(Stat.COOLDOWN, Scaling.of(400f, 260f));
        }

        /**
         * The beam fires after a 20-tick channel.
         */
        @Override
        public int channelTicks(AbilityStats stats) {
            return 20;
        }

        /**
         * Sparks appear at the muzzle every tick. A hum plays on every fifth tick with its pitch
         * rising 0.03 per tick, so tick 15 plays at 1.65.
         */
        @Override
        public void onChannelTick(CastContext ctx, int tick, int total) {
            ServerPlayer p = ctx.player;
            Vec3 m = muzzle(p);
            ctx.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 4, 0.2, 0.2, 0.2, 0.2);
            if (tick % 5 == 0)
                ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f + tick * 0.03f);
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 from = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            float range = ctx.stat(Stat.RANGE);
            // True damage to everything along the beam; walls don't stop it.
            Vec3 end = from.add(dir.scale(range));
            for (LivingEntity e : ctx.targetsIn(new AABB(from, end).inflate(2.0))) {
                if (distToSegment(e.getBoundingBox().getCenter(), from, end) <= 1.4 + e.getBbWidth() * 0.5) {
                    ctx.hitTrue(e, ctx.stat(Stat.DAMAGE));
                    ctx.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY(0.6), e.getZ(), 30, 0.4, 0.6, 0.4, 0.4);
                }
            }
            // Malicious: a Core burst at the first wall on the beam, two ticks later.
            if (ctx.has(KEY_SIG)) {
                // A separate clip finds the first wall, before the carve below opens it. With none,
                // the burst lands at full range.
                BlockHitResult wall = ctx.level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                Vec3 at = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
                // The burst point is fixed now, before the carve below removes the wall. It then
                // fires two ticks later for 40% of beam damage, for example 240 from 600.
                Scheduler.after(ctx.level, 2, () -> Cores.burst(ctx, at, ctx.stat(Stat.DAMAGE) * 0.4f, 6f));
            }
            // Carve blocks along the beam.
            BlockBreaker.line(p, ctx.level,
                    from.add(dir.scale(2.0)), end, 1.6f, 60f);
            // Two streaks: a wide colored one and a narrower white core.
            ShadowFxEntity.spawn(ctx.level,
                    ShadowFxEntity.Kind.STREAK, muzzle(p),
                    p.getYRot(), p.getXRot(), 0, range, 16, 0xFF6AD8FF);
            ShadowFxEntity.spawn(ctx.level,
                    ShadowFxEntity.Kind.STREAK, muzzle(p),
                    p.getYRot(), p.getXRot(), 0, range, 9, 0xFFFFFFFF);
            tracer(ctx.level, muzzle(p), end, BLUE, 0.5);
            // The knockback is horizontal and opposite the look direction, so firing straight down
            // gives almost no push.
            Push.push(p, -dir.x * 0.9, 0.15, -dir.z * 0.9); // recoil knocks the caster back
            ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.6f);
            ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.4f);
            // A screen effect for every player close by.
            for (ServerPlayer pl : ctx.level.players()) {
                if (pl.distanceTo(p) < 24)
                    PacketDistributor.sendToPlayer(pl,
                            new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, 0.6f, 10));
            }
        }
    }

    /**
     * Runs r after t ticks of level l through Scheduler.after.
     */
    static void later(ServerLevel l, int t, Runnable r) {
        Scheduler.after(l, t, r);
    }
}
