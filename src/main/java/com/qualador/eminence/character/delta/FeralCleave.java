/*
 * Runs a chargeable melee strike: on fire the player lunges along their yaw, and three ticks later
 * a scheduled task hits, knocks back and gains frenzy from enemies inside either of two horizontal
 * sweeps. One sweep is anchored at the cast-time eye and facing, the other at the current eye and
 * look, and inSweep decides membership for both. The delayed task then spawns arc and claw
 * effects, breaks blocks in a cone and plays sounds. Cast-time values are captured in locals so
 * the delayed task can compare them with the player's live position.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Delta I — Feral Cleave. A chargeable ability.
 *
 * <p>Hold to wind up; release lunges forward and unleashes a wide claw arc,
 * hitting enemies in a cone around the start and end of the lunge and
 * breaking blocks in front of you.
 */
public final class FeralCleave extends Ability {

    public static final String ID = "feral_cleave";
    /**
     * cos 80° is about 0.174, so inSweep keeps horizontal directions within 80° either side of the
     * look, a 160° arc.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(80));

    public FeralCleave() {
        super(ID, 1, false);
        anim("delta_cleave_charge", "delta_cleave");
        scale(Stat.DAMAGE, Scaling.of(5f, 16f, 1.1f));
        scale(Stat.RADIUS, Scaling.of(3f, 5.5f));
        scale(Stat.RANGE, Scaling.of(1f, 4f));
        scale(Stat.MANA_COST, Scaling.of(6f, 4f));
        scale(Stat.COOLDOWN, Scaling.of(20f, 12f));
    }

    /**
     * Charge bounds are fixed at 3 and 20 and ignore the stats s.
     */
    @Override public int chargeMin(AbilityStats s) { return 3; }

    @Override public int chargeMax(AbilityStats s) { return 20; }

    @Override public float chargeBonus() { return 1.0f; }

    /**
     * Distance is checked in full 3D, but the angle only on the horizontal plane. Anything beyond
     * reach fails, anything closer than 1.5 passes in any direction, and a target almost straight
     * above or below, with a flattened offset under 0.01 long, also passes so that normalize never
     * sees a near-zero vector.
     */
    private static boolean inSweep(Vec3 to, Vec3 look, double reach) {
        double len = to.length();
        if (len > reach) return false;
        if (len < 1.5) return true;
        Vec3 flatTo = new Vec3(to.x, 0, to.z);
        if (flatTo.lengthSqr() < 0.0001) return true;
        return flatTo.normalize().dot(new Vec3(look.x, 0, look.z).normalize()) >= CONE_COS;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Yaw-only facing with pitch 0, so the lunge, the FX and the start-point sweep stay
        // horizontal whatever the player's pitch.
        Vec3 flat = Vec3.directionFromRotation(0, p.getYRot());
        Vec3 startEye = p.getEyePosition();
        Vec3 startLook = flat;

        // Lunge forward — a predator's leap.
        double lunge = ctx.stat(Stat.RANGE);
        // Horizontal speed is RANGE × 0.45, e.g. RANGE 4 gives 1.8, and the current vertical speed
        // is kept; hurtMarked makes the server push this velocity to the client.
        p.setDeltaMovement(flat.x * lunge * 0.45, p.getDeltaMovement().y, flat.z * lunge * 0.45);
        p.hurtMarked = true;

        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_GROWL.get(),
                SoundSource.PLAYERS, 1.0f, 1.1f);

        // Strike three ticks into the lunge; the box spans both the start point and the current position.
        Scheduler.after(ctx.level, 3, () -> {
            // If the player died during the three ticks, the whole strike is skipped: no hits, no
            // resource, no FX.
            if (!p.isAlive()) return;
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            float r = ctx.stat(Stat.RADIUS);
            int gained = 0;
            // Union of the player's current box and a point box at the cast eye, each grown by r,
            // so the search spans the whole lunge path.
            var box = p.getBoundingBox().inflate(r).minmax(new AABB(startEye, startEye).inflate(r));
            for (LivingEntity e : ctx.targetsIn(box)) {
                Vec3 c = e.getBoundingBox().getCenter();
                // A target counts if either sweep reaches it, the live one from the current eye or
                // the cast-time one from startEye; reach adds half the target's width.
                if (!inSweep(c.subtract(eye), look, r + e.getBbWidth() * 0.5)
                        && !inSweep(c.subtract(startEye), startLook, r + e.getBbWidth() * 0.5)) continue;
                if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                    Push.knockback(e, 0.5, -look.x, -look.z);
                    // Resource comes only from successful hits and from at most three of them per
                    // cast: up to 3 normally, or 6 when BLOODLUST makes each gain 2.
                    if (gained < 3) { ShadowService.addResource(p, ctx.has(DeltaKit.BLOODLUST) ? 2f : 1f); gained++; }
                }
            }
            // Arc and claw FX, sweep particles and sounds.
            boolean left = p.getRandom().nextBoolean();
            // The chest point uses the cast-time facing, 1.05 up and 0.9 ahead; the random side
            // mirrors the arc and claw roll, and size grows with r, e.g. r 3 gives an arc of 1.8 +
            // 0.66 = 2.46.
            Vec3 chest = p.position().add(0, 1.05, 0).add(flat.scale(0.9));
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, chest, p.getYRot(), 0,
                    left ? 12 : -12, 1.8f + r * 0.22f, 8, DeltaKit.COLOR);
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, chest.add(flat.scale(0.4)), p.getYRot(), 0,
                    left ? 22 : -22, 1.9f + r * 0.2f, 9, DeltaKit.FRENZY);
            ctx.level.sendParticles(ParticleTypes.SWEEP_ATTACK, chest.x + flat.x, chest.y, chest.z + flat.z, 2, 0.6, 0.1, 0.6, 0);
            // Blocks break in a cone along the live look, reaching r.
            BlockBreaker.cone(ctx, eye, look, r, 55);
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SWEEP.get(),
                    SoundSource.PLAYERS, 1.0f, 0.7f);
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_CLAW.get(),
                    SoundSource.PLAYERS, 0.9f, 0.9f);
            p.swing(InteractionHand.MAIN_HAND, true);
        });
    }
}
