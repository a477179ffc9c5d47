package com.qualador.eminence.character.eta;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * A defensive self-buff: absorption hearts scaled by the health stat and full
 * knockback resistance for the duration.
 */
public final class SlimeShield extends Ability {

    public static final String ID = "slime_shield";

    public SlimeShield() {
        super(ID, 5, false);
        anim("arms_cross", "shell_burst");
        scale(Stat.HEALTH,    Scaling.of(6, 20));
        scale(Stat.DURATION,  Scaling.of(100, 200));
        scale(Stat.MANA_COST, Scaling.of(20, 14));
        scale(Stat.COOLDOWN,  Scaling.of(300, 180));
    }

    @Override
    public void fire(CastContext ctx) {
        var p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Absorption hearts as the reactive shell.
        int amp = Math.max(0, Math.round(ctx.stat(Stat.HEALTH) / 4) - 1);
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.ABSORPTION, dur, amp, false, false, true));
        // Full knockback resistance until the shield expires.
        var kb = p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            var mid = EminenceMod.id("slime_shield");
            // Clears the modifier left by an earlier cast, because the attribute will not accept a
            // second modifier with the same id.
            kb.removeModifier(mid);
            // Adding 1.0 reaches the attribute's cap, which means no knockback at all.
            var mod = new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    mid, 1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
            kb.addTransientModifier(mod);
            // Removed after the buff's duration, unless a later cast has replaced it.
            Scheduler.after(ctx.level, dur, () -> {
                if (kb.getModifier(mid) == mod) kb.removeModifier(mid);
            });
        }
        // Visual — an aura attached to the player.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(),
                0, 0, 0, 1f, Math.min(dur, 60), EtaKit.COLOR).attachTo(p);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_BLOCK_PLACE, SoundSource.PLAYERS, 1.2f, 0.5f);
    }
}
