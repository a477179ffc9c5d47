/*
 * Fires a burst of darts two ticks apart, one more dart for each step of charge. With the
 * precision skill, a target is picked once at cast time, the one most in line with the crosshair,
 * and every dart homes on it. Each dart re-reads the caster's current look when it launches, so
 * turning during the burst steers later darts.
 */
package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.BlockBreaker;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Epsilon · Precise Needle. Charged rapid darts, fired two ticks apart with a small lateral spread.
 * Charge adds up to three extra darts. With {@code epsilon_precision} the darts home in on the enemy
 * closest to the crosshair at cast time.
 */
public final class PreciseNeedle extends Ability {

    public static final String ID = "precise_needle";

    public PreciseNeedle() {
        super(ID, 1, false);
        anim("needle_aim", "needle_flick");
        scale(Stat.COUNT, Scaling.of(1, 3.4f));
        scale(Stat.DAMAGE, Scaling.of(3, 9, 1.1f));
        scale(Stat.RANGE, Scaling.of(28, 50));
        scale(Stat.MANA_COST, Scaling.of(7, 5));
        scale(Stat.COOLDOWN, Scaling.of(22, 12));
    }

    @Override
    public int chargeMin(AbilityStats s) {
        // Charge bounds in ticks, read by the charging code outside this class.
        return 3;
    }

    @Override
    public int chargeMax(AbilityStats s) {
        return 22;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Extra darts are charge × 3 rounded, e.g. a charge of 0.5 gives round(1.5) = 2 more.
        int n = ctx.stats.floor(Stat.COUNT) + Math.round(ctx.charge * 3);
        LivingEntity lock = null;
        if (ctx.has(EpsilonKit.PRECISION)) {
            List<LivingEntity> list = ctx.targetsIn(p.getBoundingBox().inflate(ctx.stat(Stat.RANGE)));
            Vec3 look = p.getLookAngle();
            // Only targets whose direction dot look exceeds 0.93, about 21.6° off the crosshair,
            // can be locked; the most aligned one wins.
            double best = 0.93;
            for (LivingEntity e : list) {
                double dot = e.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize().dot(look);
                if (dot > best) {
                    best = dot;
                    lock = e;
                }
            }
        }
        // A final copy is needed so the scheduled lambdas can capture the lock.
        final LivingEntity target = lock;
        for (int i = 0; i < n; i++) {
            final int k = i;
            Scheduler.after(ctx.level, 1 + i * 2, () -> {
                if (!p.isAlive()) return;
                Vec3 dir = p.getLookAngle();
                // k % 3 − 1 cycles −1, 0, 1, so darts alternate left, centre and right by 0.35
                // blocks, square to the horizontal look.
                Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize().scale(((k % 3) - 1) * 0.35);
                Vec3 from = p.getEyePosition().add(dir.scale(1.1)).add(side).add(0, -0.1, 0);
                ShadowBladeEntity b = ShadowBladeEntity.launch(p, from,
                        Aim.toward(p, from, ctx.stat(Stat.RANGE)).scale(2.6), ctx.stat(Stat.DAMAGE),
                        ctx.stat(Stat.RANGE), 0.8f, 0f, EpsilonKit.COLOR, false, ID).style(1);
                b.pierce = false;
                b.breakPower = BlockBreaker.power(ctx);
                // Null when there is no precision skill or no target passed the 0.93 test.
                b.homing = target;
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8f, 1.6f + k * 0.08f);
            });
        }
    }
}
