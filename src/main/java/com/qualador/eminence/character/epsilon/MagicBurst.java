/*
 * Fires a short-range palm blast that hits every target in range inside a cone around the look
 * direction. Targets are first gathered from a box around the caster and then filtered by distance
 * and angle. Blocks are broken along the centre line, and arcs, sparks and a sound mark the blast.
 */
package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Epsilon · Magic Burst. A palm blast that damages and knocks back everything within range inside a
 * 50° cone in front of the caster, and breaks blocks along the line of sight.
 */
public final class MagicBurst extends Ability {

    public static final String ID = "magic_burst";
    /**
     * Cosine of the cone's half-angle: a target passes when its direction is within 50° of the
     * look vector, so the cone is 100° wide.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(50));

    public MagicBurst() {
        super(ID, 5, false);
        anim("palm_ready", "palm_push");
        scale(Stat.DAMAGE, Scaling.of(6, 26, 1.1f));
        scale(Stat.RANGE, Scaling.of(5, 8));
        scale(Stat.MANA_COST, Scaling.of(14, 10));
        scale(Stat.COOLDOWN, Scaling.of(120, 60));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        return 5;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        float range = ctx.stat(Stat.RANGE);
        // The inflated box is a cube, so its corners reach past range; the distance check below
        // trims them.
        for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(range))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // Distance runs from the eye to the target's box centre, not to its feet.
            if (to.length() > range || to.normalize().dot(look) < CONE_COS) continue;
            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                // Knockback follows the horizontal part of the look with a fixed 0.45 lift, and
                // applies only when the hit lands.
                Push.push(e, look.x * 1.8, 0.45, look.z * 1.8);
                e.hurtMarked = true;
            }
        }
        // breaks blocks along the centre line of the burst
        BlockBreaker.line(p, ctx.level, eye.add(look.scale(1.5)), eye.add(look.scale(range)), 1.2f, BlockBreaker.power(ctx));
        for (int i = 1; i <= 3; i++) {
            // Arcs sit at range / 3.5 times 1, 2 and 3; at range 8 that is about 2.3, 4.6 and 6.9
            // blocks, and each is larger than the one before.
            Vec3 at = eye.add(look.scale(range * i / 3.5));
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, at, p.getYRot(), p.getXRot(), 0,
                    0.6f + i * .5f, 6 + i, EpsilonKit.COLOR);
        }
        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(),
                eye.x + look.x * 2, eye.y + look.y * 2, eye.z + look.z * 2, 20, 0.5, 0.5, 0.5, 0.3);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.8f, 1.8f);
    }
}
