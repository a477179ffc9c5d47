/*
 * Performs an area buff and debuff cast after a fixed channel. In order, it grants frenzy, applies
 * speed and strength to the caster, heals them if they hold SECOND_WIND, then damages, pushes,
 * weakens and slows every target in a sphere, and finally shows two rings and a howl. Each effect
 * reads its duration from the DURATION stat.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Delta III — Hunter's Howl. Raise a wolf howl: gain frenzy, buff yourself,
 * and damage, push back, weaken and slow every enemy around you.
 */
public final class HuntersHowl extends Ability {

    public static final String ID = "hunters_howl";

    public HuntersHowl() {
        super(ID, 13, false);
        anim("delta_howl_wind", "delta_howl");
        scale(Stat.DAMAGE, Scaling.of(8f, 40f, 1.1f));
        scale(Stat.COUNT, Scaling.of(3f, 8.4f));        // frenzy gained
        scale(Stat.RADIUS, Scaling.of(6f, 12f));
        scale(Stat.DURATION, Scaling.of(100f, 200f));   // buff/debuff ticks
        scale(Stat.MANA_COST, Scaling.of(30f, 20f));
        scale(Stat.COOLDOWN, Scaling.of(600f, 300f));   // 30s → 15s
    }

    /**
     * Fixed channel of 14 regardless of stats.
     */
    @Override public int channelTicks(AbilityStats s) { return 14; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Frenzy gain is the COUNT stat passed through stats.floor, which hunt_howl's +2 COUNT
        // raises.
        ShadowService.addResource(p, ctx.stats.floor(Stat.COUNT));
        // Amplifier 1 is Speed II and 0 is Strength I, each lasting dur ticks with particles
        // hidden and the icon shown.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 1, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, dur, 0, false, false, true));
        // SECOND_WIND heals a fifth of max health, e.g. 4 of 20.
        if (ctx.has(DeltaKit.SECOND_WIND)) p.heal(p.getMaxHealth() * 0.2f);

        for (LivingEntity e : ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS))) {
            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                // The push is horizontal because y is zeroed before normalizing.
                Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                Push.push(e, out.x * 1.2, 0.35, out.z * 1.2);
                e.hurtMarked = true;
            }
            // Weakness II and Slowness II land on every target in range even when the hit fails,
            // for half the duration by integer division, e.g. 101 ticks gives 50.
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur / 2, 1, false, false));
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur / 2, 1, false, false));
        }
        // Ground ring at the full radius, plus a chest-high ring at 0.6 of it.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0),
                0, 0, 0, ctx.stat(Stat.RADIUS), 20, DeltaKit.COLOR);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 1.2, 0),
                0, 0, 0, ctx.stat(Stat.RADIUS) * 0.6f, 16, DeltaKit.FRENZY);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WOLF_HOWL,
                SoundSource.PLAYERS, 3.0f, 0.85f);
    }
}
