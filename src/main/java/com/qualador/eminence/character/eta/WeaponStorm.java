/*
 * The channel shows a spinning ring of sparks above the caster, one per blade. Fire launches that
 * many blades from a matching ring toward the aimed ground point, then schedules an area hit
 * there, timed to their rough arrival. The blades carry DAMAGE and the blast hits with DAMAGE
 * again, so a target can take both.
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
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A ring of weapons gathers overhead during the channel, then converges on
 * the aimed ground point and detonates in an area blast.
 */
public final class WeaponStorm extends Ability {

    public static final String ID = "weapon_storm";

    public WeaponStorm() {
        super(ID, 23, false);
        anim("raise_both", "both_converge");
        scale(Stat.COUNT,     Scaling.of(6, 14));
        scale(Stat.DAMAGE,    Scaling.of(6, 16, 1.10f));
        scale(Stat.RADIUS,    Scaling.of(3, 5));
        scale(Stat.MANA_COST, Scaling.of(35, 25));
        scale(Stat.COOLDOWN,  Scaling.of(320, 200));
    }

    @Override public int channelTicks(AbilityStats r) { return 14; }

    @Override
    public void onChannelTick(CastContext ctx, int tick, int total) {
        super.onChannelTick(ctx, tick, total);
        // The count is re-floored on every tick, and a count of 0 draws nothing.
        int n = ctx.stats.floor(Stat.COUNT);
        var p = ctx.player;
        for (int i = 0; i < n; i++) {
            // The ring turns 0.2 radians per tick. With 6 blades the points sit pi/3 apart at
            // radius 2, 2.4 blocks up.
            double a = tick * 0.2 + Math.PI * 2 * i / n;
            ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(),
                    p.getX() + Math.cos(a) * 2, p.getY() + 2.4, p.getZ() + Math.sin(a) * 2, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public void fire(CastContext ctx) {
        var p = ctx.player;
        var target = Aim.ground(p, 30);
        int n = ctx.stats.floor(Stat.COUNT);
        // A ring of weapons converges on the aimed point.
        for (int i = 0; i < n; i++) {
            // Same even spacing as the channel ring but without the spin, at radius 2 and 2.4
            // blocks up.
            double a = Math.PI * 2 * i / n;
            var from = p.position().add(Math.cos(a) * 2, 2.4, Math.sin(a) * 2);
            // Normalised and then scaled, so every blade moves at the same speed however far away
            // the target is.
            var v = target.subtract(from).normalize().scale(1.8);
            var s = ShadowBladeEntity.launch(p, from, v, ctx.stat(Stat.DAMAGE), 40,
                    1.1f, 0, EtaKit.COLOR, false, id).style(i % 2 == 0 ? 2 : 1);
            s.pierce = false;
            s.breakPower = BlockBreaker.power(ctx);
        }
        // AoE detonation at the impact point after the weapons fly in.
        Scheduler.after(ctx.level, Math.max(2, (int) (target.distanceTo(p.position()) / 1.8)), () -> {
            // The delay is the distance from the player's feet divided by the blade speed of 1.8,
            // truncated, with a minimum of 2. A target 27 blocks away gets the blast after 15
            // ticks.
            for (LivingEntity e : ctx.targetsInSphere(target.add(0, 1, 0), ctx.stat(Stat.RADIUS))) ctx.hit(e, ctx.stat(Stat.DAMAGE));
            // The ring is drawn at 1.3 times the hit radius for 14 ticks.
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, target.add(0, 0.1, 0), 0, 0, 0,
                    ctx.stat(Stat.RADIUS) * 1.3f, 14, EtaKit.COLOR);
        });
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1.2f, 1.2f);
    }
}
