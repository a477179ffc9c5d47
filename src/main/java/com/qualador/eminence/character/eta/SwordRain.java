/*
 * Signature rain. During a channel of at least 10 ticks it scatters sparks 16 blocks above the
 * caster, within the radius. On fire it opens a portal at that height and schedules falling blades
 * over roughly 40 ticks. Blade positions are anchored to where the player stood when firing, even
 * if they move afterwards, while stats are re-read in each scheduled task. Each blade slows what
 * it hits and breaks blocks at a quarter of signature power, and ShadowService.grantIframes is
 * called for the caster with 20.
 */
package com.qualador.eminence.character.eta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Eta's signature — after a channel, swords rain down from a portal above
 * across a wide radius, slowing whatever they hit. Overclock doubles the count.
 */
public final class SwordRain extends Ability {

    public static final String ID = "sword_rain";

    public SwordRain() {
        super(ID, 40, true);
        anim("raise_both", "rain_down");
        scale(Stat.COUNT,     Scaling.of(60, 120));
        scale(Stat.RADIUS,    Scaling.of(10, 18));
        scale(Stat.DAMAGE,    Scaling.of(12, 30, 1.10f));
        scale(Stat.CHANNEL,   Scaling.of(60, 40));
        scale(Stat.MANA_COST, Scaling.of(210, 160));
        scale(Stat.COOLDOWN,  Scaling.of(2600, 1600));
    }

    @Override public int channelTicks(AbilityStats r) { return Math.max(10, r.getInt(Stat.CHANNEL)); }

    @Override
    public void onChannelTick(CastContext ctx, int tick, int total) {
        super.onChannelTick(ctx, tick, total);
        // Sparks appear only on every fourth tick, six per burst.
        if (tick % 4 != 0) return;
        var p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        var rnd = p.getRandom();
        for (int i = 0; i < 6; i++) {
            // Taking the square root spreads the points evenly over the disc's area instead of
            // bunching them near the centre.
            double a = rnd.nextDouble() * Math.PI * 2, d = Math.sqrt(rnd.nextDouble()) * r;
            ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(),
                    p.getX() + Math.cos(a) * d, p.getY() + 16, p.getZ() + Math.sin(a) * d, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public void fire(CastContext ctx) {
        var p = ctx.player;
        var c = p.position();
        float r = ctx.stat(Stat.RADIUS);
        // Overclock doubles the floored count, so COUNT 60 gives 120 blades.
        int n = ctx.stats.floor(Stat.COUNT) * (ctx.has(EtaKit.OVERCLOCK) ? 2 : 1);
        var rnd = p.getRandom();
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PORTAL, c.add(0, 16, 0), 0, 0, 0, r, 60, EtaKit.COLOR);
        for (int i = 0; i < n; i++) {
            // The integer delay 4 + i*40/n spreads blades over ticks 4 to 43. With n = 120, blades
            // 0 to 2 all fall on tick 4, blade 3 on tick 5 and blade 119 on tick 43.
            Scheduler.after(ctx.level, 4 + i * 40 / Math.max(1, n), () -> {
                if (!p.isAlive()) return;
                var at = Aim.scatter(ctx, c, r, 0.55).add(0, 16, 0);
                // Launched straight down from the portal's height.
                var s = ShadowBladeEntity.launch(p, at, new Vec3(0, -2.4, 0), ctx.stat(Stat.DAMAGE),
                        22, 1.4f, 0, EtaKit.COLOR, false, id).style(rnd.nextBoolean() ? 2 : 1);
                // Each target hit gets slowness at amplifier 4 for 30 ticks.
                s.onHit = e -> e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 30, 4, false, false));
                s.breakPower = BlockBreaker.signaturePower(ctx) * 0.25f;
            });
        }
        ctx.level.playSound(null, c.x, c.y, c.z, SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 2f, 0.7f);
        ShadowService.grantIframes(p, 20);
    }
}
