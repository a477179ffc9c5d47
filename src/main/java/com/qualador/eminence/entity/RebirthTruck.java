/*
 * Spawns a drive-by truck that moves in a straight line between two points and then removes
 * itself, playing a looping GeckoLib drive animation. The caller runs setup on the server to fix
 * the start point, the end point, the arrival tick and the heading. Each tick, the server
 * recomputes the position from tickCount, so movement needs no velocity or physics. The heading
 * reaches the client only through the synced YAW value, and the client uses it to place headlamp
 * particles.
 */
package com.qualador.eminence.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A short-lived visual prop: a truck that drives from one point toward another,
 * then despawns. It is never saved.
 */
public class RebirthTruck extends Entity implements GeoEntity {

    /**
     * Looping clip that the single controller in registerControllers sets on every animation pass.
     */
    private static final RawAnimation DRIVE = RawAnimation.begin().thenLoop("animation.rebirth_truck.drive");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Drive line — plain fields; the client only reads {@link #YAW}. */
    private Vec3 from = Vec3.ZERO;
    private Vec3 to = Vec3.ZERO;
    /**
     * Ticks until the truck reaches to. With the default 78 and both points left at ZERO, the
     * truck stays at the origin.
     */
    private int arrive = 78;
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(RebirthTruck.class, EntityDataSerializers.FLOAT);

    public RebirthTruck(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /** Stage the drive line: face {@code to} and start at {@code from}. */
    public void setup(Vec3 from, Vec3 to, int arriveTicks) {
        this.from = from;
        this.to = to;
        this.arrive = arriveTicks;
        Vec3 d = to.subtract(from);
        // For a drive toward +x, d is (1,0,0) and atan2(-1, 0) gives -90 degrees. For a drive
        // toward +z, the yaw is 0.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        entityData.set(YAW, yaw);
        setYRot(yaw);
        // Setting the previous yaw as well stops the first rendered frame from swinging round from
        // 0.
        yRotO = yaw;
        setPos(from);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(YAW, 0f);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // The truck is excluded from saving, so unloading the chunk or the world deletes it.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The server moves the truck; both sides face the synced yaw.
        float yaw = entityData.get(YAW);
        setYRot(yaw);
        yRotO = yaw;
        if (level().isClientSide) {
            // headlamp glow in front of the truck
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            // Places the lamp 3.6 blocks ahead along the horizontal heading and 1 block up.
            Vec3 lamp = position().add(fwd.scale(3.6)).add(0, 1.0, 0);
            if (tickCount % 2 == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        lamp.x, lamp.y, lamp.z, fwd.x * 0.05, 0, fwd.z * 0.05);
            }
            return;
        }
        float t = (float) tickCount / arrive;               // 0..1+
        // With arrive 78, tick 39 gives t 0.5 and k 0.3625. Tick 78 gives k exactly 1, at the
        // target. Tick 103 gives about 1.55, past the target.
        float k = t * (0.45F + 0.55F * t);                  // ease-in, capped past the target below
        Vec3 p = from.add(to.subtract(from).scale(Math.min(1.6F, k)));
        // Uses to.y for every tick, so any height difference between from and to never shows.
        setPos(p.x, to.y, p.z);                             // fixed height at the target's y
        if (tickCount % 3 == 0 && level() instanceof ServerLevel sl) {
            // smoke trail
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    getX(), getY() + 0.3, getZ(), 2, 0.6, 0.1, 0.6, 0.01);
        }
        // Despawns 25 ticks after arrival, so the truck keeps driving through and past the target
        // first.
        if (tickCount > arrive + 24) discard();
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "drive", 0, s -> s.setAndContinue(DRIVE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
