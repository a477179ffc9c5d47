/*
 * Channelled finale that makes the caster invisible and invulnerable while mist pulses deal true
 * damage around the point where the cast began. A ring of blades follows the pulses. Pulses come
 * every 10 ticks, and the last deals double damage and sweeps blocks. The protection, ring effect
 * and blade volley all take their timing from the pulse count, so they line up.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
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
 * Channelled ultimate. Invisible and invulnerable through a series of mist pulses that deal
 * true damage around the cast point; the last pulse hits double and breaks blocks, then a ring
 * of 16 blades flies out.
 */
public final class MistRequiem extends Ability {
    public static final String ID = "mist_requiem";

    public MistRequiem() {
        super(ID, 40, true);
        anim("raise_both", "atomic_release");
        scale(Stat.DAMAGE, Scaling.of(60, 180, 1.1f));
        scale(Stat.RADIUS, Scaling.of(10, 18));
        scale(Stat.COUNT, Scaling.of(5, 7)); // mist pulses
        scale(Stat.CHANNEL, Scaling.of(50, 32));
        scale(Stat.MANA_COST, Scaling.of(200, 150));
        scale(Stat.COOLDOWN, Scaling.of(2400, 1500));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        // At least 10 ticks of channel, however low CHANNEL scales.
        return Math.max(10, s.getInt(Stat.CHANNEL));
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        Vec3 c = p.position();
        int pulses = ctx.stats.floor(Stat.COUNT);
        // Lasts pulses×10+10 ticks; with 5 pulses that is 60, which outlasts the last pulse at
        // tick 42 and the blade ring at 56. The final false hides the effect icon.
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, pulses * 10 + 10, 0, false, false, false));
        ShadowService.grantIframes(p, pulses * 10 + 10);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c.add(0, 0.2, 0), 0, 0, 0, r, pulses * 10 + 10, ZetaKit.COLOR);
        ctx.level.playSound(null, c.x, c.y, c.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
            SoundSource.PLAYERS, 2.5f, 0.6f);

        for (int i = 0; i < pulses; i++) {
            final int k = i;
            // Delays are 2, 12, 22, …, so pulse k lands at 2+10k.
            Scheduler.after(ctx.level, 2 + i * 10, () -> {
                ctx.level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 1, c.z, 120, r * 0.55, 1.2, r * 0.55, 0.01);
                ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), c.x, c.y + 1, c.z, 40, r * 0.5, 1, r * 0.5, 0.05);
                // Collects 5% of the damage of each hit that dealTrueDamage reports as landed, and
                // heals it once per pulse.
                float healed = 0;
                for (LivingEntity e : ctx.targetsInSphere(c.add(0, 1, 0), r)) {
                    // Example: DAMAGE 60 deals 60 per pulse and 120 on the last.
                    float d = ctx.stat(Stat.DAMAGE) * (k == pulses - 1 ? 2f : 1f);
                    if (CastContext.dealTrueDamage(p, e, d, null, id)) healed += d * 0.05f;
                }
                if (ctx.has("zeta_requiem") && healed > 0) p.heal(healed);
                if (k == pulses - 1) BlockBreaker.sweep(ctx, c, r * 0.6f, 3f); // only the finale rends stone
                ctx.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1.5f, 0.6f + k * 0.1f);
            });
        }
        // Fourteen ticks after the last pulse; with 5 pulses, tick 56.
        Scheduler.after(ctx.level, pulses * 10 + 6, () -> {
            // Skipped if the caster died during the pulses.
            if (!p.isAlive()) return;
            // The muster: a ring of blades.
            for (int i = 0; i < 16; i++) {
                // 16 steps of 22.5 degrees cover the full circle evenly.
                Vec3 dir = Vec3.directionFromRotation(0, i * 22.5f);
                // Blades start from the caster's current position rather than the cast point, 0.8
                // blocks out along each direction.
                ShadowBladeEntity.launch(p, p.position().add(0, 1.2, 0).add(dir.scale(0.8)),
                    dir.scale(1.4), ctx.stat(Stat.DAMAGE), r, 1.6f, 90f, ZetaKit.COLOR, true, id);
            }
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SWEEP.get(),
                SoundSource.PLAYERS, 2f, 1.2f);
        });
    }
}
