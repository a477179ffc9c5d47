/*
 * Server-side melee abilities for fists, swords and heavy weapons, each an Ability subclass that
 * registers scaled stats in its constructor and acts in fire(CastContext). Every damaging move
 * first passes its base damage through riposte. It then picks targets with the yaw-only cone
 * helper, a sphere query or a line test, and applies a push and impact effects to each target
 * ctx.hit accepts. Delayed hits are queued with Scheduler.after; each queued task first checks
 * that the player is still alive, while damage and most stats are fixed at press time. Combo moves
 * cycle their steps through CombatState.nextCombo, and Guard records guardSince and guardArmed on
 * CombatState.
 */
package com.qualador.eminence.combat;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Melee combat moves and their shared helpers. Per-player state (combo
 * counters, guard, riposte) lives on {@link CombatState}.
 */
final class Moves {

    /**
     * The private constructor leaves Moves as a holder of static helpers and nested ability
     * classes; nothing creates an instance.
     */
    private Moves() {
    }

    /** Cone strike relative to the caster's yaw (heading), not the camera pitch. */
    static List<LivingEntity> cone(CastContext ctx, double reach, double degrees) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        // Pitch 0 makes look a horizontal unit vector built from yaw alone, so looking up or down
        // never narrows or lifts the cone.
        Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
        // degrees is the half-angle either side of the heading: 40 gives a cosLimit of about
        // 0.766, so a target 45 degrees off (dot about 0.707) is skipped and one 30 degrees off
        // (dot about 0.866) is kept.
        double cosLimit = Math.cos(Math.toRadians(degrees));
        List<LivingEntity> out = new ArrayList<>();
        // Vertical reach comes only from the 1.5 block inflation of this box; the later tests
        // compare horizontal distance and angle only.
        var box = p.getBoundingBox().inflate(reach, 1.5, reach);
        for (LivingEntity e : ctx.targetsIn(box)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // Height is dropped, so distance and angle are measured in the ground plane from the
            // eyes to the target's centre.
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double dist = flat.length();
            // Half the target's width is added so a wide mob whose edge is in reach still counts:
            // with reach 3, a target 1.4 wide is hit up to 3.7 blocks away.
            if (dist > reach + e.getBbWidth() * 0.5) {
                continue;
            }
            // Targets within 0.9 blocks skip the angle test, so a mob pressed against the player
            // or behind them is still struck, and a near-zero vector never reaches normalize.
            if (dist > 0.9 && flat.normalize().dot(look) < cosLimit) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Riposte window: a pending riposte multiplies the hit by 2.5. */
    static float riposte(CastContext ctx, float damage) {
        // takeRiposte is given the current game time, and a true result adds a crit burst and
        // sound. Each move calls this once before its hits, so one riposte boosts every target and
        // every delayed hit of that cast: 8 damage becomes 20.
        if (CombatState.of(ctx.player).takeRiposte(ctx.level.getGameTime())) {
            ServerPlayer p = ctx.player;
            ctx.level.sendParticles(ParticleTypes.ENCHANTED_HIT, p.getX(), p.getY(1.0), p.getZ(),
                    20, 0.5, 0.5, 0.5, 0.3);
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 1.2f, 0.7f);
            return damage * 2.5f;
        }
        return damage;
    }

    /** Impact on a struck target: a ring plus crit and shadow spark particles. */
    static void impact(CastContext ctx, LivingEntity e, float size, boolean burst) {
        // The effects centre on the target's bounding box, so they sit mid-body rather than at the
        // feet.
        Vec3 c = e.getBoundingBox().getCenter();
        // burst picks the heavier version: 9 instead of 6 for the ring argument that follows size,
        // 14 instead of 6 crit particles and 10 instead of 4 shadow sparks.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c, ctx.player.getYRot(), 90, 0,
                size, burst ? 9 : 6, ctx.character.color);
        ctx.level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z,
                burst ? 14 : 6, 0.25, 0.3, 0.25, 0.35);
        ctx.level.sendParticles(com.qualador.eminence.registry.ModParticles.SHADOW_SPARK.get(), c.x, c.y, c.z,
                burst ? 10 : 4, 0.2, 0.25, 0.2, 0.2);
    }

    static void push(LivingEntity e, Vec3 dir, double velocity, double up) {
        // Only dir.x and dir.z are scaled by velocity and dir.y is ignored, so the lift always
        // comes from up alone.
        Push.push(e, dir.x * velocity, up, dir.z * velocity);
        // hurtMarked makes the server send the changed velocity of this entity to clients.
        e.hurtMarked = true;
    }

    static void sound(CastContext ctx, net.minecraft.sounds.SoundEvent s, float v, float pitch) {
        ServerPlayer p = ctx.player;
        // Passing a null player sends the sound to every nearby player, the caster included.
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), s, SoundSource.PLAYERS, v, pitch);
    }

    static Vec3 fwd(ServerPlayer p) {
        // This is the same yaw-only unit vector cone uses, with y always 0; the moves use it for
        // pushes, lunges and effect placement.
        return Vec3.directionFromRotation(0, p.getYRot());
    }

    /** Slash arc in front of the player, rolled per swing. */
    static void trail(CastContext ctx, float roll, float length, int life) {
        ServerPlayer p = ctx.player;
        // The arc starts 1.5 blocks ahead of the eyes along the heading and slightly below eye
        // level.
        Vec3 from = p.getEyePosition().add(fwd(p).scale(1.5)).add(0, -0.15, 0);
        // Near-horizontal rolls get tilted in pitch; steeper rolls get turned in yaw instead.
        float lay = Math.abs(net.minecraft.util.Mth.wrapDegrees(roll)) < 45
                || Math.abs(net.minecraft.util.Mth.wrapDegrees(roll)) > 135 ? 24 : 0;
        // Exactly one of lay and extra is 24: a roll of -12 or 160 tilts the arc 24 degrees in
        // pitch, while a roll of 90 leaves pitch alone and turns it 24 degrees in yaw.
        float extra = lay == 0 ? 24 : 0;
        // The look pitch is clamped to plus or minus 30 before lay is added, so the final pitch
        // stays between -30 and 54.
        float pitch = net.minecraft.util.Mth.clamp(p.getXRot(), -30, 30) + lay;
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, from, p.getYRot() + extra, pitch,
                roll, length, life, ctx.character.color);
    }

    /**
     * Three-step punch string: left jab, right jab, then a hook that is stronger, wider and pushes
     * harder.
     */
    static final class Jab extends Ability {
        Jab() {
            super("combat_jab", 1, false);
            anim("guard_fists", "jab_r");
            scale(Stat.DAMAGE, Scaling.of(1.6f, 6.5f, 1.1f));
            scale(Stat.RANGE, Scaling.of(2.8f, 3.3f));
            scale(Stat.COOLDOWN, Scaling.of(7, 6));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // nextCombo with a step count of 3 gives the step for this press from the game time;
            // the code treats 0 and 1 as jabs and 2 as the hook.
            int n = CombatState.of(p).nextCombo(ctx.level.getGameTime(), 3);
            boolean hook = n == 2;
            ShadowService.playAnim(p, n == 0 ? "jab_l" : n == 1 ? "jab_r" : "hook");
            // The hook multiplier is applied before riposte, so a hook on a pending riposte deals
            // 1.6 times 2.5, which is 4 times the base damage.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) * (hook ? 1.6f : 1f));
            // The hook reaches 0.3 further and spans 70 degrees either side instead of 40.
            for (LivingEntity e : cone(ctx, ctx.stat(Stat.RANGE) + (hook ? 0.3 : 0), hook ? 70 : 40)) {
                if (ctx.hit(e, dmg)) {
                    // The push and the impact happen only for targets that ctx.hit accepts.
                    push(e, fwd(p), hook ? 0.7 : 0.2, hook ? 0.25 : 0.05);
                    impact(ctx, e, hook ? 1.1f : 0.7f, hook);
                }
            }
            sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_PUNCH.get(), 1f,
                    hook ? 0.85f : 1f + n * 0.05f);
            sound(ctx, com.qualador.eminence.registry.ModSounds.STEP.get(), 0.3f, 1.8f);
        }
    }

    /**
     * Charged lunge punch whose reach, knockback, ring size and dust all scale with ctx.charge.
     */
    static final class KnockbackPunch extends Ability {
        KnockbackPunch() {
            super("combat_knockback_punch", 1, false);
            anim("heavy_punch_charge", "heavy_punch");
            scale(Stat.DAMAGE, Scaling.of(4f, 16f, 1.1f));
            scale(Stat.RANGE, Scaling.of(3.0f, 4.5f));
            scale(Stat.MANA_COST, Scaling.of(6, 4));
            scale(Stat.COOLDOWN, Scaling.of(60, 40));
        }

        /**
         * The charge limits of 4 and 24 are fixed and ignore the stats argument.
         */
        @Override public int chargeMin(AbilityStats s) { return 4; }
        @Override public int chargeMax(AbilityStats s) { return 24; }
        @Override public float chargeBonus() { return 1f; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 dir = fwd(p);
            // Charge stretches reach by 40 percent per unit of charge: RANGE 3.0 at charge 0.5
            // gives 3.6.
            float range = ctx.stat(Stat.RANGE) * (1f + 0.4f * ctx.charge);
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE));
            // The player lunges with a forward velocity of 0.5 and keeps their vertical speed.
            p.setDeltaMovement(dir.x * 0.5, p.getDeltaMovement().y, dir.z * 0.5);
            p.hurtMarked = true;
            for (LivingEntity e : cone(ctx, range, 45)) {
                if (ctx.hit(e, dmg)) {
                    // At charge 0.5 the push is 2.4 forward and 0.525 up; uncharged it is 1.2 and
                    // 0.35.
                    push(e, dir, 1.2 + 2.4 * ctx.charge, 0.35 + 0.35 * ctx.charge);
                    impact(ctx, e, 1.6f + ctx.charge, true);
                }
            }
            // Ring and streak at the fist, plus a dust cloud.
            Vec3 hand = p.getEyePosition().add(dir.scale(1.4)).add(0, -0.4, 0);
            // The ring grows with charge, from 1.4 uncharged to 3.0 at charge 1.
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, hand, p.getYRot(), 90, 0,
                    1.4f + ctx.charge * 1.6f, 10, ctx.character.color);
            // The streak's length is the charged reach, and -1 is passed where the other calls
            // pass the character colour.
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, hand, p.getYRot(), 0, 0,
                    range, 6, -1);
            ctx.level.sendParticles(ParticleTypes.CLOUD, hand.x, hand.y, hand.z,
                    10 + (int) (ctx.charge * 14), 0.3, 0.3, 0.3, 0.15);
            // Charged punches break blocks in the cone.
            if (ctx.charge > 0.5f) {
                // Block breaking takes the yaw-only dir and the charged range, with 30 as its
                // angle argument.
                BlockBreaker.cone(ctx, p.getEyePosition(), dir, range, 30);
            }
            sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(), 1.2f, 1f);
            // The slam layer needs charge above 0.6, a higher bar than the 0.5 for breaking
            // blocks, so a charge between the two breaks blocks without this sound.
            if (ctx.charge > 0.6f)
                sound(ctx, com.qualador.eminence.registry.ModSounds.IMPACT_SLAM.get(), 0.7f, 1.3f);
        }
    }

    /**
     * A string of COUNT punches spread over about 17 ticks, ending in one heavy punch.
     */
    static final class Barrage extends Ability {
        Barrage() {
            super("combat_barrage", 1, false);
            anim("guard_fists", "barrage");
            scale(Stat.DAMAGE, Scaling.of(0.6f, 2.4f, 1.1f));
            scale(Stat.COUNT, Scaling.of(10, 16));
            scale(Stat.MANA_COST, Scaling.of(12, 9));
            scale(Stat.COOLDOWN, Scaling.of(120, 90));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // COUNT is floored to a whole punch count; a result of 0 or less queues nothing.
            int n = ctx.stats.floor(Stat.COUNT);
            // Damage, including any riposte, is fixed here before any punch lands.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE));
            var rnd = p.getRandom();
            for (int i = 0; i < n; i++) {
                // k copies i because the lambda needs an effectively final value.
                final int k = i;
                // The delays run from 1 to 1 + round((n - 1) * 17 / n): with n = 10 they are 1, 3,
                // 4, 6, 8, 10, 11, 13, 15, 16, and with n = 16 the last punch lands at 17.
                Scheduler.after(ctx.level, 1 + Math.round(i * 17f / n), () -> {
                    if (!p.isAlive()) return;
                    // The heading is read when each punch lands, so the player can turn during the
                    // barrage.
                    Vec3 dir = fwd(p);
                    // Only the final punch deals triple damage and gives the large 1.3 knock.
                    boolean last = k == n - 1;
                    // Reach and angle are fixed at 3.0 and 45 rather than taken from stats.
                    for (LivingEntity e : cone(ctx, 3.0, 45)) {
                        if (ctx.hit(e, last ? dmg * 3f : dmg)) {
                            push(e, dir, last ? 1.3 : 0.08, last ? 0.4 : 0.02);
                            // Impact FX only on every third punch and on the last one.
                            if (!last && k % 3 != 0) continue;
                            impact(ctx, e, last ? 1.6f : 0.6f, last);
                        }
                    }
                    // The sparks jitter around a point 1.3 blocks ahead of the eyes, and the -0.6
                    // offset biases them downward: y varies from -0.54 to just under 0.36.
                    Vec3 fx = p.getEyePosition().add(dir.scale(1.3))
                            .add((rnd.nextDouble() - 0.5) * 1.1, (rnd.nextDouble() - 0.6) * 0.9,
                                    (rnd.nextDouble() - 0.5) * 1.1);
                    ctx.level.sendParticles(com.qualador.eminence.registry.ModParticles.SHADOW_SPARK.get(), fx.x, fx.y, fx.z,
                            3, 0.08, 0.08, 0.08, 0.15);
                    ctx.level.sendParticles(ParticleTypes.CRIT, fx.x, fx.y, fx.z, 2, 0.05, 0.05, 0.05, 0.2);
                    // The sounds alternate between the weak and the no-damage attack sounds, each
                    // at a random pitch from 1.2 to 1.6.
                    sound(ctx, k % 2 == 0 ? SoundEvents.PLAYER_ATTACK_WEAK : SoundEvents.PLAYER_ATTACK_NODAMAGE,
                            0.5f, 1.2f + rnd.nextFloat() * 0.4f);
                    if (last) sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(),
                            1.2f, 1f);
                });
            }
        }
    }

    /** Upward punch: launches struck targets into the air. */
    static final class Uppercut extends Ability {
        Uppercut() {
            super("combat_uppercut", 1, false);
            anim("guard_fists", "uppercut");
            scale(Stat.DAMAGE, Scaling.of(3f, 12f, 1.1f));
            scale(Stat.MANA_COST, Scaling.of(8, 6));
            scale(Stat.COOLDOWN, Scaling.of(80, 56));
        }

        @Override
        public void fire(CastContext c) {
            net.minecraft.server.level.ServerPlayer p = c.player;
            float dmg = riposte(c, c.stat(Stat.DAMAGE));
            // The caster hops with a vertical speed of 0.42 and keeps their horizontal speed.
            p.setDeltaMovement(p.getDeltaMovement().x, 0.42, p.getDeltaMovement().z);
            p.hurtMarked = true;
            // first records whether a target has already been launched this cast.
            boolean first = true;
            for (net.minecraft.world.entity.LivingEntity e : cone(c, 3.0, 50)) {
                if (c.hit(e, dmg)) {
                    // Struck targets keep only a fifth of their horizontal speed and are thrown
                    // upward at 1.05.
                    Push.set(e, e.getDeltaMovement().x * 0.2, 1.05, e.getDeltaMovement().z * 0.2);
                    e.hurtMarked = true;
                    // Only the first accepted target, and only while the caster is not sneaking,
                    // is launched with true; every later target gets false.
                    AirCombo.launch(e, p, first && !p.isShiftKeyDown());
                    first = false;
                    impact(c, e, 1.3f, true);
                }
            }
            // Rising arc in front of the hand, dust at the feet.
            Vec3 f = fwd(p), hand = p.getEyePosition().add(f.scale(1.0));
            // Pitch -80 and roll 90 are the same rising-arc values that SwordStrike's rising swing
            // and HeavyRise pass.
            ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.ARC, hand, p.getYRot(), -80f, 90f,
                    1.6f, 8, c.character.color);
            c.level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(),
                    10, 0.4, 0.05, 0.4, 0.05);
            sound(c, com.qualador.eminence.registry.ModSounds.COMBAT_HIT.get(), 1.1f, 0.9f);
            sound(c, com.qualador.eminence.registry.ModSounds.SWEEP.get(), 0.6f, 1.6f);
        }
    }

    /**
     * Three-step sword combo whose third step is a finisher that can turn into a rising launch.
     */
    static final class SwordStrike extends Ability {
        SwordStrike() {
            super("combat_sword_strike", 1, false);
            anim("guard_sword", "sword_a");
            scale(Stat.DAMAGE, Scaling.of(2f, 8f, 1.1f));
            scale(Stat.RANGE, Scaling.of(3.2f, 3.8f));
            scale(Stat.COOLDOWN, Scaling.of(8, 7));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            int n = CombatState.of(p).nextCombo(ctx.level.getGameTime(), 3);
            boolean finisher = n == 2;
            // Aiming up on a grounded finisher switches to a rising swing
            // that launches the targets.
            boolean rising = finisher && p.getXRot() < -20 && p.onGround();
            ShadowService.playAnim(p, rising ? "uppercut"
                    : n == 0 ? "sword_a" : n == 1 ? "sword_b" : "sword_c");
            // weaponBonus is added before the finisher multiplier: DAMAGE 4 with a bonus of 2
            // gives 9 on a finisher.
            float dmg = riposte(ctx, (ctx.stat(Stat.DAMAGE) + CombatMoves.weaponBonus(p))
                    * (finisher ? 1.5f : 1f));
            float range = ctx.stat(Stat.RANGE);
            // The hit resolves in a task queued with delay 2, using n, rising, range and dmg from
            // the press.
            Scheduler.after(ctx.level, 2, () -> {
                if (!p.isAlive()) return;
                boolean first = true;
                // The finisher narrows the cone to 35 degrees either side, down from 70.
                for (LivingEntity e : cone(ctx, range, finisher ? 35 : 70)) {
                    if (ctx.hit(e, dmg)) {
                        if (rising) {
                            // Rising hits clear the target's horizontal speed and send it up at
                            // 1.05.
                            Push.set(e, 0.0, 1.05, 0.0);
                            AirCombo.launch(e, p, first && !p.isShiftKeyDown());
                            first = false;
                        } else {
                            // The push uses the heading at the moment the swing lands, not the one
                            // from the press.
                            push(e, fwd(p), finisher ? 0.6 : 0.25, finisher ? 0.15 : 0.05);
                        }
                        impact(ctx, e, 0.8f, finisher);
                    }
                }
                if (rising) {
                    Vec3 hand = p.getEyePosition().add(fwd(p).scale(1.1));
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, hand, p.getYRot(),
                            -80f, 90f, 1.4f + range * 0.15f, 8, ctx.character.color);
                } else {
                    // Each step rolls its trail differently: -12 and 160 get a pitch tilt in
                    // trail, and 90 gets a yaw turn.
                    float roll = n == 0 ? -12 : n == 1 ? 160 : 90;
                    // The trail length grows with range: range 3.5 gives (1.3 + 0.525) * 1.4,
                    // about 2.56.
                    trail(ctx, roll, (1.3f + range * 0.15f) * 1.4f, 10);
                }
                // Block breaking uses getLookAngle, which includes pitch, unlike the yaw-only hit
                // cone.
                BlockBreaker.cone(ctx, p.getEyePosition(), p.getLookAngle(), range, 50);
                // The pitch is 1.05 and then 1.13 for the first two steps, and 0.8 for the
                // finisher.
                sound(ctx, com.qualador.eminence.registry.ModSounds.SLASH.get(), 0.9f,
                        finisher ? 0.8f : 1.05f + n * 0.08f);
            });
        }
    }

    /**
     * Charged ground slash that hits along a straight line ahead of the player rather than in a
     * cone.
     */
    static final class Cleave extends Ability {
        Cleave() {
            super("combat_cleave", 1, false);
            anim("cleave_charge", "cleave");
            scale(Stat.DAMAGE, Scaling.of(5f, 22f, 1.1f));
            scale(Stat.RANGE, Scaling.of(4f, 9f)); // slash length
            scale(Stat.MANA_COST, Scaling.of(10, 7));
            scale(Stat.COOLDOWN, Scaling.of(80, 56));
        }

        @Override public int chargeMin(AbilityStats s) { return 6; }
        @Override public int chargeMax(AbilityStats s) { return 28; }
        @Override public float chargeBonus() { return 1.2f; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // dir is captured at the press and used unchanged when the edge lands.
            Vec3 dir = fwd(p);
            // The weapon bonus counts double for this move.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + 2f * CombatMoves.weaponBonus(p));
            // Charge scales the slash from half of RANGE to its full length: RANGE 6 at charge 0.5
            // gives 4.5.
            float len = ctx.stat(Stat.RANGE) * (0.5f + 0.5f * ctx.charge);
            // The edge lands two ticks after the swing starts.
            Scheduler.after(ctx.level, 2, () -> {
                if (!p.isAlive()) return;
                // The line starts at the player's feet when the edge lands but keeps the heading
                // from the press.
                Vec3 from = p.position(), to = from.add(dir.scale(len));
                boolean first = true;
                // The box spans the segment and is widened, so targets beside the line and near
                // either end become candidates.
                for (LivingEntity e : ctx.targetsIn(new net.minecraft.world.phys.AABB(from, to).inflate(1.6, 1.5, 1.6))) {
                    // t is how far along the slash the target sits, clamped to the segment, so
                    // targets behind the start or past the end are measured from the nearest
                    // endpoint.
                    double t = net.minecraft.util.Mth.clamp(e.position().subtract(from).dot(dir), 0, len);
                    // Worked case: with len 4.5, a target at foot level 3 blocks ahead and 1.2 to
                    // the side has t = 3 and a distance of 1.2, within the 1.8 limit for width
                    // 0.6. The distance is in 3D from the feet, so a target well above or below
                    // the line is skipped.
                    if (e.position().distanceTo(from.add(dir.scale(t))) > 1.5 + e.getBbWidth() * 0.5) continue;
                    if (ctx.hit(e, dmg)) {
                        // Looking up while on the ground: the edge launches
                        // them for an air combo.
                        if (ctx.player.getXRot() < -25 && ctx.player.onGround()) {
                            Push.set(e, 0.0, 1.05, 0.0);
                            AirCombo.launch(e, ctx.player, first && !ctx.player.isShiftKeyDown());
                            first = false;
                        } else {
                            // Targets that are not launched get a small forward push and a lift
                            // from 0.55 to 0.85 as charge goes from 0 to 1.
                            push(e, dir, 0.3, 0.55 + 0.3 * ctx.charge);
                        }
                        impact(ctx, e, 1.2f, true);
                    }
                }
                // Particles of the ground blocks along the slash.
                for (double d = 1.0; d <= len; d += 0.6) {
                    Vec3 pt = from.add(dir.scale(d));
                    net.minecraft.core.BlockPos under = net.minecraft.core.BlockPos.containing(pt.x, pt.y - 0.5, pt.z);
                    net.minecraft.world.level.block.state.BlockState st = ctx.level.getBlockState(under);
                    if (!st.isAir()) ctx.level.sendParticles(
                            new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                            pt.x, pt.y + 0.1, pt.z, 6, 0.2, 0.05, 0.2, 0.15);
                }
                // The streak lies along the ground 0.15 above the starting feet position and runs
                // the full slash length.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, from.add(0, 0.15, 0),
                        p.getYRot(), 0, 0, len, 10, ctx.character.color);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, p.getEyePosition().add(dir.scale(1.4)),
                        p.getYRot(), 20, 90, 2.2f + ctx.charge, 9, ctx.character.color);
                // Break blocks along the slash; charge widens the line.
                BlockBreaker.line(p, ctx.level, from.add(dir.scale(1.2)), to,
                        0.8f + ctx.charge * 0.5f, BlockBreaker.power(ctx));
                sound(ctx, com.qualador.eminence.registry.ModSounds.SLASH.get(), 1.2f, 0.6f);
                // The slam volume rises from 0.6 with charge, reaching 1.1 at charge 1.
                sound(ctx, com.qualador.eminence.registry.ModSounds.IMPACT_SLAM.get(), 0.6f + ctx.charge * 0.5f, 1.2f);
                // Screen effect for players within 10 blocks.
                for (ServerPlayer pl : ctx.level.players())
                    if (pl.distanceTo(p) < 10)
                        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pl,
                                new com.qualador.eminence.network.Payloads.ScreenFx(0, 0.25f + 0.4f * ctx.charge, 8));
            });
        }
    }

    /** Rapid slashes: short forward steps with a quick arc each. */
    static final class QuickSlashes extends Ability {
        /**
         * The ticks at which the six slashes land; the array length sets the slash count that the
         * DAMAGE comment's "times six" refers to.
         */
        private static final int[] TIMES = {1, 3, 6, 8, 11, 13};

        QuickSlashes() {
            super("combat_quick_slashes", 1, false);
            anim("guard_sword", "quick_slashes");
            scale(Stat.DAMAGE, Scaling.of(1f, 4f, 1.1f)); // per slash, times six
            scale(Stat.MANA_COST, Scaling.of(10, 8));
            scale(Stat.COOLDOWN, Scaling.of(100, 70));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Half the weapon bonus is added to each slash, and one riposte boosts all six.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + 0.5f * CombatMoves.weaponBonus(p));
            var rnd = p.getRandom();
            for (int i = 0; i < TIMES.length; i++) {
                final int k = i;
                Scheduler.after(ctx.level, TIMES[i], () -> {
                    if (!p.isAlive()) return;
                    Vec3 f = fwd(p);
                    // Each slash nudges the player forward at 0.22 along the current heading and
                    // keeps their vertical speed.
                    p.setDeltaMovement(f.x * 0.22, p.getDeltaMovement().y, f.z * 0.22);
                    p.hurtMarked = true;
                    // Each slash uses a fixed reach of 3.4 and an angle of 60, not stats.
                    for (LivingEntity e : cone(ctx, 3.4, 60)) {
                        if (ctx.hit(e, dmg)) {
                            push(e, f, 0.12, 0.02);
                            impact(ctx, e, 0.6f, false);
                        }
                    }
                    // The rolls alternate near 180 and near 0, each jittered by up to 25 degrees
                    // either way; both stay beyond 135 or under 45, so trail always tilts these
                    // arcs in pitch rather than turning them.
                    trail(ctx, (k % 2 == 0 ? 180 : 0) + rnd.nextFloat() * 50 - 25, 1.2f, 5);
                    // Only the sixth slash breaks blocks.
                    if (k == TIMES.length - 1) {
                        BlockBreaker.cone(ctx, p.getEyePosition(), p.getLookAngle(), 3.4f, 50);
                    }
                    sound(ctx, com.qualador.eminence.registry.ModSounds.SLASH.get(), 0.6f, 1.15f + k * 0.05f);
                });
            }
        }
    }

    /** Two spinning sweeps around the player while sliding forward. */
    static final class Pirouette extends Ability {
        Pirouette() {
            super("combat_pirouette", 1, false);
            anim("guard_sword", "pirouette");
            scale(Stat.DAMAGE, Scaling.of(2.5f, 10f, 1.1f));
            scale(Stat.RADIUS, Scaling.of(3.2f, 4.4f));
            scale(Stat.MANA_COST, Scaling.of(10, 8));
            scale(Stat.COOLDOWN, Scaling.of(100, 70));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // 0.6 of the weapon bonus is added to the base damage.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + 0.6f * CombatMoves.weaponBonus(p));
            float r = ctx.stat(Stat.RADIUS);
            // f is taken once, so the slide keeps the starting heading even if the player turns.
            Vec3 f = fwd(p);
            // Slide forward for 12 ticks.
            for (int t = 0; t < 12; t++)
                Scheduler.after(ctx.level, t + 1, () -> {
                    if (!p.isAlive()) return;
                    // Each of the 12 tasks, at delays 1 to 12, sets the horizontal speed to 0.3
                    // along that fixed heading.
                    p.setDeltaMovement(f.x * 0.3, p.getDeltaMovement().y, f.z * 0.3);
                    p.hurtMarked = true;
                });
            // The two sweeps land at delays 3 and 9, both inside the slide.
            for (final int s : new int[]{0, 1}) {
                Scheduler.after(ctx.level, 3 + s * 6, () -> {
                    if (!p.isAlive()) return;
                    // The sphere is centred one block above the feet at sweep time, with radius
                    // RADIUS.
                    for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 1, 0), r)) {
                        if (ctx.hit(e, dmg)) {
                            // Targets are pushed straight out from the player in the ground plane.
                            push(e, e.position().subtract(p.position()).multiply(1, 0, 1).normalize(), 0.5, 0.15);
                            impact(ctx, e, 0.8f, s == 1);
                        }
                    }
                    // Three arcs 120 degrees apart fill the circle; the second sweep turns them by
                    // 60 degrees, raises them by 0.2 and rolls them 180.
                    for (int k = 0; k < 3; k++)
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC,
                                p.position().add(0, 1 + s * 0.2, 0), p.getYRot() + k * 120 + s * 60,
                                0, 180 * s, r * 0.85f, 7, ctx.character.color);
                    BlockBreaker.sweep(ctx, p.position(), r, 2f);
                    sound(ctx, com.qualador.eminence.registry.ModSounds.SWEEP.get(), 0.8f, 1.2f + s * 0.15f);
                });
            }
        }
    }

    /** Slows the player while a heavy swing is committed. */
    static void commit(ServerPlayer p, int ticks) {
        // Amplifier 2 is Slowness III, and the three false flags make the effect non-ambient,
        // without particles and without an icon.
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, false, false));
    }

    /**
     * Two-step heavy-weapon combo: a wide sweep, then a narrower chop.
     */
    static final class HeavyStrike extends Ability {
        HeavyStrike() {
            super("combat_heavy_strike", 1, false);
            anim("heavy_ready", "heavy_swing_a");
            scale(Stat.DAMAGE, Scaling.of(3f, 11f, 1.1f));
            scale(Stat.RANGE, Scaling.of(3.4f, 4.0f));
            scale(Stat.COOLDOWN, Scaling.of(14, 12));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // nextCombo with a step count of 2: step 0 is the sweep and step 1 the chop.
            int n = CombatState.of(p).nextCombo(ctx.level.getGameTime(), 2);
            boolean chop = n == 1;
            ShadowService.playAnim(p, chop ? "heavy_swing_b" : "heavy_swing_a");
            // Weapon damage is added before the chop multiplier: DAMAGE 5 with weapon damage 3
            // gives 10.8 on a chop.
            float dmg = riposte(ctx, (ctx.stat(Stat.DAMAGE) + HeavyWeapons.weaponDamage(p))
                    * (chop ? 1.35f : 1f));
            float range = ctx.stat(Stat.RANGE);
            int land = chop ? 7 : 6; // tick the blade connects
            // The slowness lasts 6 ticks past the landing tick, so 12 for the sweep and 13 for the
            // chop.
            commit(p, land + 6);
            // Weapon-dependent recovery cooldown.
            HeavyWeapons.cooldown(p, id, HeavyWeapons.recovery(p, chop ? 22 : 16, chop ? 1.4f : 1.1f));
            // The swing sound plays on the press; the hit sound plays when the blade lands.
            sound(ctx, com.qualador.eminence.registry.ModSounds.SWEEP.get(), 0.7f, 0.9f);
            Scheduler.after(ctx.level, land, () -> {
                if (!p.isAlive()) return;
                Vec3 f = fwd(p);
                // The sweep spans 75 degrees either side and the chop 35.
                for (LivingEntity e : cone(ctx, range, chop ? 35 : 75)) {
                    if (ctx.hit(e, dmg)) {
                        push(e, f, chop ? 0.15 : 0.45, chop ? 0.05 : 0.15);
                        impact(ctx, e, chop ? 1.5f : 1.2f, true);
                    }
                }
                if (chop) {
                    // The chop kicks up ground particles ahead of the player.
                    Vec3 pt = p.position().add(f.scale(2.0));
                    net.minecraft.core.BlockPos under =
                            net.minecraft.core.BlockPos.containing(pt.x, pt.y - 0.5, pt.z);
                    net.minecraft.world.level.block.state.BlockState st = ctx.level.getBlockState(under);
                    if (!st.isAir()) ctx.level.sendParticles(
                            new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                            pt.x, pt.y + 0.1, pt.z, 18, 0.5, 0.05, 0.5, 0.2);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, p.getEyePosition().add(f.scale(1.3)),
                            p.getYRot(), 20, 90, 2.0f, 9, ctx.character.color);
                    sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(), 0.9f, 0.8f);
                } else {
                    // A roll of 172 is beyond 135, so trail tilts this arc in pitch.
                    trail(ctx, 172, 2.2f, 9);
                }
                // Block breaking follows the look angle, including pitch, with 30 for the chop and
                // 60 for the sweep.
                BlockBreaker.cone(ctx, p.getEyePosition(), p.getLookAngle(), range, chop ? 30 : 60);
                sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_HIT.get(), 1.1f, chop ? 0.8f : 0.9f);
            });
        }
    }

    /** Ground slam in front of the wielder, hitting everything within the radius. */
    static final class HeavySlam extends Ability {
        HeavySlam() {
            super("combat_heavy_slam", 1, false);
            anim("heavy_ready", "heavy_slam");
            scale(Stat.DAMAGE, Scaling.of(6f, 24f, 1.1f));
            scale(Stat.RADIUS, Scaling.of(2.5f, 3.5f));
            scale(Stat.MANA_COST, Scaling.of(10, 7));
            scale(Stat.COOLDOWN, Scaling.of(90, 64));
        }

        @Override public int chargeMin(AbilityStats s) { return 10; }
        @Override public int chargeMax(AbilityStats s) { return 34; }
        @Override public float chargeBonus() { return 1f; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 f = fwd(p);
            // Weapon damage counts 1.6 times for the slam.
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + 1.6f * HeavyWeapons.weaponDamage(p));
            // Charge widens the radius by up to 80 percent: RADIUS 3.0 at charge 0.5 gives 4.2.
            float r = ctx.stat(Stat.RADIUS) * (1f + 0.8f * ctx.charge);
            // A fixed 14 ticks of slowness, whatever the charge.
            commit(p, 14);
            Scheduler.after(ctx.level, 2, () -> {
                if (!p.isAlive()) return;
                // The point uses the heading from the press and the feet position when the slam
                // lands.
                Vec3 at = p.position().add(f.scale(1.8)); // the impact point
                // The sphere is centred half a block above the impact point.
                for (LivingEntity e : ctx.targetsInSphere(at.add(0, 0.5, 0), r)) {
                    // Targets whose squared distance is under 2.5, about 1.58 blocks from the
                    // point, take 1.2 times damage.
                    if (ctx.hit(e, dmg * (e.distanceToSqr(at) < 2.5 ? 1.2f : 1f))) {
                        Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
                        // A target on the impact point has no outward direction, so it is pushed
                        // along the heading instead of normalizing a near-zero vector.
                        out = out.lengthSqr() < 0.001 ? f : out.normalize();
                        // The push is mostly upward: 0.12 outward and 0.3 up.
                        push(e, out, 0.12, 0.3);
                        impact(ctx, e, 1.4f, true);
                    }
                }
                // The outer ring is drawn wider than the hit radius.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0),
                        0, 0, 0, r + 1f, 14, ctx.character.color);
                // The inner ring is half the hit radius and passes -1 where the others pass the
                // colour.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.15, 0),
                        0, 0, 0, r * 0.5f, 9, -1);
                net.minecraft.world.level.block.state.BlockState st = ctx.level.getBlockState(
                        net.minecraft.core.BlockPos.containing(at.x, at.y - 0.5, at.z));
                // The 20 bursts at angles of k * pi / 10 cover the full circle in 18 degree steps,
                // each at a random radius from 0.3 r to r; none are sent if the block below is
                // air.
                if (!st.isAir()) for (int k = 0; k < 20; k++) {
                    double a = k * Math.PI / 10, rr = r * (0.3 + 0.7 * ctx.level.random.nextDouble());
                    ctx.level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, st),
                            at.x + Math.cos(a) * rr, at.y + 0.2, at.z + Math.sin(a) * rr, 5, 0.1, 0.1, 0.1, 0.3);
                }
                ctx.level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
                // Ground cracks out around the slam point, charge widens it.
                BlockBreaker.sphere(p, ctx.level, at.add(0, -0.6, 0), 1f + ctx.charge * 1.2f,
                        BlockBreaker.power(ctx));
                sound(ctx, com.qualador.eminence.registry.ModSounds.IMPACT_SLAM.get(), 0.8f + 0.5f * ctx.charge, 1f);
                // A second, fixed-volume copy of the slam sound is layered at a lower pitch.
                sound(ctx, com.qualador.eminence.registry.ModSounds.IMPACT_SLAM.get(), 1f, 0.9f);
                for (ServerPlayer pl : ctx.level.players()) {
                    double d = pl.distanceTo(p);
                    // The screen effect fades linearly to zero at 14 blocks: at charge 0, a player
                    // 7 blocks away gets 0.4 * 0.5 = 0.2.
                    if (d < 14) net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pl,
                            new com.qualador.eminence.network.Payloads.ScreenFx(
                                    0, (float) ((0.4 + 0.5 * ctx.charge) * (1 - d / 14)), 10));
                }
            });
        }
    }

    /** Three spin cuts around the wielder; the last one hits harder and knocks back. */
    static final class HeavySpin extends Ability {
        HeavySpin() {
            super("combat_heavy_spin", 1, false);
            anim("heavy_ready", "heavy_spin");
            scale(Stat.DAMAGE, Scaling.of(3f, 12f, 1.1f));
            scale(Stat.RADIUS, Scaling.of(3.4f, 4.4f));
            scale(Stat.MANA_COST, Scaling.of(10, 8));
            scale(Stat.COOLDOWN, Scaling.of(110, 80));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + 0.8f * HeavyWeapons.weaponDamage(p));
            float r = ctx.stat(Stat.RADIUS);
            // 20 ticks of slowness cover the cuts at ticks 5, 11 and 17.
            commit(p, 20);
            int[] when = {5, 11, 17};
            for (int k = 0; k < when.length; k++) {
                final boolean last = k == when.length - 1;
                final int kk = k;
                Scheduler.after(ctx.level, when[k], () -> {
                    if (!p.isAlive()) return;
                    for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 1, 0), r)) {
                        // The third cut deals 1.4 times damage and gives a 1.6 outward knock
                        // instead of 0.3.
                        if (ctx.hit(e, last ? dmg * 1.4f : dmg)) {
                            // The push points straight out from the player in the ground plane,
                            // measured when each cut lands.
                            Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                            push(e, out, last ? 1.6 : 0.3, last ? 0.45 : 0.1);
                            impact(ctx, e, 1.0f, last);
                        }
                    }
                    // The arc roll alternates 0, 180, 0 across the cuts, and each cut turns its
                    // three arcs by another 60 degrees.
                    for (int a = 0; a < 3; a++)
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC,
                                p.position().add(0, 1, 0), p.getYRot() + a * 120 + kk * 60,
                                0, 180 * (kk % 2), r * 0.9f, 8, ctx.character.color);
                    BlockBreaker.sweep(ctx, p.position(), r, 2f);
                    // The sweep pitch rises across the cuts: 0.6, 0.7, 0.8.
                    sound(ctx, com.qualador.eminence.registry.ModSounds.SWEEP.get(), 1f, 0.6f + kk * 0.1f);
                });
            }
        }
    }

    /** Rising strike: launches the struck foes into the air. */
    static final class HeavyRise extends Ability {
        HeavyRise() {
            super("combat_heavy_rise", 1, false);
            anim("heavy_ready", "heavy_rise");
            scale(Stat.DAMAGE, Scaling.of(4f, 14f, 1.1f));
            scale(Stat.MANA_COST, Scaling.of(9, 7));
            scale(Stat.COOLDOWN, Scaling.of(90, 64));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            float dmg = riposte(ctx, ctx.stat(Stat.DAMAGE) + HeavyWeapons.weaponDamage(p));
            // 12 ticks of slowness outlast the 7-tick wait before the strike lands.
            commit(p, 12);
            Scheduler.after(ctx.level, 7, () -> {
                if (!p.isAlive()) return;
                boolean first = true;
                for (LivingEntity e : cone(ctx, 3.4, 50)) {
                    if (ctx.hit(e, dmg)) {
                        // The target keeps a fifth of its horizontal speed and is thrown up at
                        // 1.15, higher than Uppercut's 1.05.
                        Push.set(e, e.getDeltaMovement().x * 0.2, 1.15, e.getDeltaMovement().z * 0.2);
                        // Every target is launched; the flag is set only for
                        // the first one, and not while sneaking.
                        AirCombo.launch(e, p, first && !p.isShiftKeyDown());
                        first = false;
                        impact(ctx, e, 1.5f, true);
                    }
                }
                Vec3 hand = p.getEyePosition().add(fwd(p).scale(1.2));
                // The same rising-arc pitch and roll as Uppercut, sized 2 and set 1.2 blocks ahead
                // of the eyes.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, hand, p.getYRot(),
                        -80, 90, 2f, 9, ctx.character.color);
                ctx.level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(),
                        14, 0.5, 0.05, 0.5, 0.06);
                sound(ctx, com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(), 1.3f, 0.85f);
            });
        }
    }

    /** Raise the guard and hold it while channeling. */
    static final class Guard extends Ability {
        Guard() {
            super("combat_guard", 1, false);
            // The second animation name is empty; onChannelStart plays the guard pose itself.
            anim("guard_fists", "");
        }

        @Override public int chargeMin(AbilityStats s) { return 1; }
        @Override public int chargeMax(AbilityStats s) { return 20 * 120; } // 2 min
        /**
         * A charge bonus of 0 means holding the guard longer adds nothing.
         */
        @Override public float chargeBonus() { return 0f; }

        @Override
        public void onChannelStart(CastContext ctx, int total) {
            CombatState st = CombatState.of(ctx.player);
            // guardSince holds the game time the guard went up; both ending paths below reset it
            // to -1.
            st.guardSince = ctx.level.getGameTime();
            // Whether the player was armed is stored once at the start, and the guard pose is
            // chosen from it.
            st.guardArmed = CombatMoves.armed(ctx.player);
            ShadowService.playAnim(ctx.player, st.guardArmed ? "guard_sword" : "guard_fists");
            sound(ctx, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GENERIC.value(), 0.7f, 1.4f);
        }

        @Override
        public void onChannelTick(CastContext ctx, int tick, int total) {
            // Sparks appear only on ticks 0, 2 and 4 of the channel.
            if (tick < 6 && tick % 2 == 0) {
                ServerPlayer p = ctx.player;
                Vec3 hand = p.getEyePosition().add(fwd(p).scale(0.7)).add(0, -0.3, 0);
                ctx.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z,
                        2, 0.2, 0.2, 0.2, 0.02);
            }
        }

        @Override
        public void onChannelCancel(CastContext ctx) {
            CombatState.of(ctx.player).guardSince = -1; // guard lowered early
        }

        @Override
        public void fire(CastContext ctx) {
            // Both the cancel path and the full-length path write -1, so the guard always ends
            // lowered either way.
            CombatState.of(ctx.player).guardSince = -1; // charge completed = lowered
        }
    }
}
