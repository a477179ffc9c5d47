package com.qualador.eminence.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Rope swinging: while hooked, the player is tethered to the anchor and keeps tangential
 * momentum, so pumping and drops become real swing speed.
 * The hook arrives via {@link #hook}; a negative length releases it. */
public final class ClientWire {

    private ClientWire() {
    }

    private static Vec3 anchor;
    private static double length;
    private static int ticks, grounded;

    private static final DustParticleOptions ROPE = new DustParticleOptions(new Vector3f(0.25F, 0.15F, 0.4F), 0.7F);

    public static boolean active() {
        return anchor != null;
    }

    /**
     * A negative length releases the hook. The length is floored at 2 blocks, and each new hook
     * restarts both counters.
     */
    public static void hook(float x, float y, float z, float len) {
        if (len < 0) {
            anchor = null;
            return;
        }
        anchor = new Vec3(x, y, z);
        length = Math.max(2, len);
        ticks = grounded = 0;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (anchor == null || p == null) {
            return;
        }
        // turns itself off: safety timeout, spectator mode or no level
        if (++ticks > 200 || p.isSpectator() || p.level() == null) {
            anchor = null;
            return;
        }
        // The ticks > 4 guard keeps a sneak already held while hooking from releasing at once.
        if (mc.options.keyShift.isDown() && ticks > 4) { // sneak lets go
            anchor = null;
            return;
        }
        if (p.onGround()) {
            // Release needs more than 6 consecutive grounded ticks on a hook older than 10 ticks,
            // so brief touches keep the rope.
            if (++grounded > 6 && ticks > 10) {
                anchor = null;
                return;
            }
        } else {
            grounded = 0;
        }
        if (mc.options.keyJump.isDown()) {
            length = Math.max(2, length - 0.35); // jump reels the rope in
        }

        // The tether point is 1 block above the feet.
        Vec3 body = p.position().add(0, 1, 0);
        Vec3 d = body.subtract(anchor);
        double dist = d.length();
        Vec3 v = p.getDeltaMovement();

        // Acts only when the rope is overstretched. The 0.001 floor guards the division below.
        if (dist > length && dist > 0.001) {
            Vec3 radial = d.scale(1 / dist);
            double out = v.dot(radial); // only the outward radial component is removed,
            if (out > 0) {
                v = v.subtract(radial.scale(out)); // tangential speed (= momentum) is kept
            }
            // The pull is 0.25 per block of overshoot, capped at 0.6. A 1.2 block overshoot gives
            // 0.3.
            v = v.subtract(radial.scale(Math.min(0.6, (dist - length) * 0.25))); // firm "taut" inward pull
        }

        // airborne steering from movement input
        if (!p.onGround() && (p.input.forwardImpulse != 0 || p.input.leftImpulse != 0)) {
            Vec3 f = Vec3.directionFromRotation(0, p.getYRot()).scale(p.input.forwardImpulse);
            // Yaw minus 90 gives the sideways direction used for strafing.
            Vec3 s = Vec3.directionFromRotation(0, p.getYRot() - 90).scale(p.input.leftImpulse);
            v = v.add(f.add(s).scale(0.035));
        }

        p.setDeltaMovement(v);
        // Cleared every tick so swinging never builds up fall damage.
        p.fallDistance = 0;

        // rope visual from the hand (slightly tucked so it hangs below the centerline)
        Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.4)).add(0, -0.5, 0);
        // Two particles per block, at most 40. Math.max keeps n = 0 from dividing by zero.
        int n = (int) Math.min(40, hand.distanceTo(anchor) * 2);
        for (int i = 0; i <= n; i++) {
            Vec3 m = hand.lerp(anchor, (double) i / Math.max(1, n));
            p.level().addParticle(ROPE, m.x, m.y, m.z, 0, 0, 0);
        }
    }
}
