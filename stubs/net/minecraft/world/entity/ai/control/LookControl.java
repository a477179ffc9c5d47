// Host stand-in: Minecraft's LookControl (turns the mob's head toward a point, limited per tick).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private float yMaxRotSpeed, xMaxRotAngle;
    private boolean lookAtSet;
    private double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity e, float yRot, float xRot) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yRot, xRot); }

    public void setLookAt(double x, double y, double z, float yRot, float xRot) {
        wantedX = x; wantedY = y; wantedZ = z; yMaxRotSpeed = yRot; xMaxRotAngle = xRot; lookAtSet = true;
    }

    /** One tick: turn head yaw and pitch toward the wanted point. */
    public void tick() {
        // A look request lasts one tick, and without one the head stays put; vanilla keeps a
        // request for a short cooldown, otherwise turns the head back toward the body, and clamps
        // head to body.
        if (!lookAtSet) return;
        lookAtSet = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-5 && Math.abs(dy) < 1.0E-5) return;
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90F;
        float pitch = (float) -(Math.atan2(dy, h) * 180.0 / Math.PI);
        mob.setYHeadRot(turn(mob.getYHeadRot(), yaw, yMaxRotSpeed));
        mob.setXRot(turn(mob.getXRot(), pitch, xMaxRotAngle));
    }

    private static float turn(float from, float to, float max) {
        float d = ((to - from) % 360F + 540F) % 360F - 180F;
        return from + Math.max(-max, Math.min(max, d));
    }
}
