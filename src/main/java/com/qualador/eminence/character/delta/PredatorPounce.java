/*
 * Leaps the caster along a computed arc toward the first solid block along their aim, or toward
 * the end of RANGE if nothing is hit, then checks once per scheduled step until they come down and
 * applies a single impact there. fire sets the velocity and starts the checks with a count of 0.
 * waitForLanding reschedules itself with the count raised by one until a landing condition holds,
 * then calls land, which breaks blocks, damages and pushes targets and grants shadow resource.
 * Fall distance is reset on every check, so the leap itself builds up none.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Delta: a leap toward the aimed spot. Landing breaks blocks, knocks nearby
 * targets away and adds shadow resource for whatever was struck.
 */
public final class PredatorPounce extends Ability {
    public static final String ID = "predator_pounce";

    public PredatorPounce() {
        super(ID, 5, false);
        anim("delta_crouch", "delta_leap");
        scale(Stat.RANGE, Scaling.of(6f, 18f));
        scale(Stat.RADIUS, Scaling.of(2.5f, 5f));
        scale(Stat.DAMAGE, Scaling.of(6f, 32f, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(14f, 10f));
        scale(Stat.COOLDOWN, Scaling.of(140f, 60f));
    }

    @Override public int channelTicks(AbilityStats s) {
        return 8;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        // The aim ray runs from the eyes along the look direction for RANGE blocks; clip stops at
        // the first collider block and ignores fluids, so water does not shorten the leap.
        Vec3 far = eye.add(p.getLookAngle().scale(ctx.stat(Stat.RANGE)));
        BlockHitResult hit = ctx.level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        Vec3 target = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();

        // Ballistic arc: horizontal covers the distance in a fixed airtime, vertical arcs over the gap.
        Vec3 d = target.subtract(p.position());
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // t is the fixed flight time the displacement is divided by, so changing it alters both
        // horizontal speed and arc height.
        double t = 14;
        // For t = 14 the middle term adds a fixed 0.28; e.g. level ground 14 blocks away gives 0 +
        // 0.28 + 0.21 = 0.49, while a drop of 10 with horiz 5 gives about -0.36 and is raised to
        // the 0.45 floor so the caster always hops.
        double vy = Math.max(0.45, d.y / t + 0.04 * t * 0.5 + horiz * 0.015);
        // Horizontal speed is displacement / t scaled by 1.1, e.g. d.x = 14 gives 1.1 per tick.
        p.setDeltaMovement(d.x / t * 1.1, vy, d.z / t * 1.1);
        // Marks the velocity to be sent to the player's client, which otherwise keeps its own
        // motion.
        p.hurtMarked = true;
        p.resetFallDistance();
        ShadowService.grantIframes(p, 6);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WOLF_HOWL,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        waitForLanding(ctx, 0);
    }

    private void waitForLanding(CastContext ctx, int waited) {
        Scheduler.after(ctx.level, 1, () -> {
            ServerPlayer p = ctx.player;
            if (!p.isAlive()) return;
            p.resetFallDistance();
            // The first three checks ignore ground contact so standing at takeoff doesn't end the
            // leap at once; after 61 checks it lands regardless, and water lands immediately.
            if ((waited > 3 && p.onGround()) || waited > 60 || p.isInWater()) {
                land(ctx);
            } else {
                waitForLanding(ctx, waited + 1);
            }
        });
    }

    private void land(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        // Blocks break in a sphere 1.2 below the feet with radius 0.4 × RADIUS, e.g. 2 for RADIUS
        // 5.
        BlockBreaker.sphere(p, ctx.level, p.position().add(0, -1.2, 0), r * 0.4f, BlockBreaker.power(ctx));
        int n = 0;
        for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 0.5, 0), r)) {
            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                // Outward horizontal direction; a target straight above the caster normalizes to
                // zero and gets only the upward push.
                Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                Push.push(e, out.x * 0.8, 0.45, out.z * 0.8);
                e.hurtMarked = true;
                n++;
            }
        }
        // Resource is 1 plus the confirmed hits, capped at 3: no hits gives 1, one gives 2, two or
        // more give 3.
        ShadowService.addResource(p, Math.min(3, 1 + n));
        // shockwave ring and impact effect at the landing spot
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0),
                0f, 0f, 0f, r * 1.3f, 14, DeltaKit.COLOR);
        DeltaFx.impact(ctx.level, p.position(), r * 0.6f);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_IMPACT.get(),
                SoundSource.PLAYERS, 1.4f, 1.2f);
    }
}
