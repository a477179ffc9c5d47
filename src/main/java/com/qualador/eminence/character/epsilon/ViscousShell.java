/*
 * Casts a shield that gives absorption and opens a reflection window for the same number of ticks.
 * fire turns the health stat into an absorption level and hands duration and count to
 * EpsilonKit.startReflect, whose onHurt spends one count per reflected hit.
 */
package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Epsilon · Viscous Shell. Grants absorption scaled by {@code health} for {@code duration} ticks and
 * opens a reflection window in which up to {@code count} hits are partly dealt back to the attacker.
 */
public final class ViscousShell extends Ability {

    public static final String ID = "viscous_shell";

    public ViscousShell() {
        super(ID, 23, false);
        anim("arms_cross", "shell_burst");
        scale(Stat.HEALTH, Scaling.of(8, 24));
        scale(Stat.DURATION, Scaling.of(140, 260));
        scale(Stat.COUNT, Scaling.of(4, 10.4f));
        scale(Stat.MANA_COST, Scaling.of(30, 22));
        scale(Stat.COOLDOWN, Scaling.of(500, 320));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        return 6;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Each absorption level is 4 health: HEALTH 8 gives round(2) − 1 = 1, i.e. level II and 8
        // absorption. Values below 6 clamp to 0, one level.
        int amp = Math.max(0, Math.round(ctx.stat(Stat.HEALTH) / 4) - 1);
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, dur, amp, false, false, true));
        // A new cast replaces any window still open for this player, with fresh charges.
        EpsilonKit.startReflect(p, dur, ctx.stats.floor(Stat.COUNT));
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(), 0, 0, 0, 1,
                Math.min(dur, 60), EpsilonKit.COLOR).attachTo(p);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1f, 1.2f);
    }
}
