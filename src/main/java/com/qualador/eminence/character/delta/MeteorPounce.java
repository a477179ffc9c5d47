/*
 * Carries out a leap-and-slam form ability. fire ray-casts the aimed landing point, launches the
 * player toward it, clears fall distance, grants brief invulnerability and starts waitForLanding.
 * That method reschedules itself every tick with a growing counter, forcing a fast descent once
 * falling. It ends on ground contact, water or timeout with one shockwave: hits and launches, two
 * frenzy, a sphere of broken blocks, rings, sound and a distance-scaled screen shake sent to
 * nearby players.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Delta — Meteor Pounce. Leap toward the aimed point, then slam back down:
 * brief invulnerability, a forced fast drop, block breaking and a shockwave
 * that damages and launches nearby enemies.
 */
public final class MeteorPounce extends Ability {

    public static final String ID = "meteor_pounce";

    public MeteorPounce() {
        super(ID, 40, false);
        anim("delta_crouch", "delta_meteor");
        // Channel 8 ticks, then leap toward the clipped landing point and plunge.
        scale(Stat.RANGE, Scaling.of(20f, 30f));
        scale(Stat.RADIUS, Scaling.of(6f, 8f));
        scale(Stat.DAMAGE, Scaling.of(60f, 140f, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(15f, 10f));
        scale(Stat.COOLDOWN, Scaling.of(80f, 50f));
    }

    @Override public int channelTicks(AbilityStats s) { return 8; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        Vec3 far = eye.add(p.getLookAngle().scale(ctx.stat(Stat.RANGE)));
        // Ray runs from the eye along the look for RANGE blocks, stopping on block collision
        // shapes and ignoring fluids; on a miss the far end becomes the target.
        BlockHitResult bh = ctx.level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 target = bh.getType() == HitResult.Type.MISS ? far : bh.getLocation();

        Vec3 d = target.subtract(p.position());
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        double t = 16.0;
        // Horizontal speed covers the offset in 16 ticks plus 10%, and vertical speed is at least
        // 0.7. E.g. a level target 24 blocks away gives 24 / 16 × 1.1 = 1.65 across and max(0.7,
        // 0.35 + 0.48) = 0.83 up.
        p.setDeltaMovement(d.x / t * 1.1, Math.max(0.7, d.y / t + 0.35 + horiz * 0.02), d.z / t * 1.1);
        p.hurtMarked = true;
        // Fall distance is cleared here and again on every poll tick, keeping it at zero through
        // the flight.
        p.resetFallDistance();
        ShadowService.grantIframes(p, 10);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_ROAR.get(),
                SoundSource.PLAYERS, 1.5f, 1.3f);

        waitForLanding(ctx, 0);
    }

    /**
     * Polls once per tick by rescheduling itself with waited one higher; the same CastContext
     * rides along, so the slam reads the cast's stats.
     */
    private void waitForLanding(CastContext ctx, int waited) {
        Scheduler.after(ctx.level, 1, () -> {
            ServerPlayer p = ctx.player;
            // Dying mid-flight ends the chain, and no slam happens.
            if (!p.isAlive()) return;
            p.resetFallDistance();
            // From waited 5 on, any downward velocity is forced to at least 1.4 per tick, giving
            // the plunge.
            if (waited > 4 && p.getDeltaMovement().y < 0) {
                p.setDeltaMovement(p.getDeltaMovement().x, Math.min(p.getDeltaMovement().y, -1.4), p.getDeltaMovement().z);
                p.hurtMarked = true;
            }
            // Ground only counts once waited exceeds 3, so starting on the ground doesn't end the
            // leap at once; otherwise it lands after waited passes 70 or on touching water.
            if (!((waited > 3 && p.onGround()) || waited > 70 || p.isInWater())) {
                waitForLanding(ctx, waited + 1);
                return;
            }
            {
                float r = ctx.stat(Stat.RADIUS);
                Vec3 c = p.position();
                for (LivingEntity e : ctx.targetsInSphere(c.add(0, 0.5, 0), r)) {
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                        Vec3 out = e.position().subtract(c).multiply(1, 0, 1).normalize();
                        Push.push(e, out.x * 1.6, 0.9, out.z * 1.6);
                        e.hurtMarked = true;
                    }
                }
                // Two frenzy per landing, whether or not anything was hit.
                ShadowService.addResource(p, 2);
                // The sphere of broken blocks is centred 1.5 below the feet, with radius r × 0.55.
                BlockBreaker.sphere(p, ctx.level, c.add(0, -1.5, 0), r * 0.55f, BlockBreaker.power(ctx));
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c.add(0, 0.1, 0), 0, 0, 0, r * 1.5f, 18, DeltaKit.FRENZY);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c.add(0, 0.6, 0), 0, 0, 0, r, 12, DeltaKit.COLOR);
                DeltaFx.impact(ctx.level, c, r);
                ctx.level.playSound(null, c.x, c.y, c.z, ModSounds.DELTA_IMPACT.get(), SoundSource.PLAYERS, 3.0f, 0.8f);
                for (ServerPlayer near : ctx.level.players()) {
                    // Every player in this level within 40 blocks, the caster included at distance
                    // 0, gets a shake of 1.2 − dist/40: 1.2 at 0 and 0.7 at 20.
                    double dist = near.distanceTo(p);
                    if (dist < 40) PacketDistributor.sendToPlayer(near,
                            new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, (float) (1.2 - dist / 40), 16));
                }
            }
        });
    }
}
