/*
 * Defines the Lutheran character: create() bundles five abilities, the skill tree and passive
 * scaling into one ShadowCharacter, and each nested Ability class holds its stat scaling and a
 * fire method. Riposte.fire writes a parry deadline into the shared PARRY map, and tryParry reads
 * it when the player is hit, consumes it and counter-strikes with Riposte's resolved damage. The
 * other abilities queue their hits through Scheduler.after, so damage lands over later ticks and
 * each delayed task rechecks the caster. The three KEY_ strings are talent ids given to the tree
 * and checked with ctx.has to unlock bonuses.
 */
package com.qualador.eminence.character.cult;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;
import com.qualador.eminence.util.Push;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Lutheran kit. Resource = Blood.
 */
public final class LutheranKit {

    public static final String ID = "lutheran";
    public static final int COLOR = 0xFF8AA0E0;
    /**
     * Blood-red tint shared by Greed Eye's caster particles and the Diablos Cleave and Awakening
     * effects, while COLOR tints the fencing and parry effects.
     */
    public static final int CRIMSON = 0xFFE0102A;

    /**
     * Talent that gives 2 mana for each successful Barnett Fencing hit.
     */
    public static final String KEY_A = "lutheran_flow";
    /**
     * Talent that doubles Greed Eye's drain for each successful hit, from 3 to 6.
     */
    public static final String KEY_B = "lutheran_glutton";
    /**
     * Talent that cancels the weakness and slowness Awakening applies when it ends.
     */
    public static final String KEY_SIG = "lutheran_no_return";

    /** player id → tick until which the next incoming hit is parried. */
    private static final Map<UUID, Long> PARRY = new HashMap<>();

    private LutheranKit() {
    }

    public static ShadowCharacter create() {
        // Abilities are listed in the same order as their ids are passed to TreeTemplate.build,
        // followed by the three talent keys.
        return new ShadowCharacter(
                ID,
                COLOR,
                List.of(new BarnettFencing(), new Riposte(), new GreedEye(), new DiablosCleave(), new Awakening()),
                TreeTemplate.build(ID, BarnettFencing.ID, Riposte.ID, GreedEye.ID,
                        DiablosCleave.ID, Awakening.ID, KEY_A, KEY_B, KEY_SIG),
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(70, 520, 1.1f),
                        PassiveStat.MANA_REGEN, Scaling.of(2, 12),
                        PassiveStat.MAX_HEALTH, Scaling.of(2, 24),
                        PassiveStat.MOVE_SPEED, Scaling.of(0.0f, 0.15f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(1f, 7f),
                        PassiveStat.ARMOR, Scaling.of(2f, 10f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0.02f, 0.15f),
                        // Max-Blood pool.
                        PassiveStat.RESOURCE_MAX, Scaling.of(8f, 14f)
                )
        )
                .withResource("blood", 0xFFA01020)
                .inFaction("cult");
    }

    /**
     * The parry window started by Riposte: if this player has an open window and is
     * facing the attacker, the hit is deflected and the attacker is counter-struck
     * for Riposte damage.
     *
     * @return true if the hit was parried and should be cancelled.
     */
    public static boolean tryParry(ServerPlayer sp, LivingEntity attacker) {
        // A missing entry means no Riposte stance is open for this player.
        Long until = PARRY.get(sp.getUUID());
        // The window is inclusive: with Riposte cast at tick 1000 and DURATION 30, the deadline is
        // 1030, so a hit at 1030 is parried and one at 1031 is not. A null attacker is never
        // parried.
        if (until == null || sp.level().getGameTime() > until || attacker == null) return false;
        // must be facing the attacker
        Vec3 to = attacker.position().subtract(sp.position()).multiply(1, 0, 1);
        // Compares against the yaw-only look direction; a dot below 0.1 puts the attacker roughly
        // beyond 84 degrees to either side. If the attacker is within about 0.03 blocks
        // horizontally, the facing test is skipped and the parry goes through.
        if (to.lengthSqr() > 1e-3 && to.normalize().dot(
                net.minecraft.world.phys.Vec3.directionFromRotation(0f, sp.getYRot())) < 0.1) return false;

        // Removing the entry before the counter-strike means one window deflects only one hit.
        PARRY.remove(sp.getUUID()); // a parry consumes the stance
        ShadowService.playAnim(sp, "parry_sword");
        ServerLevel sl = sp.serverLevel();
        // Places the spark burst 0.8 blocks toward the attacker at about chest height.
        Vec3 c = sp.position().add(to.normalize().scale(0.8)).add(0, 1.4, 0);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, c.x, c.y, c.z, 20, 0.2, 0.2, 0.2, 0.4);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.2, 0.2, 0.2, 0.2);
        sl.playSound(null, sp.blockPosition(), com.qualador.eminence.registry.ModSounds.COMBAT_PARRY.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 1.1f);

        // counter-strike for Riposte damage
        var ch = com.qualador.eminence.character.ShadowCharacters.get(ID);
        // Damage is resolved from the player's current Lutheran progress, so the counter always
        // matches Riposte's DAMAGE stat at their present level.
        var progress = com.qualador.eminence.progression.ShadowService.data(sp).progress(ID);
        float dmg = com.qualador.eminence.ability.StatResolver.resolve(ch, ch.ability(Riposte.ID), progress)
                .get(com.qualador.eminence.ability.Stat.DAMAGE);
        // Clearing the attacker's hurt cooldown lets the counter land even if it was damaged
        // moments ago.
        attacker.invulnerableTime = 0;
        com.qualador.eminence.ability.CastContext.dealDamage(sp, attacker, dmg, sp, Riposte.ID);
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl, com.qualador.eminence.entity.ShadowFxEntity.Kind.ARC,
                attacker.getBoundingBox().getCenter(), sp.getYRot(), 0f, 10f, 2.4f, 7, COLOR);
        // Gives the parrying player 10 ticks of invulnerability after the deflection.
        com.qualador.eminence.progression.ShadowService.grantIframes(sp, 10);
        return true;
    }

    /** Charged combo: three cuts, four at full charge; the last cut is a narrow, heavier finisher. */
    public static final class BarnettFencing extends Ability {
        public static final String ID = "barnett_fencing";

        public BarnettFencing() {
            super(ID, 1, false);
            anim("en_garde", "fencing_lunge");
            scale(Stat.DAMAGE, Scaling.of(3.5f, 12f, 1.1f));
            scale(Stat.RADIUS, Scaling.of(3f, 4.6f));
            scale(Stat.MANA_COST, Scaling.of(6, 4));
            scale(Stat.COOLDOWN, Scaling.of(20, 11));
        }

        @Override public int chargeMin(AbilityStats stats) { return 3; }
        @Override public int chargeMax(AbilityStats stats) { return 20; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Charge is read as a fraction, and 0.99 rather than 1 tolerates float rounding at
            // full charge.
            int cuts = ctx.charge >= 0.99f ? 4 : 3;
            for (int k = 0; k < cuts; k++) {
                final int i = k;
                // Cuts are queued 3 ticks apart, at delays 1, 4, 7 and, at full charge, 10; i is
                // copied into a final variable for the lambda.
                Scheduler.after(ctx.level, 1 + i * 3, () -> {
                    if (!p.isAlive()) return;
                    float r = ctx.stat(Stat.RADIUS);
                    for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(r))) {
                        // The last cut passes 25 instead of 60 to ZenonKit.front, giving the
                        // narrow finisher described above.
                        if (!ZenonKit.front(p, e, r, i == cuts - 1 ? 25 : 60)) continue;
                        e.invulnerableTime = 0;
                        // Per target, a three-cut combo deals 0.6 + 0.6 + 1.6 = 2.8 times DAMAGE
                        // and a four-cut combo 3.4 times.
                        if (ctx.hit(e, ctx.stat(Stat.DAMAGE) * (i == cuts - 1 ? 1.6f : 0.6f))) {
                            if (ctx.has(KEY_A)) {
                                var d = ShadowService.data(p);
                                d.setMana(d.mana() + 2);
                            }
                        }
                    }
                    Vec3 eye = p.getEyePosition();
                    Vec3 look = p.getLookAngle();
                    // The finisher shows a straight streak, and the earlier cuts show arcs whose
                    // angle alternates between +50 and -50.
                    if (i == cuts - 1) {
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0), p.getYRot(), p.getXRot(), 0, r + 0.5f, 6, COLOR);
                    } else {
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(1.4)).add(0, -0.2, 0), p.getYRot(), p.getXRot(), (i % 2 == 0) ? 50f : -50f, 1.0f + r * 0.12f, 6, COLOR);
                    }
                    // Pitch rises with each cut: 1.3, 1.4, 1.5, then 1.6.
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SLASH.get(), SoundSource.PLAYERS, 0.8f, 1.3f + i * 0.1f);
                    p.swing(InteractionHand.MAIN_HAND, true);
                });
            }
        }
    }

    /** Guard stance. Grants a parry window. */
    public static final class Riposte extends Ability {
        public static final String ID = "barnett_riposte";

        public Riposte() {
            super(ID, 5, false);
            anim("guard_sword", "parry_sword");
            scale(Stat.DAMAGE, Scaling.of(10f, 34f, 1.1f));
            scale(Stat.DURATION, Scaling.of(30, 50));
            scale(Stat.MANA_COST, Scaling.of(10, 7));
            scale(Stat.COOLDOWN, Scaling.of(80, 40));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // The deadline is the current game time plus DURATION, and tryParry reads it.
            PARRY.put(p.getUUID(), ctx.level.getGameTime() + Math.round(ctx.stat(Stat.DURATION)));
            // Slows the player for the same number of ticks the parry window stays open.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.round(ctx.stat(Stat.DURATION)), 1, false, false, false));
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 1.0f, 1.4f);
            ShadowService.playAnim(p, "guard_sword");
            // Keeps this cast's deadline so the cleanup task can tell whether the entry has
            // changed since.
            long until = PARRY.get(p.getUUID());
            Scheduler.after(ctx.level, Math.round(ctx.stat(Stat.DURATION)), () -> {
                Long cur = PARRY.get(p.getUUID());
                // Cleanup runs only when the entry still holds this cast's deadline. If a parry
                // already consumed it, cur is null, and if a recast stored a later deadline, the
                // values differ and the newer window is left alone.
                if (cur != null && cur == until) { PARRY.remove(p.getUUID()); ShadowService.playAnim(p, ""); }
            });
        }

        /**
         * Returning null skips the strike animation.
         */
        @Override public String animStrike() { return null; } // no swing on a guard
    }

    /** Area life/mana drain that restores the caster's mana and heals them. */
    public static final class GreedEye extends Ability {
        public static final String ID = "greed_eye";

        public GreedEye() {
            super(ID, 12, false);
            anim("raise_hand", "point");
            scale(Stat.RADIUS, Scaling.of(8f, 14f));
            scale(Stat.DAMAGE, Scaling.of(2f, 7f, 1.1f));
            scale(Stat.DURATION, Scaling.of(60, 100));
            scale(Stat.MANA_COST, Scaling.of(20, 14));
            scale(Stat.COOLDOWN, Scaling.of(400, 260));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            int ticks = Math.round(ctx.stat(Stat.DURATION));
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.6f, 0.5f);
            var violet = net.minecraft.core.particles.ColorParticleOption.create(com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), 0xFF8A4CFF);
            var red = net.minecraft.core.particles.ColorParticleOption.create(com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), CRIMSON);
            // One task every 5 ticks: with DURATION 60, tasks run at ticks 0, 5, ..., 55, twelve
            // in all.
            for (int t = 0; t < ticks; t += 5) {
                final int k = t;
                Scheduler.after(ctx.level, t, () -> {
                    if (!p.isAlive()) return;
                    // Anchors the eye effect 2.8 blocks above the caster's feet, and each pull
                    // particle aims here.
                    Vec3 eye = p.position().add(0, 2.8, 0);
                    ctx.level.sendParticles(red, eye.x, eye.y, eye.z, 4, 0.15, 0.15, 0.15, 0.02);
                    float drained = 0f;
                    for (LivingEntity e : ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS))) {
                        Vec3 from = e.getBoundingBox().getCenter();
                        Vec3 d = eye.subtract(from);
                        // With a count of 0, Minecraft uses the offset as the particle's motion,
                        // so each mote drifts from the target toward the eye.
                        ctx.level.sendParticles(violet, from.x, from.y, from.z, 0, d.x, d.y, d.z, 0.09);
                        // Only ticks that are multiples of 10 drain; with DURATION 60 that is six
                        // pulses at 0, 10, ..., 50, and the other tasks only draw particles.
                        if (k % 10 == 0) {
                            e.invulnerableTime = 0;
                            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) drained += ctx.has(KEY_B) ? 6 : 3;
                            // drain mana from players
                            if (e instanceof ServerPlayer victim) {
                                var vd = ShadowService.data(victim);
                                // Player victims lose up to 10 mana each pulse even when the
                                // damage hit fails, and all of it counts toward the drain.
                                float take = Math.min(vd.mana(), 10f);
                                vd.setMana(vd.mana() - take);
                                drained += take;
                            }
                            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false));
                        }
                    }
                    if (drained > 0) {
                        var d = ShadowService.data(p);
                        // Mana restored from the drain is capped at the caster's maximum for their
                        // current progress.
                        d.setMana(Math.min(com.qualador.eminence.progression.ShadowService.maxMana(ctx.character, ctx.progress), d.mana() + drained));
                        // Heals 15% of the drain: two successful hits with KEY_B drain 12 and heal
                        // 1.8.
                        p.heal(drained * 0.15f);
                    }
                });
            }
        }
    }

    /** Charged cleave: a line of ground impacts travelling forward. */
    public static final class DiablosCleave extends Ability {
        public static final String ID = "diablos_cleave";

        public DiablosCleave() {
            super(ID, 22, false);
            anim("cleave_charge", "cleave");
            scale(Stat.DAMAGE, Scaling.of(14f, 40f, 1.1f));
            scale(Stat.RANGE, Scaling.of(7f, 12f));
            scale(Stat.MANA_COST, Scaling.of(30, 22));
            scale(Stat.COOLDOWN, Scaling.of(200, 120));
        }

        @Override public int chargeMin(AbilityStats stats) { return 6; }
        @Override public int chargeMax(AbilityStats stats) { return 24; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Direction uses yaw only, so the line stays flat on the ground whatever the player's
            // pitch.
            Vec3 fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0f, p.getYRot());
            // a line of impact that travels forward, smashing the ground
            float len = ctx.stat(Stat.RANGE);
            // The slam visual is half the range, capped at 5.
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_SLAM, p.position(), p.getYRot(), 0, 0, Math.min(5f, len * 0.5f), 12, CRIMSON);
            // Shared by every delayed step so each entity is hit at most once along the line. An
            // entity is recorded even if its hit fails.
            Set<LivingEntity> struck = new HashSet<>();
            // One impact per block of range, rounded: RANGE 7.4 gives seven steps.
            for (int i = 1; i <= Math.round(len); i++) {
                final int k = i;
                // Integer division puts two steps per tick: step 1 at delay 0, steps 2 and 3 at 1,
                // steps 4 and 5 at 2.
                Scheduler.after(ctx.level, i / 2, () -> {
                    // The player's position is read when each step runs, so the line follows the
                    // player while keeping the cast-time direction.
                    Vec3 at = p.position().add(fwd.scale(k));
                    // Samples the block half a block below the point to choose the debris
                    // particle.
                    var state = ctx.level.getBlockState(net.minecraft.core.BlockPos.containing(at.x, at.y - 0.5, at.z));
                    if (!state.isAir()) ctx.level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, state), at.x, at.y + 0.1, at.z, 12, 0.35, 0.1, 0.35, 0.2);
                    ctx.level.sendParticles(ZenonKit.BLOOD, at.x, at.y + 0.2, at.z, 6, 0.3, 0.1, 0.3, 0.05);
                    for (LivingEntity e : ctx.targetsInSphere(at.add(0, 0.8, 0), 1.6)) {
                        if (!struck.add(e)) continue;
                        if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                            // Sets upward speed to 0.7 while keeping the target's horizontal
                            // motion.
                            Push.set(e, e.getDeltaMovement().x, 0.7, e.getDeltaMovement().z);
                            e.hurtMarked = true;
                        }
                    }
                });
            }
            // The sound plays at cast time, before any delayed impact lands.
            ctx.level.playSound(null, p.blockPosition(), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 1.5f, 1.0f);
        }
    }

    /** Rage buff with a knockback burst; leaves the caster weakened on expiry. */
    public static final class Awakening extends Ability {
        public static final String ID = "barnett_awakening";

        public Awakening() {
            super(ID, 40, true);
            anim("raise_both", "atomic_release");
            scale(Stat.DURATION, Scaling.of(300, 500));
            scale(Stat.RADIUS, Scaling.of(7f, 11f));
            scale(Stat.DAMAGE, Scaling.of(30f, 90f, 1.1f));
            scale(Stat.MANA_COST, Scaling.of(150, 110));
            scale(Stat.COOLDOWN, Scaling.of(2400, 1600));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            int t = Math.round(ctx.stat(Stat.DURATION));
            // Amplifiers are zero-based: Strength III, and level II Speed, Resistance and
            // Regeneration, all lasting DURATION ticks.
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, t, 2, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, t, 1, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, t, 1, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, t, 1, false, false, true));
            // red aura
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(), 0, 0, 0, 1.6f, 24, CRIMSON);
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.2, 0), 0, 0, 0, ctx.stat(Stat.RADIUS), 20, CRIMSON);
            // The knockback burst is applied once, at cast time.
            for (LivingEntity e : ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS))) {
                if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                    // Pushes outward horizontally; a target exactly at the caster's position
                    // normalizes to zero and is only lifted by 0.5.
                    Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                    Push.push(e, out.x * 1.4, 0.5, out.z * 1.4);
                    e.hurtMarked = true;
                }
            }
            // blood burst and roar
            ctx.level.sendParticles(ZenonKit.BLOOD, p.getX(), p.getY(1.0), p.getZ(), 120, 0.8, 1.2, 0.8, 0.1);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 2.0f, 0.7f);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 1.2f, 1.2f);

            // weakness and slowness land on expiry unless No Return is held.
            if (!ctx.has(KEY_SIG)) {
                Scheduler.after(ctx.level, t, () -> {
                    if (!p.isAlive()) return;
                    p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0, false, false, true));
                });
            }
        }
    }
}
