/*
 * Casting buffs every player and every ShadowSoldier inside a box grown by the RADIUS stat around
 * the caster, then summons a fan of soldiers beside the caster. One rounded DURATION value sets
 * the buff length and the summoned soldiers' lifespan, so the two match. The same RADIUS sizes
 * both entity searches and the ring effect.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.ShadowSoldier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/** γ Directive — buffs nearby players and shadow soldiers, then summons soldier vanguards in a fan. */
public final class Directive extends Ability {
    public static final String ID = "directive";

    public Directive() {
        super(ID, 23, false);
        anim("order_ready", "order_point");
        scale(Stat.DURATION, Scaling.of(200, 400));
        scale(Stat.RADIUS, Scaling.of(8, 14));
        scale(Stat.COUNT, Scaling.of(1, 3.4f));
        scale(Stat.DAMAGE, Scaling.of(5, 14));
        scale(Stat.HEALTH, Scaling.of(30, 70));
        scale(Stat.MANA_COST, Scaling.of(45, 30));
        scale(Stat.COOLDOWN, Scaling.of(900, 600));
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        return 12;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Party blessing.
        for (ServerPlayer ally : ctx.level
                .getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(ctx.stat(Stat.RADIUS)))) {
            // Amplifier 1 is Strength II. The final true flag shows the effect icon, which the
            // soldier buff below leaves out.
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, dur, 1, false, false, true));
            ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 0, false, false, true));
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 0, false, false, true));
        }
        for (ShadowSoldier s : ctx.level
                .getEntitiesOfClass(ShadowSoldier.class, p.getBoundingBox().inflate(ctx.stat(Stat.RADIUS)))) {
            s.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, dur, 1, false, false));
        }
        // Summon soldier vanguards in a fan.
        int n = ctx.stats.floor(Stat.COUNT);
        for (int i = 0; i < n; i++) {
            // Soldier i is turned by (i - (n-1)/2) * 60 degrees from a centre at yaw plus 90, so
            // the fan stays symmetric: n=1 gives 0, n=2 gives -30 and +30, and n=3 gives -60, 0
            // and +60.
            double a = Math.toRadians(p.getYRot() + 90 + (i - (n - 1) / 2.0) * 60);
            // (-sin, cos) is the horizontal direction for that angle, which places each soldier
            // 2.2 blocks from the caster at the caster's height.
            Vec3 at = p.position().add(-Math.sin(a) * 2.2, 0, Math.cos(a) * 2.2);
            ShadowSoldier.summon(p, at, ctx.stat(Stat.DAMAGE), ctx.stat(Stat.HEALTH), dur);
        }
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0,
                ctx.stat(Stat.RADIUS), 20, GammaKit.COLOR);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                SoundSource.PLAYERS, 1.2f, 1.4f);
    }
}
