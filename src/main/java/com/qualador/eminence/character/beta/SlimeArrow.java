/*
 * Fires one blade from just ahead of and below the eye, re-aimed by Aim.toward within RANGE. The
 * charge fraction ctx.charge raises the launch speed, one float launch parameter and the shot
 * sound's pitch, and only a full charge makes the blade pierce. A hit spawns a small particle
 * burst on the target.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Slime Arrow. Beta's default charged shot: a longer draw makes the arrow
 * faster and bigger, and a full draw lets it pierce.
 */
public final class SlimeArrow extends Ability {
    public static final String ID = "slime_arrow";

    public SlimeArrow() {
        super(ID, 5, false);
        anim("bow_draw", "bow_release");
        scale(Stat.DAMAGE, Scaling.of(5, 22, 1.10f));
        scale(Stat.RANGE, Scaling.of(24f, 48f));
        scale(Stat.MANA_COST, Scaling.of(10, 7));
        scale(Stat.COOLDOWN, Scaling.of(30, 16));
    }

    @Override public int chargeMin(AbilityStats stats) { return 6; }
    @Override public int chargeMax(AbilityStats stats) { return 30; }
    @Override public float chargeBonus() { return 1.5f; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 dir = p.getLookAngle();
        // The start point is 1.2 blocks along the look vector and 0.15 lower. The direction is
        // then recomputed from that point, so the blade heads for what Aim.toward resolves rather
        // than the raw look vector.
        Vec3 from = p.getEyePosition().add(dir.scale(1.2)).add(0, -0.15, 0);
        dir = Aim.toward(p, from, ctx.stat(Stat.RANGE));
        // Speed is 2.2 plus 1.4 times charge, so a charge of 0.5 gives 2.9 and a charge of 1 gives
        // 3.6. The following float argument grows from 1.0 by 0.6 per unit of charge.
        ShadowBladeEntity arrow = ShadowBladeEntity.launch(p, from, dir.scale(2.2 + ctx.charge * 1.4),
                ctx.stat(Stat.DAMAGE), ctx.stat(Stat.RANGE), 1.0f + ctx.charge * 0.6f, 0f,
                BetaKit.COLOR, false, id).style(1);
        // Any charge of 0.99 or more counts as full and enables piercing.
        arrow.pierce = ctx.charge >= 0.99f;
        arrow.breakPower = BlockBreaker.power(ctx);
        // The hit callback captures ctx, so the particles appear in the cast's level at 60% of the
        // target's height.
        arrow.onHit = e -> ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(),
                e.getX(), e.getY(0.6), e.getZ(), 8, 0.2, 0.2, 0.2, 0.25);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, 1.0f, 0.8f + ctx.charge * 0.5f);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLADE_FLY.get(),
                SoundSource.PLAYERS, 0.6f, 1.6f);
    }
}
