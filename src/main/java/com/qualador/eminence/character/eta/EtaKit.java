/*
 * Builds the Eta character and holds two helpers its abilities call back into. create bundles new
 * instances of the five abilities, a skill tree keyed by their IDs plus the three node IDs
 * declared here, passive scalings and a named resource. split is hooked as a slime spear's onHit
 * when SPLIT is owned, and cloud runs from ExperimentFlask's landing callback. Both read stats and
 * skill ownership through the CastContext they are handed, and cloud also captures it in scheduled
 * tasks that run ticks after the cast has returned.
 */
package com.qualador.eminence.character.eta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Eta's character kit: slime spears, slime shield, experiment flask,
 * weapon storm and the sword rain signature, plus shared helpers.
 */
public final class EtaKit {

    private EtaKit() {}

    public static final String ID = "eta";
    /**
     * Shared colour passed to the character and to the blades and effects the Eta abilities spawn.
     */
    public static final int COLOR = 0xFFC060A0;

    /** Skill tree node IDs. */
    public static final String SPLIT = "eta_split";
    /**
     * Read by cloud: it multiplies the radius by 1.4, adds an extra burst on landing and raises
     * the debuff amplifier from 1 to 2.
     */
    public static final String CATALYST = "eta_catalyst";
    /**
     * Read by SwordRain to double its blade count.
     */
    public static final String OVERCLOCK = "eta_overclock";

    /** Eta Split — three smaller spears burst outward from the struck target. */
    static void split(CastContext ctx, LivingEntity at, float dmg) {
        // Three spears at yaw offsets of 0, 120 and 240 degrees from the target's facing, all at
        // pitch -10, so they fan out evenly around it.
        for (int i = 0; i < 3; i++) {
            var dir = Vec3.directionFromRotation(-10, at.getYRot() + 120 * i);
            var s = ShadowBladeEntity.launch(ctx.player,
                    at.getBoundingBox().getCenter().add(dir.scale(0.8)), dir.scale(1.2),
                    dmg, 8, 0.6f, 0, COLOR, false, "slime_spears").style(2);
            // No onHit is set here, so split spears never split again.
            s.pierce = false;
        }
    }

    /** The flask bursts into a lingering cloud that damages and applies one of four debuffs. */
    static void cloud(CastContext ctx, Vec3 at, int variant) {
        final float r = ctx.stat(Stat.RADIUS) * (ctx.has(CATALYST) ? 1.4f : 1f);
        final int dur = Math.round(ctx.stat(Stat.DURATION));
        // Indexed by variant, so callers must pass 0 to 3, and ExperimentFlask uses nextInt(4);
        // the switch below maps any value past 2 to levitation.
        final int[] colors = {0xFF7CE040, 0xFF60B0FF, 0xFFE05050, 0xFFE0E060};
        final var effect = switch (variant) {
            case 0 -> net.minecraft.world.effect.MobEffects.POISON;
            case 1 -> net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN;
            case 2 -> net.minecraft.world.effect.MobEffects.WEAKNESS;
            default -> net.minecraft.world.effect.MobEffects.LEVITATION;
        };
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0),
                0, 0, 0, r, dur, colors[variant]);
        ctx.level.playSound(null, at.x, at.y, at.z, SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);
        // Catalyst adds one immediate hit of triple damage on landing, before any periodic pulse.
        if (ctx.has(CATALYST)) {
            ctx.level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    at.x, at.y + 0.5, at.z, 2, 0.5, 0.2, 0.5, 0);
            for (LivingEntity e : ctx.targetsInSphere(at.add(0, 1, 0), r)) {
                CastContext.dealDamage(ctx.player, e, ctx.stat(Stat.DAMAGE) * 3, null, ExperimentFlask.ID);
            }
        }
        // One pulse every 10 ticks, each delayed by t+1: a duration of 100 gives ten pulses, at
        // ticks 1, 11 and so on up to 91, and a duration of 0 gives none. Each pulse re-reads the
        // stats and CATALYST when it runs.
        for (int t = 0; t < dur; t += 10) {
            Scheduler.after(ctx.level, t + 1, () -> {
                ctx.level.sendParticles(net.minecraft.core.particles.ParticleTypes.EFFECT,
                        at.x, at.y + 0.5, at.z, 18, r * 0.5, 0.4, r * 0.5, 0.02);
                for (LivingEntity e : ctx.targetsInSphere(at.add(0, 1, 0), r)) {
                    CastContext.dealDamage(ctx.player, e, ctx.stat(Stat.DAMAGE), null, ExperimentFlask.ID);
                    // The 30-tick debuff outlasts the 10-tick gap between pulses, so a target that
                    // stays in the cloud keeps it from one pulse to the next.
                    e.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, 30,
                            ctx.has(CATALYST) ? 2 : 1, false, false));
                }
            });
        }
    }

    public static ShadowCharacter create() {
        var abilities = List.<Ability>of(new SlimeSpears(), new SlimeShield(), new ExperimentFlask(),
                new WeaponStorm(), new SwordRain());
        var tree = TreeTemplate.build("eta", SlimeSpears.ID, SlimeShield.ID, ExperimentFlask.ID, WeaponStorm.ID,
                SwordRain.ID, SPLIT, CATALYST, OVERCLOCK);
        // Map.of throws on a duplicate key, so each PassiveStat may appear only once.
        var passives = Map.of(
                PassiveStat.MAX_MANA,        Scaling.of(85, 580, 1.1f),
                PassiveStat.MANA_REGEN,      Scaling.of(2, 14),
                PassiveStat.MAX_HEALTH,      Scaling.of(0, 12),
                PassiveStat.MOVE_SPEED,      Scaling.of(-0.04f, 0.12f),
                PassiveStat.ATTACK_DAMAGE,   Scaling.of(0, 4),
                PassiveStat.ARMOR,           Scaling.of(0, 6),
                PassiveStat.DAMAGE_REDUCTION,Scaling.of(0, 0.12f),
                PassiveStat.RESOURCE_MAX,    Scaling.of(10, 20));
        return new ShadowCharacter(ID, COLOR, abilities, tree, passives)
                .withResource("data", 0xFFE070B0);
    }
}
