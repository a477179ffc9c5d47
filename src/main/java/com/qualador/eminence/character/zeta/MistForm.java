/*
 * Grants invisibility, speed and brief invulnerability, and marks the caster hidden for Ambush. It
 * also leaves a damaging mist where the cast began. The cloud's centre and radius are captured
 * once, so it stays put while the caster moves, and queued tasks damage targets inside it every 10
 * ticks for the duration.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Invisibility and speed for the duration, marks the caster hidden, and leaves a damaging mist behind. */
public final class MistForm extends Ability {
    public static final String ID = "mist_form";

    public MistForm() {
        super(ID, 5, false);
        anim("crouch", "dash");
        scale(Stat.DURATION, Scaling.of(30, 80));
        scale(Stat.DAMAGE, Scaling.of(2, 8));
        scale(Stat.RADIUS, Scaling.of(2.5f, 4.5f));
        scale(Stat.MANA_COST, Scaling.of(18, 12));
        scale(Stat.COOLDOWN, Scaling.of(220, 120));
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Not ambient, with particles hidden but the icon shown.
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, dur, 0, false, false, true));
        // Amplifier 2 is Speed III.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 2, false, false, true));
        // Invulnerability is capped at 30 ticks; DURATION 80 still gives only 30.
        ShadowService.grantIframes(p, Math.min(dur, 30));
        // Same length as the effects, so Ambush gets its bonus for as long as the invisibility was
        // granted.
        ZetaKit.hideUntil(p, dur);
        // A damaging mist cloud where the cast began.
        Vec3 c = p.position();
        float r = ctx.stat(Stat.RADIUS);
        // Pulses come at delays 1, 11, 21, …; DURATION 30 gives three.
        for (int t = 0; t < dur; t += 10) {
            Scheduler.after(ctx.level, t + 1, () -> {
                ctx.level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.6, c.z, 14, r * 0.5, 0.5, r * 0.5, 0.005);
                for (LivingEntity e : ctx.targetsInSphere(c.add(0, 1, 0), r)) {
                    CastContext.dealDamage(p, e, ctx.stat(Stat.DAMAGE), null, "mist_form");
                }
            });
        }
        ctx.level.playSound(null, c.x, c.y, c.z, SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.2f, 1.4f);
    }
}
