// Host stand-in: Minecraft's Entity (id, position, motion with simple gravity, synced data, attachments, save/load; no real physics).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Keeps flags such as sprinting, invisible and glowing as plain fields rather than in synced data,
 * so they never reach entityData, and moves by testing a few single blocks instead of the game's
 * box collision, with no step-up. Attachments and persistent data are saved under the NeoForge
 * keys.
 */
public abstract class Entity implements net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, hurtMarked, noPhysics, noCulling;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private boolean noGravity, invulnerable, invisible, glowingTag, silent, sprinting, shiftKeyDown, customNameVisible;
    private Component customName;
    private int remainingFireTicks, ticksFrozen;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** While non-null, spawnAtLocation collects here instead of adding to the level (death drops). */
    protected java.util.Collection<ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        defineSynchedData(b);
        this.entityData = b.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    // ---- identity ----
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public DamageSources damageSources() { return level.damageSources(); }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    // ---- names ----
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean v) { this.customNameVisible = v; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public String getScoreboardName() { return getStringUUID(); }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(),
                Mth.lerp(partialTick, zo, getZ()));
    }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }
    public Vec3 getBoundingBoxCenter() { return bb.getCenter(); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * In the game setPosRaw leaves the bounding box alone; here it goes through setPos and
     * rebuilds it.
     */
    public final void setPosRaw(double x, double y, double z) { setPos(x, y, z); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { this.dimensions = getDimensions(pose); setPos(getX(), getY(), getZ()); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setOldPos(x, y, z);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    private void setOldPos(double x, double y, double z) { xo = xOld = x; yo = yOld = y; zo = zOld = z; }
    public void setOldPosAndRot() { setOldPos(getX(), getY(), getZ()); yRotO = yRot; xRotO = xRot; }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel dest, double x, double y, double z, Set<net.minecraft.world.entity.RelativeMovement> rel, float yRot, float xRot) {
        // The game recreates a non-player entity in the target level and removes the old one; here
        // the same object is moved, and the call returns true in both branches.
        if (dest != level) {
            Level old = level;
            if (old instanceof ServerLevel from) from.removeEntityForTransfer(this);
            this.level = dest;
            moveTo(x, y, z, yRot, xRot);
            dest.addDuringTeleport(this);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        return true;
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity other, double dist) { return distanceToSqr(other) < dist * dist; }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float y) { if (Float.isFinite(y)) this.yRot = y; }
    public void setXRot(float x) { if (Float.isFinite(x)) this.xRot = Math.max(-90f, Math.min(90f, x % 360f)); }
    /**
     * The game's base entity returns 0 here; this returns the body yaw.
     */
    public float getYHeadRot() { return getYRot(); }
    public void setYHeadRot(float r) {}
    public void setYBodyRot(float r) {}
    public float getViewYRot(float partialTick) { return partialTick == 1f ? yRot : Mth.lerp(partialTick, yRotO, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1f ? xRot : Mth.lerp(partialTick, xRotO, xRot); }
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * ((float) Math.PI / 180f), y = -yRot * ((float) Math.PI / 180f);
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    /**
     * The anchor is ignored: aiming always starts from the eyes, while the game measures from the
     * feet for the FEET anchor.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = getEyePosition();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * 180.0 / Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90f));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { this.deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { this.deltaMovement = deltaMovement.add(x, y, z); this.hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * The game pushes both entities apart here; this does nothing.
     */
    public void push(Entity other) {}
    public boolean hasImpulse;
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean g) { this.onGround = g; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean g) { this.noGravity = g; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0, -g, 0));
    }
    public void resetFallDistance() { this.fallDistance = 0f; }

    /** Moves by the vector; with physics on, stops on top of any non-air block of the level's block map. */
    public void move(MoverType mover, Vec3 v) {
        if (noPhysics || level == null) {
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            return;
        }
        double nx = getX() + v.x, ny = getY() + v.y, nz = getZ() + v.z;
        boolean landed = false;
        horizontalCollision = false;
        if (v.x != 0 || v.z != 0) {
            BlockPos ahead = BlockPos.containing(nx, getY() + 0.01, nz);
            if (solid(ahead)) { nx = getX(); nz = getZ(); horizontalCollision = true; }
        }
        // Example: feet at y 64.0 moving y -0.5 over a solid block at y 63 tests y 63.4999, finds
        // top 64 above the target 63.5 and lands at 64; the game's box sweep and step-up are
        // absent.
        if (v.y <= 0) {
            BlockPos below = BlockPos.containing(nx, ny - 1.0E-4, nz);
            if (solid(below)) {
                double top = below.getY() + 1.0;
                if (top > ny || getY() >= top) { ny = Math.max(ny, top); landed = true; }
            }
        } else {
            BlockPos head = BlockPos.containing(nx, ny + getBbHeight(), nz);
            if (solid(head)) ny = Math.min(ny, head.getY() - getBbHeight());
        }
        verticalCollision = landed || ny != getY() + v.y;
        double fell = getY() - ny;
        setPos(nx, ny, nz);
        if (landed) {
            if (!onGround && fallDistance > 0f) checkFallDamage(fallDistance);
            onGround = true;
            fallDistance = 0f;
            if (deltaMovement.y < 0) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        } else {
            onGround = false;
            if (fell > 0) fallDistance += (float) fell;
        }
        if (horizontalCollision) deltaMovement = new Vec3(0, deltaMovement.y, 0);
    }
    private boolean solid(BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s != null && !s.isAir() && s.getFluidState().isEmpty();
    }
    protected void checkFallDamage(float distance) {
        causeFallDamage(distance, 1.0f, damageSources().fall());
    }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    // ---- ticking ----
    public void tick() { baseTick(); }
    /**
     * Unlike the game, burning ticks only count down here: no fire damage, lava, freezing or
     * portal handling happens.
     */
    public void baseTick() {
        setOldPosAndRot();
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        tickCount++;
    }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * The game also makes the entity stop riding and drops its passengers on removal; here vehicle
     * and passenger links stay.
     */
    public final void setRemoved(RemovalReason reason) {
        if (this.removalReason != null) return;
        this.removalReason = reason;
        if (level != null) level.onEntityRemoved(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onClientRemoval() {}

    // ---- flags ----
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { this.invulnerable = v; }
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also grants immunity to fall damage for types in its fall-damage-immune tag;
        // that check is absent here.
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer())
                || (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune());
    }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { this.invisible = v; }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean v) { this.glowingTag = v; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { this.silent = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { this.sprinting = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { this.shiftKeyDown = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSpectator() { return false; }
    /**
     * The game reads a shared swimming flag here rather than the pose.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public void igniteForSeconds(float seconds) { setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20))); }
    public void igniteForTicks(int ticks) { setRemainingFireTicks(Math.max(remainingFireTicks, ticks)); }
    public void setRemainingFireTicks(int t) { this.remainingFireTicks = t; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void clearFire() { this.remainingFireTicks = 0; }
    public void setTicksFrozen(int t) { this.ticksFrozen = t; }
    public int getTicksFrozen() { return ticksFrozen; }
    public boolean isFullyFrozen() { return ticksFrozen >= 140; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean hasPose(Pose p) { return pose == p; }
    /** Any fluid counts as water: the stand-in's block map has no lava. */
    public boolean isInWater() { return level != null && !level.getFluidState(blockPosition).isEmpty(); }
    public boolean isInLava() { return false; }
    /**
     * The game checks whether the eyes are in water; here any fluid at the feet block counts.
     */
    public boolean isUnderWater() { return isInWater(); }
    /**
     * Rain and bubble columns, which count in the game, are ignored.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public float getPickRadius() { return 0f; }
    /**
     * A fixed 64-block limit; the game scales the limit by bounding box size and view scale.
     */
    public boolean shouldRenderAtSqrDistance(double d) { return d < 64.0 * 64.0; }
    /**
     * The game also refuses to save passengers and vehicles carrying exactly one player; only the
     * removal reason is checked here.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    /**
     * The game compares scoreboard teams; here no two entities are allied.
     */
    public boolean isAlliedTo(Entity other) { return false; }
    /** A plain entity only notes the hit (hurtMarked) and reports no damage, as in the game. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) hurtMarked = true;
        return false;
    }
    public boolean isSteppingOn() { return onGround; }

    // ---- tags, persistent data, attachments ----
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    /** Copies the copyOnDeath (or, if not lost, every) serializable attachment from an old entity (respawn). */
    public void copyAttachmentsFrom(Entity old, boolean lost) {
        HolderLookup.Provider p = registryAccessOrNull();
        for (Map.Entry<AttachmentType<?>, Object> e : old.attachments.entrySet()) {
            AttachmentType<?> t = e.getKey();
            if (lost && !t.copyOnDeath()) continue;
            Object copy = t.copyValue(e.getValue(), this, p);
            if (copy != null) attachments.put(t, copy);
        }
    }
    private HolderLookup.Provider registryAccessOrNull() { return level == null ? null : level.registryAccess(); }

    // ---- save / load ----
    public boolean save(CompoundTag tag) {
        // The game also returns false for a passenger, which it saves through its vehicle; only
        // the removal reason is checked here.
        if (isRemoved() && !getRemovalReason().shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    public String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The game stores the custom name as a serialized component; here it is plain text, so
        // load gives back a literal without styling.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.valueOf(s));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag att = new CompoundTag();
        HolderLookup.Provider p = registryAccessOrNull();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Tag saved = e.getKey().writeValue(e.getValue(), p);
            ResourceLocation key = e.getKey().id();
            if (saved != null && key != null) att.put(key.toString(), saved);
        }
        if (!att.isEmpty()) tag.put("neoforge:attachments", att);
        addAdditionalSaveData(tag);
        return tag;
    }
    private static ListTag doubles(double... v) {
        ListTag l = new ListTag();
        for (double d : v) l.add(net.minecraft.nbt.DoubleTag.valueOf(d));
        return l;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // The game zeroes any motion component above 10 in size when loading; this takes the saved
        // values as they are.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            setOldPos(getX(), getY(), getZ());
        }
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); yRotO = yRot; xRotO = xRot; }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        tags.clear();
        if (tag.contains("Tags")) {
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("neoforge:attachments")) {
            CompoundTag att = tag.getCompound("neoforge:attachments");
            HolderLookup.Provider p = registryAccessOrNull();
            for (String key : att.getAllKeys()) {
                AttachmentType<?> t = AttachmentType.byId(ResourceLocation.parse(key));
                if (t == null) continue;
                Object v = t.readValue(this, att.get(key), p);
                if (v != null) attachments.put(t, v);
            }
        }
        readAdditionalSaveData(tag);
    }

    // ---- riding (kept minimal) ----
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return passengers; }
    /**
     * The game dismounts from a current vehicle first and refuses riding loops; here a mounted
     * entity is refused, and two entities can ride each other.
     */
    public boolean startRiding(Entity v) {
        if (v == this || vehicle != null) return false;
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }

    // ---- misc ----
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound) { playSound(sound, 1f, 1f); }
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    public void handleEntityEvent(byte id) {}
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0f); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        // The game also sets the default pickup delay on the new item; that step is absent here.
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format(java.util.Locale.ROOT, "%.2f", getX())
                + ", y=" + String.format(java.util.Locale.ROOT, "%.2f", getY()) + ", z=" + String.format(java.util.Locale.ROOT, "%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
