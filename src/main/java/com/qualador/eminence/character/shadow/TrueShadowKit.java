/*
 * Builds the True Shadow character and the hooks that read its per-player settings. create()
 * bundles five abilities, a skill tree from template keys and fixed passive scalings into a
 * ShadowCharacter. active(), power() and evade() read ShadowData through ShadowService and only
 * take effect while the player's active character id equals ID. Each ability's fire() works on the
 * server level through CastContext hits, BlockBreaker and ShadowFxEntity visuals. Omnipresence and
 * Seven queue later steps with Scheduler, so those lambdas re-check that the caster is alive
 * before acting.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.combat.TimeStop;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillTree;
import com.qualador.eminence.skill.TreeTemplate;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.SafeBlink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * True Shadow — five-ability kit with a passive evasion and a per-player power multiplier.
 */
public final class TrueShadowKit {
    /**
     * Compared against ShadowData.active() in active(), and also passed as the tree id to
     * TreeTemplate.build.
     */
    public static final String ID = "true_shadow";

    /**
     * ARGB tint passed to every ShadowFxEntity the abilities spawn.
     */
    public static final int COLOR = 0xFFC8A8FF;
    /**
     * Bounds of the power lever in TrueShadowLevers.
     */
    public static final float POWER_MIN = 0.1f;
    public static final float POWER_MAX = 1000f;
    /** Atomic radius lever range. */
    public static final float RADIUS_MIN = 8f;
    /**
     * With RADIUS_MIN, bounds the atomic radius lever; Infinity reads the tuned value from
     * ShadowData.tsRadius().
     */
    public static final float RADIUS_MAX = 128f;
    /**
     * Upper bound of the evasion lever; at 1, the roll in evade() always passes because
     * nextFloat() is below 1.
     */
    public static final float EVASION_MAX = 1f;
    /** Colours of the seven orbiting blades. */
    private static final int[] SEVEN = {0xFFF0D060, 0xFF8AD0FF, 0xFFB080FF, 0xFFFF7050, 0xFF60E0E0, 0xFFF0A030, 0xFFE070C0};
    /** Baseline power multiplier. */
    public static final float BASE = 4f;

    private TrueShadowKit() {}

    public static ShadowCharacter create() {
        List<Ability> kit = List.of(
                new Eclipse(), new Omnipresence(), new Seven(), new Eminence(), new Infinity());
        SkillTree tree = TreeTemplate.build(ID,
                "ts_eclipse", "ts_omnipresence", "ts_seven", "ts_eminence", "ts_atomic",
                "ts_key_a", "ts_key_b", "ts_key_sig");
        // Map.of throws at runtime on a duplicate key, so each PassiveStat may appear only once
        // here.
        Map<PassiveStat, Scaling> passives = Map.of(
                PassiveStat.MAX_MANA, Scaling.of(2000f, 9999f),
                PassiveStat.MANA_REGEN, Scaling.of(100f, 400f),
                PassiveStat.MAX_HEALTH, Scaling.of(60f, 120f),
                PassiveStat.MOVE_SPEED, Scaling.of(0.4f, 0.6f),
                PassiveStat.ATTACK_DAMAGE, Scaling.of(30f, 60f),
                PassiveStat.ARMOR, Scaling.of(30f, 30f),
                PassiveStat.DAMAGE_REDUCTION, Scaling.of(0.6f, 0.6f),
                PassiveStat.LIFESTEAL, Scaling.of(0.2f, 0.2f));
        return new ShadowCharacter(ID, COLOR, kit, tree, passives);
    }

    public static boolean active(ServerPlayer sp) {
        return ID.equals(ShadowService.data(sp).active());
    }

    /** Global power multiplier; 1 when inactive. */
    public static float power(ServerPlayer sp) {
        // With the lever's default tsPower of 1 this gives 4 × 1 = 4; an inactive player gets 1
        // whatever is stored.
        return active(sp) ? TrueShadowKit.BASE * ShadowService.data(sp).tsPower() : 1f;
    }

    /** Passive evasion hook: returns true when the hit is evaded. */
    public static boolean evade(ServerPlayer sp, DamageSource src) {
        // Damage tagged as bypassing invulnerability is never evaded, and neither is any hit while
        // True Shadow is not active.
        if (!active(sp) || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        float chance = ShadowService.data(sp).tsEvasion();
        // nextFloat() is in [0,1), so a chance of 0.95 evades about 95% of eligible hits and a
        // chance of 0 never does.
        if (sp.getRandom().nextFloat() >= chance) return false;
        ServerLevel sl = sp.serverLevel();
        // a brief shadow flicker: blend away and sidestep the blow
        sl.sendParticles(ModParticles.SHADOW_MOTE.get(),
                sp.getX(), sp.getY(1.0), sp.getZ(), 14, 0.25, 0.6, 0.25, 0.02);
        // With no source position, the attacker is taken to be one look-vector ahead of the
        // player.
        Vec3 from = src.getSourcePosition() != null ? src.getSourcePosition()
                : sp.position().add(sp.getLookAngle());
        // Flattened to the horizontal plane so the sidestep never moves the player up or down.
        Vec3 away = sp.position().subtract(from).multiply(1, 0, 1);
        // When the attacker is straight above, below or at the player, a fixed axis is used so the
        // sidestep below still has a direction.
        if (away.lengthSqr() < 1.0E-3) away = new Vec3(1, 0, 0);
        // (-z, 0, x) turns the away vector 90°, so the player slips 1.4 blocks to a random side of
        // the blow rather than backwards.
        Vec3 side = new Vec3(-away.z, 0, away.x).normalize().scale(sp.getRandom().nextBoolean() ? 1.4 : -1.4);
        // The move only happens if the shifted bounding box is free; the hit counts as evaded
        // either way.
        if (sl.noCollision(sp, sp.getBoundingBox().move(side))) {
            sp.connection.teleport(sp.getX() + side.x, sp.getY(), sp.getZ() + side.z, sp.getYRot(), sp.getXRot());
        }
        // mirror-move sound, throttled to every third tick
        if (sp.tickCount % 3 == 0) {
            sl.playSound(null, sp.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                    SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        // Reached whether or not the sidestep fit, so the caller cancels the hit on any successful
        // roll.
        return true;
    }

    /** Eclipse — instant line slash along the look direction (3 hits per target), breaking blocks
     *  on the line and blinking the caster to its end. */
    public static final class Eclipse extends Ability {
        public static final String ID = "ts_eclipse";
        public Eclipse() { super(ID, 1, false);
            anim("iaido_stance", "iaido_draw");
            scale(Stat.DAMAGE, Scaling.of(80f, 80f));
            scale(Stat.RANGE, Scaling.of(32f, 32f));
            scale(Stat.MANA_COST, Scaling.of(10f, 10f));
            scale(Stat.COOLDOWN, Scaling.of(10f, 10f)); }
        /**
         * Traces a segment from the eye, damages targets within 2.5 blocks of it, breaks blocks
         * along it, spawns visuals, then blinks the caster near its end.
         */
        @Override public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            double range = ctx.stat(Stat.RANGE);
            // the line stops at the first wall
            Vec3 end = eye.add(look.scale(range));
            // Fluids are ignored; with no wall in range, stop is the full-range end point.
            BlockHitResult wall = ctx.level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            Vec3 stop = wall.getLocation();
            // The inflated box is a coarse filter; distToSegment then keeps only targets within a
            // 2.5-block capsule around the line.
            for (LivingEntity e : ctx.targetsIn(new AABB(eye, stop).inflate(2.5))) {
                Vec3 c = e.getBoundingBox().getCenter();
                if (distToSegment(c, eye, stop) > 2.5) continue;
                // With DAMAGE 80 a target takes three hits of 80, 240 before whatever ctx.hit
                // applies.
                for (int i = 0; i < 3; i++) ctx.hit(e, ctx.stat(Stat.DAMAGE)); // the slash scores 3×
                ctx.level.sendParticles(ParticleTypes.SWEEP_ATTACK, e.getX(), e.getY(0.6), e.getZ(), 2, .3, .3, .3, 0);
            }
            // the slash breaks what stands in the line
            BlockBreaker.line(p, ctx.level,
                    eye.add(look.scale(1.5)), stop, 1.6f, 60f);
            // a streak along the sword line
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0), p.getYRot(), p.getXRot(), 0,
                    (float) stop.distanceTo(eye), 8, COLOR);
            // the slash itself: one quick arc in front of the caster
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(2.0)), p.getYRot(), p.getXRot(), 0, 4f, 8, COLOR);
            // then the blink: step to just short of the line's end, if the spot fits
            Vec3 land = stop.subtract(look.scale(1.2));
            // land sits 1.2 blocks back from the wall; lowering it by 1.6 turns that eye-level
            // point into a feet position, and an unfit spot skips the teleport.
            Vec3 at = SafeBlink.fits(ctx.level, p, land.subtract(0, 1.6, 0))
                    ? land.subtract(0, 1.6, 0) : null;
            if (at != null) p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
            ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.5f, 0.5f);
            CanonSkills.shake(ctx.level, eye, 24, 0.45f, 8);
            ShadowService.grantIframes(p, 8);
        }
    }
    /**
     * Projects p onto segment ab, clamps the fraction t to [0,1] and measures to that point: for
     * p=(5,3,0), a=(0,0,0), b=(10,0,0), t=0.5 and the distance is 3; a near-zero segment uses t=0,
     * the distance to a.
     */
    static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a); double t = ab.lengthSqr() < 1e-6 ? 0 :
                Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** Omnipresence — a multislash barrage: the caster flashes behind the nearest targets in turn,
     *  strikes each, then returns to the starting spot. */
    public static final class Omnipresence extends Ability {
        public static final String ID = "ts_omnipresence";
        public Omnipresence() { super(ID, 1, false);
            anim("spin", "spin");
            scale(Stat.DAMAGE, Scaling.of(120f, 120f));
            scale(Stat.RADIUS, Scaling.of(32f, 32f));
            scale(Stat.COUNT, Scaling.of(12f, 12f));
            scale(Stat.MANA_COST, Scaling.of(20f, 20f));
            scale(Stat.COOLDOWN, Scaling.of(40f, 40f)); }
        /**
         * Picks the nearest targets, queues one strike per target two ticks apart, then queues a
         * return to the captured start position and facing.
         */
        @Override public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 origin = p.position();
            float yaw = p.getYRot();
            float pitch = p.getXRot();
            // gather every foe within RADIUS, nearest first (COUNT caps how many)
            List<LivingEntity> targets = new ArrayList<>(
                    ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS)));
            targets.sort(Comparator.comparingDouble(p::distanceToSqr));
            // COUNT 12 with 20 targets gives 12; with no targets n is 0, so no strikes run but the
            // return is still queued.
            int n = Math.min(targets.size(), Math.max(1, Math.round(ctx.stat(Stat.COUNT))));
            // For n=12 this is 34 ticks, outlasting the last strike at tick 23 and the return at
            // tick 27.
            ShadowService.grantIframes(p, n * 2 + 10); // invulnerable through the whole barrage
            for (int i = 0; i < n; i++) {
                LivingEntity t = targets.get(i);
                final int delay = 1 + i * 2; // one strike every two ticks
                Scheduler.after(ctx.level, delay, () -> {
                    if (!p.isAlive() || !t.isAlive()) return;
                    // flash in behind the target
                    Vec3 facing = Vec3.directionFromRotation(0f, t.getYRot());
                    Vec3 spot = SafeBlink.spotNear(ctx.level, p, t,
                            t.position().subtract(facing.scale(1.6)));
                    if (spot != null) {
                        Vec3 d = spot.subtract(p.position());
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH, p.position().add(0, 0.9, 0),
                                (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0f, 0, (float) d.length(), 8, COLOR);
                        Vec3 look = t.getBoundingBox().getCenter().subtract(spot.add(0, p.getEyeHeight(), 0));
                        p.connection.teleport(spot.x, spot.y, spot.z,
                                (float) Math.toDegrees(Math.atan2(-look.x, look.z)), 0);
                    }
                    // The strike lands even if no blink spot was found.
                    ctx.hit(t, ctx.stat(Stat.DAMAGE));
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, t.getBoundingBox().getCenter(),
                            p.getYRot(), 0, 45f, 2.2f, 7, COLOR);
                    BlockBreaker.sphere(p, ctx.level,
                            t.getBoundingBox().getCenter(), 1.4f, 60f);
                    ctx.level.playSound(null, t.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 0.8f, 1.4f);
                });
            }
            // the finale: back to where the barrage started
            Scheduler.after(ctx.level, 3 + n * 2, () -> {
                if (p.isAlive()) p.connection.teleport(origin.x, origin.y, origin.z, yaw, pitch);
            });
        }
    }

    /** Seven — seven coloured blades orbit the caster for DURATION ticks, striking everything
     *  near each blade. */
    public static final class Seven extends Ability {
        public static final String ID = "ts_seven";
        public Seven() { super(ID, 1, false);
            anim("raise_both", "atomic_release");
            scale(Stat.DAMAGE, Scaling.of(40f, 40f));
            scale(Stat.RADIUS, Scaling.of(18f, 18f));
            scale(Stat.DURATION, Scaling.of(80f, 80f));
            scale(Stat.MANA_COST, Scaling.of(40f, 40f));
            scale(Stat.COOLDOWN, Scaling.of(100f, 100f)); }
        @Override public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // With DURATION 80, pulses run at ticks 0, 4, …, 76: twenty pulses.
            int dur = Math.round(ctx.stat(Stat.DURATION));
            float r = ctx.stat(Stat.RADIUS);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL,
                    SoundSource.PLAYERS, 1.6f, 0.6f);
            for (int t = 0; t < dur; t += 4) {
                final int tt = t;
                Scheduler.after(ctx.level, t, () -> {
                    if (!p.isAlive()) return;
                    for (int i = 0; i < 7; i++) {
                        // the seven circle you, the ring rotating over time
                        double a = i * Math.PI * 2 / 7 + tt * 0.12;
                        // Integer division makes (tt/4 + i) % 5 a phase of 0 to 4 that steps each
                        // pulse and differs per blade; with r=18 the radius runs from 6.3 at phase
                        // 0 to 18 at phase 4.
                        double rr = r * (0.35 + 0.65 * ((tt / 4 + i) % 5) / 4.0); // 5-phase orbit radius
                        Vec3 at = p.position().add(Math.cos(a) * rr, 1.1, Math.sin(a) * rr);
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, at,
                                (float) Math.toDegrees(a) + 90, 0, (i % 2 == 0 ? 20f : -20f), 5f, 9, SEVEN[i]);
                        ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), SEVEN[i]),
                                at.x, at.y, at.z, 3, 0.4, 0.4, 0.4, 0.05);
                        // Each blade hits separately, so a target within 2.6 blocks of two blades
                        // is hit twice in one pulse.
                        for (LivingEntity e : ctx.targetsInSphere(at, 2.6)) ctx.hit(e, ctx.stat(Stat.DAMAGE));
                        BlockBreaker.sphere(p, ctx.level, at, 1.5f, 60f); // the orbit shreds
                    }
                    // tt is always a multiple of 4, so this holds on every third pulse.
                    if (tt % 12 == 0) // a slash rings out every few beats of the spin
                        ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1f, 1.2f);
                });
            }
        }
    }

    /** Eminence — toggles a time-stop sphere around the caster. */
    public static final class Eminence extends Ability {
        public static final String ID = "ts_eminence";
        public Eminence() { super(ID, 1, false);
            anim("raise_hand", "point");
            scale(Stat.RADIUS, Scaling.of(32f, 32f));
            scale(Stat.MANA_COST, Scaling.of(0f, 0f));
            scale(Stat.COOLDOWN, Scaling.of(10f, 10f)); }
        @Override public void fire(CastContext ctx) {
            // toggle returns the new state, which picks the translation key for the action-bar
            // message.
            boolean on = TimeStop.toggle(ctx.player, ctx.stat(Stat.RADIUS));
            ctx.player.displayClientMessage(Component.translatable(
                    on ? "ts.eminence.time_off" : "ts.eminence.time_on")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** Infinity — a channelled, rooted atomic detonation at the tuned radius. */
    public static final class Infinity extends Ability {
        public static final String ID = "ts_atomic";
        public Infinity() { super(ID, 1, true);
            anim("raise_both", "atomic_release"); // both hands to the sky, then the detonation
            scale(Stat.DAMAGE, Scaling.of(2000f, 2000f));
            scale(Stat.MANA_COST, Scaling.of(100f, 100f));
            scale(Stat.COOLDOWN, Scaling.of(200f, 200f)); }
        /**
         * Fixed at 24 ticks regardless of stats.
         */
        @Override public int channelTicks(AbilityStats stats) { return 24; }
        @Override public boolean roots() { return true; } // the caster holds still while channelling
        @Override public void onChannelStart(CastContext ctx, int total) {
            ctx.level.playSound(null, ctx.player.blockPosition(), ModSounds.CHARGE_START.get(),
                    SoundSource.PLAYERS, 2f, 0.5f);
        }
        @Override public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            ShadowData d = ShadowService.data(p);
            // Only DAMAGE is scaled here; the radius comes from ShadowData rather than a Stat.
            float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
            AtomicBlastEntity.detonate(p, p.position().add(0, 1, 0), d.tsRadius(), dmg, true, ID);
            // 40 ticks of invulnerability after the blast.
            ShadowService.grantIframes(p, 40); // invulnerable for 2s after the blast
        }
    }
}
