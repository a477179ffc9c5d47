/*
 * Casts a timed shadow-blade storm on a ground point the caster aims at. After a fixed channel,
 * fire queues three sets of Scheduler tasks: a pull-and-slow pulse every 4 ticks, one blade drop
 * per count spread over the duration, and a finale that deals triple damage inside the radius.
 * Every task keeps the aim point from cast time, so the storm stays put if the caster moves.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A sustained barrage that scales with rank. Brief channel, then a storm of shadow blades rains
 * across the aimed zone for a few seconds, up to 40 blades, ending in a pillar that hits
 * everything still inside.
 */
public final class AbyssalRain extends Ability {

    public static final String ID = "abyssal_rain";

    private static final double MAX_TARGET = 36.0;
    private static final double HEIGHT = 8.0;

    public AbyssalRain() {
        super(ID, 22, false);
        anim("raise_hand", "point");
        scale(Stat.COUNT, Scaling.of(6, 40));
        scale(Stat.RADIUS, Scaling.of(3, 9));
        scale(Stat.DAMAGE, Scaling.of(6, 18, 1.1f));
        scale(Stat.DURATION, Scaling.of(30, 60));      // ~1.5s → 3s
        scale(Stat.MANA_COST, Scaling.of(60, 45));
        scale(Stat.COOLDOWN, Scaling.of(300, 160));
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        // Fixed channel length; the rank stats are ignored.
        return 14;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 ground = Aim.ground(p, MAX_TARGET);
        int count = ctx.stats.floor(Stat.COUNT);
        float radius = ctx.stat(Stat.RADIUS);
        float dmg = ctx.stat(Stat.DAMAGE);
        // Rounded to whole ticks and kept at least 1, so the pulse loop always schedules one pulse
        // (t = 6 < 7).
        int duration = Math.max(1, Math.round(ctx.stat(Stat.DURATION)));
        Vec3 sky = ground.add(0, HEIGHT, 0);

        // The storm: a coloured portal in the sky, a target ring marking the zone.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PORTAL, sky, 0, 0, 0,
                radius + 1.5f, duration + 16, ctx.character.color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, ground.add(0, 0.1, 0), 0, 0, 0,
                radius, duration + 10, ctx.character.color);
        ctx.level.playSound(null, ground.x, ground.y, ground.z,
                ModSounds.RAIN.get(), SoundSource.PLAYERS, 1.5f, 1.0f);

        // Every 4 ticks the zone pulls enemies toward its centre and slows them.
        for (int t = 6; t < duration + 6; t += 4) {
            Scheduler.after(ctx.level, t, () -> {
                for (LivingEntity e : ctx.targetsInSphere(ground, radius * 1.5)) {
                    Vec3 in = ground.subtract(e.position()).multiply(1, 0, 1);
                    // Skips the pull within about 0.7 blocks of the centre, where the direction
                    // would flip back and forth; slowness still applies.
                    if (in.lengthSqr() > 0.5) {
                        Vec3 v = in.normalize().scale(0.22);
                        // Keeps 60% of horizontal momentum and adds 0.22 inward without changing
                        // vertical motion; hurtMarked makes the server send the new velocity to
                        // clients.
                        Push.set(e, e.getDeltaMovement().multiply(0.6, 1, 0.6).add(v.x, 0, v.z));
                        e.hurtMarked = true;
                    }
                    // Renewed every 4-tick pulse, so the 10-tick Slowness III never lapses while
                    // the storm lasts.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 2, false, false));
                }
            });
        }

        // Finale: a black pillar erupts under the storm and hits whoever has been pulled into the zone.
        Scheduler.after(ctx.level, duration + 10, () -> {
            // Fires at duration + 10, after the last blade, which is scheduled no later than
            // duration + 5.
            if (!p.isAlive()) return;
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, ground, 0, 0, 0,
                    radius * 0.4f, 14, ctx.character.color);
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, ground.add(0, 0.1, 0), 0, 0, 0,
                    radius * 1.3f, 14, ctx.character.color);
            for (LivingEntity e : ctx.targetsInSphere(ground, radius)) {
                // Clears damage immunity left by blade hits so the finale's damage still lands.
                e.invulnerableTime = 0;
                ctx.hit(e, dmg * 3f);
            }
            ctx.level.playSound(null, ground.x, ground.y, ground.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 1.4f);
        });

        // Blades are spread evenly over the rainfall, each dropping from a random point under the portal.
        RandomSource rnd = p.getRandom();
        for (int i = 0; i < count; i++) {
            // The multiplication runs before the division. With duration 60 and 40 blades, blade 1
            // falls at 7 and blade 39 at 6 + 2340/40 = 64. A count of zero never enters the loop,
            // so it never divides by zero.
            int delay = 6 + i * duration / count;
            Scheduler.after(ctx.level, delay, () -> {
                if (!p.isAlive() || p.level() != ctx.level) return;
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root of the random value spreads spawn points evenly over the disc
                // area instead of bunching them at the centre.
                double d = Math.sqrt(rnd.nextDouble()) * radius;
                Vec3 from = sky.add(Math.cos(a) * d, rnd.nextDouble() * 1.5, Math.sin(a) * d);
                // Falls at 1.6 downward with up to 0.075 horizontal drift each way.
                Vec3 vel = new Vec3((rnd.nextDouble() - 0.5) * 0.15, -1.6, (rnd.nextDouble() - 0.5) * 0.15);
                ShadowBladeEntity.launch(p, from, vel, dmg, 14f, 1.7f,
                        rnd.nextFloat() * 360f, ctx.character.color, false, id)
                        .breakPower = BlockBreaker.power(ctx);
            });
        }
    }
}
