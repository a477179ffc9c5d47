/*
 * Holds the charge visuals of a signature ability as an entity that has no game effect and only
 * carries synced state for clients: style, color, radius, charge tick, clock and caster id. The
 * server's charge() creates it coiling, and ignite() then moves CHARGE to the current tick so that
 * the time since ignition starts from zero. While coiling, the server ends it when the caster
 * stops channeling or when ignition never comes. After ignition it lives for AFTER ticks, and
 * CLOCK keeps the client tickCount in step as in the blast entity.
 */
package com.qualador.eminence.entity;

import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The charge stage of a signature ability. Its style, color, radius and timing
 * are synced to clients; it is discarded when the caster stops channeling
 * before ignition, or a while after ignition.
 */
public class SignatureStageEntity extends Entity {
    /** Ticks the stage lingers after ignition. */
    public static final int AFTER = 110;

    /**
     * All style, color and radius values are read only by client code through the accessors below.
     */
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.INT);
    /**
     * Server tickCount, mirrored every 4 ticks and on ignition.
     */
    private static final EntityDataAccessor<Integer> CLOCK =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.FLOAT);
    /** The caster's entity id, synced to clients. */
    private static final EntityDataAccessor<Integer> CASTER =
            SynchedEntityData.defineId(SignatureStageEntity.class, EntityDataSerializers.INT);

    private UUID ownerId;
    private boolean ignited;
    /**
     * Counts coiling ticks without a channeling caster and is never reset; a fourth such tick
     * discards.
     */
    private int unchanneled;

    public SignatureStageEntity(EntityType<? extends SignatureStageEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * CHARGE is at least 1, so a zero or negative charge still starts with a negative d.
     */
    public static SignatureStageEntity charge(ServerPlayer owner, Vec3 pos, float radius, int chargeTicks, int style, int color) {
        SignatureStageEntity e = new SignatureStageEntity(ModEntities.SIGNATURE_STAGE.get(), owner.level());
        e.setPos(pos);
        e.ownerId = owner.getUUID();
        e.entityData.set(STYLE, style);
        e.entityData.set(COLOR, color);
        e.entityData.set(RADIUS, radius);
        e.entityData.set(CHARGE, Math.max(1, chargeTicks));
        e.entityData.set(CASTER, owner.getId());
        owner.level().addFreshEntity(e);
        return e;
    }

    /**
     * Moves CHARGE to now so that d is 0 this tick; CLOCK goes out too so that clients snap
     * forward.
     */
    public void ignite() {
        this.ignited = true;
        this.entityData.set(CLOCK, tickCount);
        this.entityData.set(CHARGE, tickCount);
    }

    public int style() { return this.entityData.get(STYLE); }
    public int color() { return this.entityData.get(COLOR); }
    public int charge() { return this.entityData.get(CHARGE); }
    public float radius() { return this.entityData.get(RADIUS); }
    public int caster() { return this.entityData.get(CASTER); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STYLE, 0);
        builder.define(COLOR, 0xFFFFFFFF);
        builder.define(CHARGE, 0);
        builder.define(CLOCK, 0);
        builder.define(RADIUS, 10F);
        builder.define(CASTER, -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client tickCount only moves forward to the server clock, never back.
        if (this.level().isClientSide && (CLOCK.equals(key) || CHARGE.equals(key))) {
            this.tickCount = Math.max(this.tickCount, this.entityData.get(CLOCK));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (this.tickCount % 4 == 0) this.entityData.set(CLOCK, this.tickCount);
        // Ticks since the charge or ignition tick; it is negative while still coiling toward the
        // planned charge.
        int d = this.tickCount - charge();
        if (!ignited) {
            // Coiling: end when the caster lets go, or when the cast can never come.
            ServerPlayer owner = ownerId == null ? null : (ServerPlayer) sl.getPlayerByUUID(ownerId);
            // A missing owner counts the same as one who stopped channeling.
            if ((owner == null || !ShadowService.isChanneling(owner)) && ++unchanneled > 3) discard();
            // If ignite() has not come within 6 ticks past the planned charge, the stage is
            // dropped.
            if (d > 6) discard();
            return;
        }
        // The stage is removed AFTER (110) ticks after ignition.
        if (d >= AFTER) discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Within 512 blocks, since 65536*4 is 512 squared.
        return distance < 65536.0 * 4;
    }

    /**
     * The stage is inert to picking, damage, pushing and projectiles, and saves no state.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public void push(Entity entity) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
