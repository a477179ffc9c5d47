/*
 * Hops the caster backward with 8 ticks of invulnerability, then 5 ticks later fires a fan of
 * non-piercing needles centred on the caster's yaw at that moment. volleyPitch chooses the fan's
 * vertical angle from the nearest target roughly inside the fan, so the volley can reach enemies
 * above or below without vertical aiming. Turning during the hop turns the fan.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Step backward, then loose a fanned volley forward.
 *
 * A hop directly away from where you're facing (8 ticks of iframes), then after
 * a short delay a fan of non-piercing needles is fired along your heading. The
 * volley's pitch is aimed at the nearest enemy inside the fan, if any.
 */
public final class RetreatingVolley extends Ability {
    public static final String ID = "retreating_volley";

    public RetreatingVolley() {
        super(ID, 23, false);
        anim("crouch", "bow_back_shot");
        scale(Stat.COUNT, Scaling.of(5, 9.4f));
        scale(Stat.DAMAGE, Scaling.of(6, 18, 1.10f));
        scale(Stat.SPREAD, Scaling.of(40f, 80f));
        scale(Stat.RANGE, Scaling.of(20f, 32f));
        scale(Stat.MANA_COST, Scaling.of(25, 18));
        scale(Stat.COOLDOWN, Scaling.of(200, 120));
    }

    @Override public int channelTicks(AbilityStats stats) { return 4; }

    /** Pitch toward the nearest enemy within the fan, or the player's own pitch if none. */
    private static float volleyPitch(CastContext ctx, float spread) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
        double range = ctx.stat(Stat.RANGE);
        double best = Double.MAX_VALUE;
        Vec3 aim = null;
        for (LivingEntity e : ctx.targetsInSphere(eye, range)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Skips targets almost directly above or below the eye, because their flat vector has
            // no usable bearing to normalize.
            if (flat.lengthSqr() < 1.0e-4) continue;
            // The dot product is clamped to the range -1 to 1 because rounding can push it just
            // outside, and acos would then return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, flat.normalize().dot(fwd)))));
            if (ang > spread / 2f + 10f) continue;           // not where the volley will go
            if (to.lengthSqr() < best) { best = to.lengthSqr(); aim = to; }
        }
        if (aim == null) return p.getXRot();
        double horiz = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // Minecraft pitch is positive when looking down, so the elevation angle is negated. A
        // target 5 blocks up and 5 across gives atan2(5, 5) = 45 degrees, which is returned as
        // -45.
        return (float) -Math.toDegrees(Math.atan2(aim.y, horiz));
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The backward direction uses yaw only, with pitch 0, so the hop's horizontal push is 1.3
        // whatever the look pitch. Lift is a fixed 0.55.
        Vec3 back = Vec3.directionFromRotation(0, p.getYRot()).scale(-1.3);
        p.setDeltaMovement(back.x, 0.55, back.z);
        // hurtMarked makes the new velocity reach the client. Resetting fall distance keeps the
        // hop from adding to a fall already in progress.
        p.hurtMarked = true;
        p.resetFallDistance();
        ShadowService.grantIframes(p, 8);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.STEP.get(),
                SoundSource.PLAYERS, 1.0f, 1.3f);

        Scheduler.after(ctx.level, 5, () -> {
            if (!p.isAlive()) return;
            int n = ctx.stats.floor(Stat.COUNT);
            float spread = ctx.stat(Stat.SPREAD);
            float pitch = volleyPitch(ctx, spread);
            for (int i = 0; i < n; i++) {
                // Offsets run evenly from -spread/2 to +spread/2. With n = 5 and spread 40 they
                // are -20, -10, 0, 10 and 20. A single needle flies straight ahead, which avoids
                // dividing by n - 1 = 0.
                float off = n == 1 ? 0 : (-spread / 2f + spread * i / (n - 1));
                Vec3 dir = Vec3.directionFromRotation(pitch, p.getYRot() + off);
                // Each needle starts one block ahead of the eye along its own direction, so the
                // outer needles begin slightly apart.
                ShadowBladeEntity needle = ShadowBladeEntity.launch(p,
                        p.getEyePosition().add(dir.scale(1.0)), dir.scale(2.0),
                        ctx.stat(Stat.DAMAGE), ctx.stat(Stat.RANGE), 0.9f, 0f,
                        BetaKit.COLOR, false, id).style(1);
                needle.pierce = false;
                needle.breakPower = BlockBreaker.power(ctx);
            }
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CROSSBOW_SHOOT,
                    SoundSource.PLAYERS, 1.2f, 1.2f);
        });
    }
}
