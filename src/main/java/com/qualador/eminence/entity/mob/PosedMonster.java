package com.qualador.eminence.entity.mob;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A Monster that stages weapon poses. One synced POSE int drives the renderer;
 * a small geometry toolkit (frontal cones, radius queries, instant facing)
 * serves the subclasses' attacks.
 */
public abstract class PosedMonster extends Monster implements Posed {
    private static final EntityDataAccessor<Integer> POSE =
            SynchedEntityData.defineId(PosedMonster.class, EntityDataSerializers.INT);
    /**
     * This holds the tick count when POSE last changed, recorded by the sync callback; poseAge
     * measures from it.
     */
    private int poseStartClient;

    protected PosedMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSE, READY);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (POSE.equals(key)) poseStartClient = tickCount;
    }

    @Override
    public int pose() {
        return entityData.get(POSE);
    }

    @Override
    public float poseAge(float partialTick) {
        return tickCount - poseStartClient + partialTick;
    }

    protected void setPose(int pose) {
        // Same value back-to-back still needs to fire the synced callback so the pose restarts.
        if (entityData.get(POSE) == pose && pose != READY) entityData.set(POSE, READY);
        entityData.set(POSE, pose);
    }

    /** Debug hook: sets the pose directly. */
    public void debugPose(int pose) {
        setPose(pose);
    }

    /** Does {@code e} count as a target for this monster's cones and area attacks? */
    protected boolean isFoe(LivingEntity e) {
        // Other Enemy mobs are never foes, so these attacks don't hit fellow monsters.
        if (e == this || !e.isAlive() || (e instanceof Enemy)) return false;
        // Creative and spectator players are never targeted.
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator();
        return e instanceof Mob || e instanceof ServerPlayer;
    }

    /** Foes inside the forward cone; anyone within 0.8 blocks counts regardless of angle. */
    protected List<LivingEntity> foesInCone(double range, double halfAngleDeg) {
        Vec3 c = position();
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(range, 2.5, range), this::isFoe)) {
            Vec3 to = e.position().subtract(c).multiply(1, 0, 1);
            double d = to.length();
            // Only horizontal distance is measured, and half the foe's width is added so a wide
            // mob's edge counts. With a half-angle of 60 the cone accepts dot >= 0.5. The 0.8
            // close range also avoids normalizing a near-zero vector.
            if (d <= range + e.getBbWidth() * 0.5 && (d <= 0.8 || to.normalize().dot(fwd) >= cos))
                out.add(e);
        }
        return out;
    }

    /** Every foe within radius of {@code c}. */
    protected List<LivingEntity> foesNear(Vec3 c, double radius) {
        // The box limits height to 2.5 blocks either way, so a large radius becomes a sphere
        // clipped at top and bottom. Distance is measured from each foe's feet.
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius, 2.5, radius),
                e -> isFoe(e) && e.distanceToSqr(c) <= radius * radius);
    }

    /** Snap facing at a point, with no gradual turn. */
    protected void faceNow(Vec3 at) {
        Vec3 d = at.subtract(position());
        // Yaw 0 faces +Z, hence atan2 minus 90: a point due +Z gives 90 - 90 = 0.
        float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0f;
        setYRot(yaw);
        // Setting the previous yaw and the body and head rotation as well stops the renderer from
        // interpolating a turn.
        yRotO = yaw;
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }
}
