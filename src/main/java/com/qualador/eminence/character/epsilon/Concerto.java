package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Epsilon · Concerto. Releases {@code count} radial waves around the caster, one every 10 ticks. Each
 * wave damages and slows everything in its sphere and plays a harp triad one step further up the
 * arpeggio. The first and last waves also break blocks. {@code epsilon_crescendo} grows each wave's
 * radius and damage by 25% per beat.
 */
public final class Concerto extends Ability {

    public static final String ID = "concerto";

    /**
     * Maps semitones to harp pitch with 12 as the base pitch 1.0. For example, 0 gives 0.5 and 24
     * gives 2.0, and each semitone multiplies the pitch by 2^(1/12).
     */
    static float note(int semitone) {
        return (float) Math.pow(2D, (semitone - 12) / 12D);
    }

    public Concerto() {
        super(ID, 13, false);
        anim("conduct", "conduct_flourish");
        scale(Stat.COUNT, Scaling.of(3, 5.4f));
        scale(Stat.RADIUS, Scaling.of(5, 9f));
        scale(Stat.DAMAGE, Scaling.of(6, 22, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(35, 25));
        scale(Stat.COOLDOWN, Scaling.of(300, 180));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        return 8;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Floored count, so 3 to 5 waves; a count below 1 schedules nothing.
        final int n = ctx.stats.floor(Stat.COUNT);
        // Arpeggio offsets; the top value, 24, gives pitch 2.0.
        final int[] chord = {0, 4, 7, 12, 16, 19, 24};
        for (int i = 0; i < n; i++) {
            final int k = i;
            // Wave k fires at tick 1 + 10k, so three waves land on ticks 1, 11 and 21.
            Scheduler.after(ctx.level, 1 + i * 10, () -> {
                // Checked when each wave fires, so the caster's death cancels the waves still
                // pending.
                if (!p.isAlive()) return;
                // Crescendo scales wave k by 1 + 0.25k; the third wave (k = 2) gets 1.5x radius
                // and damage.
                float grow = ctx.has(EpsilonKit.CRESCENDO) ? 1f + 0.25f * k : 1f;
                float r = ctx.stat(Stat.RADIUS) * grow;
                // Position is read per wave, so the waves follow a moving caster.
                Vec3 c = p.position().add(0, 1, 0);
                for (LivingEntity e : ctx.targetsInSphere(c, r))
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE) * grow))
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
                // When n is 1 the first and last wave are the same, and blocks break only once.
                if (k == 0 || k == n - 1) BlockBreaker.sweep(ctx, p.position(), r * 0.8f, 2.2f);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, .2, 0),
                        0, 0, 0, r, 14, EpsilonKit.COLOR);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 1.2, 0),
                        0, 0, 0, r * .8f, 12, 0xFFFFFFFF);
                // three harp notes per wave, starting one step higher in the arpeggio each beat
                ctx.level.sendParticles(ParticleTypes.NOTE,
                        c.x, c.y + 1, c.z, 6, 1.2, 0.6, 1.2, 1);
                // The index is clamped to the last chord entry, so late waves repeat the top note.
                for (int j = 0; j < 3; j++)
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.PLAYERS, 1.2f,
                            note(chord[Math.min(chord.length - 1, k + j)]));
            });
        }
    }
}
