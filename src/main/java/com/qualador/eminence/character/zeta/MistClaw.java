/*
 * Three claw cuts a few ticks apart in front of the caster, optionally after a dash. A charge
 * above 0.3 first pushes the player forward along their yaw. The cuts at delays 2, 5 and 8 each
 * reread the eye and look direction, so turning between cuts turns the cone. Each cut hits,
 * bleeds, breaks blocks and swings alternating hands.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Three quick claw cuts in a cone ahead. A charged cast dashes forward first; with BLEED the
 * hits also bleed.
 */
public final class MistClaw extends Ability {
    public static final String ID = "mist_claw";
    /**
     * Cosine of the cone's 60 degree half-angle, 0.5; a target passes when its direction dotted
     * with the look is at least this.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(60));

    public MistClaw() {
        super(ID, 1, false);
        anim("crouch", "claws");
        scale(Stat.DAMAGE, Scaling.of(2.5f, 9, 1.1f));
        scale(Stat.RADIUS, Scaling.of(2.8f, 4.5f));
        scale(Stat.MANA_COST, Scaling.of(7, 5));
        scale(Stat.COOLDOWN, Scaling.of(22, 12));
    }

    @Override
    public int chargeMin(AbilityStats s) {
        return 3;
    }

    @Override
    public int chargeMax(AbilityStats s) {
        return 18;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Charged: a small dash into the claws.
        if (ctx.charge > 0.3f) {
            // The push grows with charge; for example, charge 0.5 gives a horizontal speed of 1.3.
            Vec3 f = Vec3.directionFromRotation(0, p.getYRot()).scale(0.9 + ctx.charge * 0.8);
            p.setDeltaMovement(f.x, 0.1, f.z);
            // Flags the velocity change so the server sends it to the player's client.
            p.hurtMarked = true;
            ctx.level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(0.5), p.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
        }
        for (int k = 0; k < 3; k++) {
            final int i = k;
            Scheduler.after(ctx.level, 2 + i * 3, () -> {
                if (!p.isAlive()) return;
                Vec3 eye = p.getEyePosition();
                Vec3 look = p.getLookAngle();
                float r = ctx.stat(Stat.RADIUS);
                for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(r))) {
                    Vec3 c = e.getBoundingBox().getCenter();
                    Vec3 to = c.subtract(eye);
                    // Reach adds half the target's width, so a wide mob whose centre sits just
                    // beyond RADIUS still counts.
                    if (to.length() > r + e.getBbWidth() * 0.5) continue;
                    // Within 1.2 blocks the cone test is skipped, so a target pressed against the
                    // caster is hit at any angle.
                    if (to.length() > 1.2 && to.normalize().dot(look) < CONE_COS) continue;
                    // Bleed only follows a hit that landed; for example, DAMAGE 5 adds four bleed
                    // hits of 1.5.
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE)) && ctx.has("zeta_bleed")) {
                        ZetaKit.bleed(p, e, ctx.stat(Stat.DAMAGE) * 0.3f, 4);
                    }
                }
                BlockBreaker.cone(ctx, eye, look, r, 50);
                // Alternating cuts.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(1.4)).add(0, -0.2, 0),
                    p.getYRot(), p.getXRot(), i == 1 ? -60 : 60, 0.9f + r * 0.12f, 5, ZetaKit.COLOR);
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLADE_HIT.get(),
                    SoundSource.PLAYERS, 0.7f, 1.4f + i * 0.1f);
                // Cuts 0 and 2 swing the main hand, cut 1 the off hand.
                p.swing(i % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            });
        }
    }
}
