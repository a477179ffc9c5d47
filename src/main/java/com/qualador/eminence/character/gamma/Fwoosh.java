/*
 * Releasing the charge hits every target within RADIUS of the eyes and inside a forward cone,
 * knocks back those hit along the look direction, then shows an arc, a shout message and a sweep
 * sound. When the charge is full or the FWOOSH upgrade is owned, four delayed bursts follow along
 * the horizontal facing. Each burst deals part of the damage and breaks blocks.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * γ Nino fwoosh — hold to charge a stronger shockwave; release to blast. A fully
 * charged shot (or the fwoosh upgrade) also leaves four staggered explosions along
 * the facing direction.
 */
public final class Fwoosh extends Ability {
    public static final String ID = "fwoosh";
    /**
     * This is the cosine of the half-angle. A target more than 75 degrees off the look vector,
     * outside a 150-degree cone in all, fails the dot-product test.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(75));

    public Fwoosh() {
        super(ID, 1, false);
        anim("raise_both", "slash_big");
        scale(Stat.DAMAGE, Scaling.of(6, 20, 1.1f));
        scale(Stat.RADIUS, Scaling.of(3.5f, 6));
        scale(Stat.RANGE, Scaling.of(8, 16));
        scale(Stat.MANA_COST, Scaling.of(12, 9));
        scale(Stat.COOLDOWN, Scaling.of(40, 24));
    }

    @Override
    public int chargeMin(AbilityStats stats) {
        return 4;
    }

    @Override
    public int chargeMax(AbilityStats stats) {
        return 24;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        float r = ctx.stat(Stat.RADIUS);
        // The inflated box is only a coarse filter; the two checks below trim it to a sphere and a
        // cone.
        for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(r))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // Adding half the target's width lets a wide mob whose centre sits just past the
            // radius still be hit.
            if (to.length() > r + e.getBbWidth() * 0.5) continue;
            // A target within 1.2 blocks skips the cone test, so something pressed against the
            // caster is hit whichever side it stands on.
            if (to.length() > 1.2 && to.normalize().dot(look) < CONE_COS) continue;
            // Knockback applies only when the hit lands. Setting hurtMarked makes the server send
            // the new velocity to clients.
            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                Push.push(e, look.x * 1.1, 0.4, look.z * 1.1);
                e.hurtMarked = true;
            }
        }
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(1.8)).add(0, -0.3, 0), p.getYRot(),
                p.getXRot(), 85, 1.4f + r * 0.2f, 8, GammaKit.COLOR);
        p.displayClientMessage(
                Component.translatable("ability.eminence.fwoosh.shout").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SWEEP.get(), SoundSource.PLAYERS,
                1.3f, 0.6f);
        // Charged signature — four bursts along the facing direction.
        if (ctx.charge >= 0.99f || ctx.has(GammaKit.FWOOSH)) {
            // Pitch is forced to 0 so the bursts run flat along the ground even when the caster
            // looks up or down.
            Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
            float len = ctx.stat(Stat.RANGE);
            for (int i = 1; i <= 4; i++) {
                // This copies i because the lambda can only capture an effectively final variable.
                int k = i;
                // Bursts land at ticks 2, 4, 6 and 8, at a quarter, a half, three quarters and all
                // of RANGE; with RANGE 16 that is 4, 8, 12 and 16 blocks. Each burst reads the
                // caster's position when it runs, so the bursts follow the caster along a
                // direction fixed at cast time.
                Scheduler.after(ctx.level, i * 2, () -> {
                    Vec3 at = p.position().add(fwd.scale(len * k / 4.0));
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 2.2f, 10,
                            GammaKit.COLOR);
                    ctx.level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.4,
                            at.z, 1, 0, 0, 0, 0);
                    for (LivingEntity e : ctx.targetsInSphere(at.add(0, 1, 0), 2.4))
                        CastContext.dealDamage(p, e, ctx.stat(Stat.DAMAGE) * 0.6f, null, ID);
                    BlockBreaker.sphere(p, ctx.level, at.add(0, 0.5, 0), 1.3f, BlockBreaker.power(ctx));
                });
            }
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 1, 1.4f);
        }
    }
}
