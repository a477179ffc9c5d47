package com.qualador.eminence.entity;

import com.qualador.eminence.registry.ModEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived visual effect placed in the world. Its kind, scale, lifetime,
 * color and roll are synced so clients can animate it from the entity's age.
 */
public class ShadowFxEntity extends Entity {

    /** Effect categories; the ordinal is what gets synced. */
    public enum Kind {
        ARC,
        CIRCLE,
        RING,
        PILLAR,
        PORTAL,
        STREAK,
        GREATSWORD_RISE,
        GREATSWORD_SLAM,
        SLAB_SLAM,
        CHARGE_AURA,
        CLAW,
        DASH,
        IMPACT
    }

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.FLOAT);

    /** Entity id this effect follows; -1 = free-standing. */
    private static final EntityDataAccessor<Integer> ATTACHED =
            SynchedEntityData.defineId(ShadowFxEntity.class, EntityDataSerializers.INT);

    public ShadowFxEntity(EntityType<? extends ShadowFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Client-side: throws particles of the block underneath outward along the
     * ring's current radius. Does nothing if there is only air below.
     */
    private void debris() {
        // Uses tickCount + 1 because tick calls this before super.tick advances the age. Life is
        // floored at 1 so a zero life cannot divide by zero.
        float progress = Math.min(1.0F, (this.tickCount + 1) / (float) Math.max(1, this.life()));
        // Cubic ease-out from 0.12×scale up to the full scale. Scale 4 at progress 0.5 gives 4 ×
        // (0.12 + 0.88 × 0.875) = 4.08.
        float radius = this.scale() * (0.12F + 0.88F * (1.0F - (1.0F - progress) * (1.0F - progress)
                * (1.0F - progress)));
        BlockState ground = this.level().getBlockState(this.blockPosition().below());
        // Looks two blocks down as well, so an effect floating one block up still finds ground.
        if (ground.isAir()) ground = this.level().getBlockState(this.blockPosition().below(2));
        if (ground.isAir()) return;
        // 6 + round(radius × 3), capped at 24. A radius of 4.08 gives 18 spawns.
        int spawns = Math.min(24, 6 + Math.round(radius * 3.0F));
        BlockParticleOption option = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        for (int i = 0; i < spawns; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double x = this.getX() + Math.cos(angle) * radius;
            double z = this.getZ() + Math.sin(angle) * radius;
            this.level().addParticle(option, x, this.getY() + 0.1, z,
                    Math.cos(angle) * 0.15, 0.25 + this.random.nextDouble() * 0.35,
                    Math.sin(angle) * 0.15);
            // A POOF appears at i = 0, 7, 14 and 21, so there are at most four.
            if (i % 7 == 0) {
                this.level().addParticle(ParticleTypes.POOF, x, this.getY() + 0.1, z,
                        Math.cos(angle) * 0.05, 0.04, Math.sin(angle) * 0.05);
            }
        }
    }

    /** Spawns an effect rotated to {@code yaw}; lives {@code life} ticks. */
    public static ShadowFxEntity spawn(ServerLevel level, Kind kind, Vec3 pos, float yaw, float pitch,
                                       float roll, float scale, int life, int color) {
        ShadowFxEntity fx = new ShadowFxEntity(ModEntities.SHADOW_FX.get(), level);
        fx.setPos(pos);
        fx.setYRot(yaw);
        fx.setXRot(pitch);
        fx.entityData.set(KIND, kind.ordinal());
        fx.entityData.set(SCALE, scale);
        fx.entityData.set(LIFE, life);
        fx.entityData.set(COLOR, color);
        fx.entityData.set(ROLL, roll);
        level.addFreshEntity(fx);
        return fx;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(SCALE, 1f);
        builder.define(LIFE, 10);
        builder.define(COLOR, 0xFF8A3CFF);
        builder.define(ROLL, 0f);
        builder.define(ATTACHED, -1);
    }

    /** The synced kind, with the ordinal clamped into the enum's range. */
    public Kind kind() {
        int raw = this.entityData.get(KIND);
        // Kinds are synced by position in the enum, so both sides must list them in the same
        // order.
        return Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, raw))];
    }

    public float scale() { return this.entityData.get(SCALE); }
    public int life() { return this.entityData.get(LIFE); }
    public int color() { return this.entityData.get(COLOR); }
    public float roll() { return this.entityData.get(ROLL); }

    /** Pins this effect to an entity (by id), so it moves with that entity. */
    public ShadowFxEntity attachTo(Entity host) {
        // Stores the runtime entity id, not a UUID. The attachment is never saved.
        this.entityData.set(ATTACHED, host.getId());
        return this;
    }

    /** Animation progress, 0 → 1, from the entity's age. */
    public float progress(float partialTick) {
        return Math.min(1f, (this.tickCount + partialTick) / Math.max(1, this.life()));
    }

    @Override
    public void tick() {
        // ring effects kick up ground debris on the client during their first ticks
        if (this.level().isClientSide && this.kind() == Kind.RING && this.tickCount <= 6) {
            this.debris();
        }
        super.tick();
        // follow the attached entity; on the server, drop the effect once it is gone
        int pinned = this.entityData.get(ATTACHED);
        if (pinned >= 0) {
            Entity host = this.level().getEntity(pinned);
            // On the client a missing entity leaves the effect where it is. Only the server
            // removes it.
            if (host != null) this.setPos(host.getX(), host.getY(), host.getZ());
            else if (!this.level().isClientSide) this.discard();
        }
        // Lifetime is enforced only on the server. Clients drop the effect when the server
        // discards it.
        if (!this.level().isClientSide && this.tickCount >= this.life()) {
            this.discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 160.0 * 160.0;
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Nothing is saved, so a reloaded effect falls back to the defined defaults, such as a life of
     * 10.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
