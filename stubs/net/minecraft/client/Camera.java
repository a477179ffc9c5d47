// Host stand-in: Minecraft's Camera (position and rotation of the view; set up each frame from the camera entity).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot, roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, 1F);
    private Entity entity;
    private boolean detached;

    /**
     * Places the camera at the entity's eyes, looking as it looks, then as ViewportEvent.ComputeCameraAngles says; a
     * detached camera then steps back along that view by the distance CalculateDetachedCameraDistanceEvent settles on
     * (4 blocks by default; no block clipping).
     */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick), 0F);
        if (detached && mirrored) setRotation(yRot + 180F, -xRot, 0F);
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, partialTick, yRot, xRot, roll));
        setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
        position = entity.getEyePosition(partialTick);
        if (detached) {
            float scale = entity instanceof LivingEntity le ? le.getScale() : 1.0F;
            float distance = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4.0F * scale)).getDistance();
            Vector3f f = getLookVector();
            position = position.subtract(f.x * distance, f.y * distance, f.z * distance);
        }
    }

    /** Yaw and pitch in degrees (Minecraft's convention: yaw 0 looks toward +Z). */
    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
        forwards.set(0F, 0F, -1F).rotate(rotation);
    }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getRoll() { return roll; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return new Vector3f(forwards); }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
}
