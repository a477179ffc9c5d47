/*
 * A flying blade projectile whose server-side tick moves it by its velocity, with optional homing
 * and gravity. Along each tick's segment it can cut blocks, stops at solid blocks unless phasing,
 * and sweeps a box for living targets; the struck set keeps it from handling any target twice.
 * Player-owned blades filter and damage through CastContext, while mob-owned blades hurt
 * non-enemies directly. Once it is blocked, stops on a strike, spends its range or loses its
 * owner, onEnd gets the resting point, particles burst there and the entity is discarded. Clients
 * only move it and add a trail from the synced scale, roll, color and style; pierce, homing,
 * gravity, onHit and onEnd are public fields the two factories leave at defaults, so callers set
 * them on the returned blade.
 */
package com.qualador.eminence.entity;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flying shadow blade, launched either by a player or by a hostile mob.
 * Player blades strike what {@link CastContext#canHit} allows; mob blades strike
 * living non-enemies other than the shooter.
 */
public class ShadowBladeEntity extends Projectile {

    /**
     * Synced so the renderer can size the blade; the server also scales the strike sweep box and
     * the block-cutting radius by it.
     */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(ShadowBladeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Only launch sets this; hostile blades keep the default of 0.
     */
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(ShadowBladeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Packed color for the renderer; both factories overwrite the default from defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(ShadowBladeEntity.class, EntityDataSerializers.INT);
    /** Which silhouette the renderer draws. */
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.defineId(ShadowBladeEntity.class, EntityDataSerializers.INT);

    /**
     * Values for the synced STYLE field; a blade stays CRESCENT unless style(int) is called.
     */
    public static final int CRESCENT = 0;
    public static final int NEEDLE = 1;
    public static final int SPEAR = 2;
    public static final int COIN = 3;

    /**
     * A value of 0 or less switches player blades to marking targets without damaging them, and a
     * phasing blade with no damage strikes nothing.
     */
    private float damage;
    /** The ability that launched this blade; empty when there is none. */
    private String abilityId = "";
    /**
     * Total path length in blocks before the blade is spent; both factories replace the default
     * with their range argument.
     */
    private double maxDistance = 16;
    /**
     * Sum of each tick's actual segment, so a final segment cut short by a block or a strike
     * counts only up to that point.
     */
    private double travelled;
    /**
     * Skips the block clip, so the blade passes through terrain.
     */
    private boolean phasing;
    /** Block-breaking power applied along the flight path; 0 = breaks nothing. */
    public float breakPower;
    /** {@link ShadowService#creditHit} is credited for a blade's first strike only */
    private boolean credited;
    /**
     * UUIDs already handled; player blades add a target once canHit passes, even if dealDamage
     * then fails, so that target is never retried. Kept only in memory.
     */
    private final Set<UUID> struck = new HashSet<>();

    /** true → keep going after each strike; false → stop at the first */
    public boolean pierce = true;
    /** optional target lock the blade steers toward */
    @Nullable
    public LivingEntity homing;
    /**
     * Fraction of the gap between current and desired velocity closed each tick: flying (1,0,0)
     * with the target along +z gives a desired (0,0,1), so the next velocity is (0.82,0,0.18).
     */
    public float homingRate = 0.18f;
    /** added downward acceleration per tick (0 = flies straight) */
    public float gravity;

    /** optional callback per struck target */
    @Nullable
    public Consumer<LivingEntity> onHit;
    /**
     * Optional callback when the blade comes to rest (blocked, struck, or spent), with the
     * resting position.
     */
    @Nullable
    public Consumer<Vec3> onEnd;

    /**
     * With noPhysics set, tick places the blade itself with setPos instead of relying on vanilla
     * movement and collision.
     */
    public ShadowBladeEntity(EntityType<? extends ShadowBladeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Hostile variant: not phasing, no ability id and no roll, so hits are never credited and
     * block cutting never runs, as that needs a player owner.
     */
    public static ShadowBladeEntity launchHostile(Mob owner, Vec3 from, Vec3 velocity,
                                                   float dmg, float range, float scale, int color) {
        ShadowBladeEntity b = new ShadowBladeEntity(ModEntities.SHADOW_BLADE.get(), owner.level());
        b.setOwner(owner);
        b.setPos(from);
        b.setDeltaMovement(velocity);
        b.damage = dmg;
        b.maxDistance = range;
        b.entityData.set(SCALE, scale);
        b.entityData.set(COLOR, color);
        // Aligning before addFreshEntity makes the blade face its flight path from its first tick.
        b.alignToVelocity();
        owner.level().addFreshEntity(b);
        return b;
    }

    /**
     * Player variant; abilityId is passed on to dealDamage and creditHit, and an empty id means
     * neither gets an ability.
     */
    public static ShadowBladeEntity launch(ServerPlayer owner, Vec3 from, Vec3 velocity,
                                           float dmg, float range, float scale, float roll,
                                           int color, boolean phasing, String abilityId) {
        ShadowBladeEntity b = new ShadowBladeEntity(ModEntities.SHADOW_BLADE.get(), owner.level());
        b.setOwner(owner);
        b.setPos(from);
        b.setDeltaMovement(velocity);
        b.damage = dmg;
        b.maxDistance = range;
        b.phasing = phasing;
        b.abilityId = abilityId;
        b.entityData.set(SCALE, scale);
        b.entityData.set(ROLL, roll);
        b.entityData.set(COLOR, color);
        b.alignToVelocity();
        owner.level().addFreshEntity(b);
        return b;
    }

    /** Face the way it flies (yaw + pitch from velocity), so it doesn't fly sideways. */
    private void alignToVelocity() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        // Yaw is atan2(x, z) in degrees, so velocity (0,0,1) gives 0 and (1,0,0) gives 90; pitch
        // is atan2(y, horizontal speed).
        setYRot((float) (Mth.atan2(v.x, v.z) * (180F / (float) Math.PI)));
        setXRot((float) (Mth.atan2(v.y, h) * (180F / (float) Math.PI)));
        // Copying into the previous-tick rotation stops the renderer interpolating from the old
        // heading.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SCALE, 1f);
        builder.define(ROLL, 0f);
        builder.define(COLOR, 0xFF8A3CFF);
        builder.define(STYLE, CRESCENT);
    }

    public float scale() { return entityData.get(SCALE); }
    public float roll() { return entityData.get(ROLL); }
    public int color() { return entityData.get(COLOR); }
    public int style() { return entityData.get(STYLE); }
    /**
     * Returns this so a style can be chained onto a factory call.
     */
    public ShadowBladeEntity style(int s) { entityData.set(STYLE, s); return this; }

    @Override
    public void tick() {
        super.tick();
        Vec3 pos = position();
        Vec3 velocity = getDeltaMovement();

        if (!level().isClientSide) {
            // steer toward a locked target (a partial turn per tick so it curves)
            if (homing != null && homing.isAlive()) {
                // The desired velocity points at the target's box center at the blade's current
                // speed, so steering bends the path without changing speed much.
                Vec3 toward = homing.getBoundingBox().getCenter().subtract(pos).normalize()
                        .scale(velocity.length());
                velocity = velocity.add(toward.subtract(velocity).scale(homingRate));
            }
            if (gravity != 0f) velocity = velocity.add(0, -gravity, 0);
            // Writes back and realigns only when homing or gravity may have changed the velocity;
            // a non-null but dead homing target still passes this check.
            if (homing != null || gravity != 0f) {
                setDeltaMovement(velocity);
                alignToVelocity();
            }
        }
        Vec3 next = pos.add(velocity);
        boolean removed = false;

        if (level() instanceof ServerLevel serverLevel) {
            // break blocks along this tick's path
            if (breakPower > 0f && getOwner() instanceof ServerPlayer cutter) {
                // Cutting radius is the larger of 0.6 and 0.45 × scale, so scale 1 gives 0.6 and
                // scale 2 gives 0.9; only player owners cut.
                BlockBreaker.line(
                        cutter, serverLevel, pos, next,
                        Math.max(0.6f, scale() * 0.45f), breakPower);
            }

            // stop on solid blocks unless phasing
            if (!phasing) {
                // A hit pulls next back to the impact point, so the sweep, travel distance and
                // resting point all end at the wall.
                BlockHitResult hit = serverLevel.clip(new ClipContext(pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (hit.getType() != HitResult.Type.MISS) {
                    next = hit.getLocation();
                    removed = true;
                }
            }

            // strikes; a phasing player blade without damage strikes nothing
            if (getOwner() instanceof ServerPlayer sp) {
                if (!(damage <= 0 && phasing)) {
                    float s = scale();
                    // Box swept from the current bounds to next, then widened by 0.35 × scale
                    // sideways and 0.2 × scale vertically (0.35 and 0.2 at scale 1).
                    AABB sweep = getBoundingBox().expandTowards(next.subtract(pos))
                            .inflate(0.35 * s, 0.2 * s, 0.35 * s);
                    for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, sweep,
                            t -> !struck.contains(t.getUUID()))) {
                        // Rejected targets are not added to struck, so they are checked again on
                        // later ticks.
                        if (!CastContext.canHit(sp, target)) continue;
                        struck.add(target.getUUID());
                        // a damageless blade only stops at the first target when not piercing
                        if (damage <= 0) {
                            if (pierce) continue;
                            removed = true;
                            next = target.getBoundingBox().getCenter();
                            break;
                        }
                        // Hit effects, the callback and crediting run only when dealDamage reports
                        // success.
                        if (CastContext.dealDamage(sp, target, damage, this,
                                abilityId.isEmpty() ? null : abilityId)) {
                            if (onHit != null) onHit.accept(target);
                            if (!pierce) {
                                removed = true;
                                next = target.getBoundingBox().getCenter();
                            }
                            serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                                    ModSounds.BLADE_HIT.get(), SoundSource.PLAYERS, 0.6f, 0.9f + random.nextFloat() * 0.3f);
                            serverLevel.sendParticles(ModParticles.SHADOW_SPARK.get(), target.getX(),
                                    target.getY(0.6), target.getZ(), 6, 0.2, 0.2, 0.2, 0.15);
                            // Credits the ability once per blade, on its first successful strike.
                            if (!credited && !abilityId.isEmpty()) {
                                credited = true;
                                ShadowService.creditHit(sp, abilityId);
                            }
                            if (!pierce) break;
                        }
                    }
                }
            } else if (getOwner() instanceof Mob shooter && shooter.isAlive()) {
                // hostile blade: skips the shooter, other enemies, and creative/spectator players
                float s = scale();
                AABB sweep = getBoundingBox().expandTowards(next.subtract(pos))
                        .inflate(0.35 * s, 0.2 * s, 0.35 * s);
                for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, sweep,
                        t -> !struck.contains(t.getUUID()))) {
                    // Enemies, the shooter and dead targets are skipped before being added to
                    // struck, so they may be tested again next tick.
                    if (target == shooter || target instanceof Enemy
                            || !target.isAlive()) continue;
                    if (target instanceof Player pl
                            && (pl.isCreative() || pl.isSpectator())) continue;
                    struck.add(target.getUUID());
                    // Only a successful hurt triggers effects and, when not piercing, stops the
                    // blade.
                    if (target.hurt(damageSources().mobProjectile(this, shooter), damage)) {
                        if (onHit != null) onHit.accept(target);
                        serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                                ModSounds.BLADE_HIT.get(), SoundSource.HOSTILE, 0.8f, 0.8f);
                        serverLevel.sendParticles(ParticleTypes.CRIT,
                                target.getX(), target.getY(0.6), target.getZ(), 8, 0.2, 0.3, 0.2, 0.2);
                        if (!pierce) { removed = true; next = target.getBoundingBox().getCenter(); break; }
                    }
                }
            } else {
                // Reached when the owner is absent, is neither a ServerPlayer nor a Mob, or is a
                // dead Mob.
                removed = true;   // owner is gone or dead
            }

            travelled += next.distanceTo(pos);
            if (travelled >= maxDistance) removed = true;

            // it has come to rest (blocked, struck, or spent) — let the ability see where
            if (removed && onEnd != null) onEnd.accept(next);

            if (removed) {
                serverLevel.sendParticles(ModParticles.SHADOW_MOTE.get(), next.x, next.y, next.z,
                        8, 0.3 * scale(), 0.1, 0.3 * scale(), 0.02);
                serverLevel.sendParticles(ParticleTypes.SMOKE, next.x, next.y, next.z,
                        3, 0.2, 0.1, 0.2, 0.01);
            }
        } else {
            // client trail
            if (random.nextFloat() < 0.8f) {
                float s = scale();
                double across = (random.nextDouble() - 0.5) * s;
                Vec3 side = new Vec3(Math.cos(Math.toRadians(getYRot())), 0,
                        -Math.sin(Math.toRadians(getYRot())));
                level().addParticle(ModParticles.SHADOW_MOTE.get(),
                        getX() + side.x * across, getY() + 0.1, getZ() + side.z * across, 0, 0.01, 0);
            }
        }

        // Runs on both sides; a removed blade is placed at its resting point before it is
        // discarded.
        setPos(next);
        if (removed) discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn up to 128 blocks away.
        return distance < 128 * 128;
    }

    /**
     * Damage, range, travel, struck set, flags and callbacks are never written or read, so a
     * reloaded blade starts from field defaults.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }

    /**
     * Returning false keeps every entity out of the inherited Projectile hit handling; strikes
     * come only from the sweep in tick.
     */
    @Override
    protected boolean canHitEntity(Entity entity) { return false; }

    @Override
    public boolean isPickable() { return false; }

    /**
     * The blade ignores all damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }
}
