/*
 * Runs a shadow detonation as a server-side entity whose expanding shell damages each target once,
 * carves blocks and slams again at a fixed age. The static factories set it up in one of four
 * ways: instant or charged, cast by a player or by a boss. Every timing check works from age(),
 * which is tickCount minus the synced CHARGE tick. Calling ignite() resets CHARGE so that age is
 * zero on the ignition tick. The server mirrors tickCount into CLOCK so that clients can advance
 * their own tickCount, and the shell shape on both sides comes from frontRadius(age, radius).
 */
package com.qualador.eminence.entity;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * "Going Atomic" — a shadow detonation: a sphere thrown violently outward that
 * deals true damage, either instantly or after a short charge.
 */
public class AtomicBlastEntity extends Entity {
    /**
     * Ages after ignition: the shell grows over ages 0 to 14, the aftershock lands at 30, the
     * sustain lasts to 70, the decay runs to 110, and the entity is removed at 170 (END +
     * AFTERGLOW).
     */
    public static final int GROW = 14;       // the sphere races out and expands
    public static final int AFTERSHOCK = 30; // close-range re-slam of anything lingering
    public static final int HOLD = AFTERSHOCK + 40; // end of the breathing sustain
    public static final int END = HOLD + 40;
    public static final int AFTERGLOW = 60;
    /**
     * Synced so that clients draw the same radius that the server uses for hits; it defaults to
     * 16.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(AtomicBlastEntity.class, EntityDataSerializers.FLOAT);
    /** True when foes within twice the radius take extra damage at the aftershock. */
    private static final EntityDataAccessor<Boolean> ALL_RANGE =
            SynchedEntityData.defineId(AtomicBlastEntity.class, EntityDataSerializers.BOOLEAN);
    /** Tick at which the blast ignites; 0 for an instant blast. */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(AtomicBlastEntity.class, EntityDataSerializers.INT);
    /** Server tick count mirrored to clients to keep the animation in step. */
    private static final EntityDataAccessor<Integer> CLOCK =
            SynchedEntityData.defineId(AtomicBlastEntity.class, EntityDataSerializers.INT);

    /**
     * Starts true, so blasts from detonate and detonateBoss count age from spawn; only the player
     * charge factory clears it, and boss charges keep it true so they go off when age reaches 0.
     */
    private boolean ignited = true;
    /**
     * Makes announce run once, on the first ignited tick.
     */
    private boolean announced;
    /**
     * Counts coiling ticks in which the owner is not channeling. It is never reset, so four such
     * ticks in total end the coil even when they are not consecutive.
     */
    private int unchanneled;

    private UUID ownerId;
    private float damage;
    private String abilityId = "";
    /**
     * Targets already hit by the shell, so each one takes the shell damage only once; its size
     * also sets the mastery award at the aftershock.
     */
    private final Set<UUID> struck = new HashSet<>();
    /** Radius already carved out. */
    private float carved;
    /** Non-null for a blast cast by a boss instead of a player. */
    private UUID bossId;

    public AtomicBlastEntity(EntityType<? extends AtomicBlastEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Instant player blast: CHARGE stays 0, so age equals tickCount and announce skips its
     * flashes. The two flashes are sent here instead, to players within radius*4+32 blocks (96 for
     * radius 16).
     */
    public static AtomicBlastEntity detonate(ServerPlayer owner, Vec3 pos, float radius, float damage, boolean allRange, String abilityId) {
        AtomicBlastEntity e = new AtomicBlastEntity(ModEntities.ATOMIC_BLAST.get(), owner.level());
        e.setPos(pos);
        e.ownerId = owner.getUUID();
        e.damage = damage;
        e.abilityId = abilityId;
        e.entityData.set(RADIUS, radius);
        e.entityData.set(ALL_RANGE, allRange);
        owner.level().addFreshEntity(e);
        ServerLevel sl = owner.serverLevel();
        double reach = radius * 4F + 32;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceTo(e);
            if (d > reach) continue;
            // Strength falls linearly with distance; with reach 96, a player 48 blocks away gets
            // 0.35 + 0.65*0.5 = 0.675.
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(1, 0.35F + 0.65F * (float) (1 - d / reach), 26));
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(0, 1.6F * (float) (1 - d / reach) + 0.2F, 40));
        }
        return e;
    }

    /**
     * Start a planned "Going Atomic": the sphere coils up until {@link #ignite}
     * ignites it for real.
     */
    public static AtomicBlastEntity charge(ServerPlayer owner, Vec3 pos, float radius, int chargeTicks) {
        AtomicBlastEntity e = new AtomicBlastEntity(ModEntities.ATOMIC_BLAST.get(), owner.level());
        e.setPos(pos);
        e.ownerId = owner.getUUID();
        // The blast stays inert until ignite(); with CHARGE at least 1, age is negative on the
        // first tick and announce later sends the full flash.
        e.ignited = false;
        e.entityData.set(RADIUS, radius);
        e.entityData.set(CHARGE, Math.max(1, chargeTicks));
        owner.level().addFreshEntity(e);
        return e;
    }

    /**
     * Ignites on demand, early or late: setting CHARGE to the current tickCount makes age 0 now,
     * whatever charge was planned. CLOCK is set as well so that clients jump their tickCount in
     * onSyncedDataUpdated.
     */
    public void ignite(float radius, float damage, boolean allRange, String abilityId) {
        if (EminenceMod.DEBUG)
            EminenceMod.LOGGER.info(
                    "[atomic] ignite at tick {} (planned {}), game {}",
                    tickCount, charge(), level().getGameTime());
        this.damage = damage;
        this.abilityId = abilityId;
        this.ignited = true;
        this.entityData.set(RADIUS, radius);
        this.entityData.set(ALL_RANGE, allRange);
        this.entityData.set(CLOCK, tickCount);
        this.entityData.set(CHARGE, tickCount);
    }

    /**
     * A charged blast cast by a boss; it goes off on its own once the charge
     * ticks have passed.
     */
    public static AtomicBlastEntity chargeBoss(LivingEntity boss, Vec3 pos, float radius, float damage, int chargeTicks) {
        AtomicBlastEntity e = new AtomicBlastEntity(ModEntities.ATOMIC_BLAST.get(), boss.level());
        e.setPos(pos);
        // A non-null bossId routes every tick to bossTick, which never checks channeling; the
        // blast ignites on its own once tickCount reaches CHARGE.
        e.bossId = boss.getUUID();
        e.damage = damage;
        e.entityData.set(RADIUS, radius);
        e.entityData.set(CHARGE, Math.max(1, chargeTicks));
        boss.level().addFreshEntity(e);
        return e;
    }

    public int charge() {
        return this.entityData.get(CHARGE);
    }

    /** Blast age in ticks; negative while still coiling. */
    private int age() {
        // For example, a charge of 20 gives age -20 at spawn and 0 at tick 20.
        return this.tickCount - charge();
    }

    /** Sends the ignition screen effects to nearby players. */
    private void announce(ServerLevel sl) {
        this.announced = true;
        // Instant blasts keep CHARGE at 0, so they return here after the flashes from their
        // factory.
        if (charge() <= 0) return; // instant ignition already flashed in full
        float radius = radius();
        double reach = radius * 4F + 32;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceTo(this);
            if (d > reach) continue;
            // Falls linearly from 1 at the center to 0 at the reach edge.
            float near = (float) (1 - d / reach);
            // Players close to the rim also get a short blinding effect.
            if (d < radius * 2.5 + 16)
                PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(2, 1f, 9));
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(3, 0.35F + 0.6F * near, 30));
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(0, 1.6F * near + 0.2F, 44));
        }
    }

    /** Instant blast cast by a boss. */
    public static AtomicBlastEntity detonateBoss(LivingEntity boss, Vec3 pos, float radius, float damage) {
        AtomicBlastEntity e = new AtomicBlastEntity(ModEntities.ATOMIC_BLAST.get(), boss.level());
        e.setPos(pos);
        e.bossId = boss.getUUID();
        e.damage = damage;
        e.entityData.set(RADIUS, radius);
        boss.level().addFreshEntity(e);
        ServerLevel sl = (ServerLevel) boss.level();
        double reach = radius * 4F + 32;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceTo(e);
            if (d > reach) continue;
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(1, 0.3F + 0.6F * (float) (1 - d / reach), 22));
            PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(0, 1.4F * (float) (1 - d / reach) + 0.2F, 34));
        }
        return e;
    }

    /** Tick for a boss blast: hits the boss's foes with magic damage, carves no blocks. */
    private void bossTick(ServerLevel sl) {
        // The boss is looked up each tick and may be null once it is gone.
        net.minecraft.world.entity.Entity boss = sl.getEntity(bossId);
        float r = radius();
        Vec3 c = position();
        int age = age();
        if (age < 0) {
            // A missing or dead boss cancels only the coil; after ignition the blast plays out
            // with no attacker in the damage source.
            if (boss == null || !boss.isAlive()) discard();
            return;
        }
        if (!announced) announce(sl);
        if (age <= 15) {
            float front = frontRadius(age, r);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(front))) {
                if (struck.contains(e.getUUID()) || !bossFoe(e, boss)) continue;
                // The AABB query returns a cube, so this trims it to a sphere around the shell
                // front, with the target's width as slack.
                if (e.getBoundingBox().getCenter().distanceTo(c) > front + e.getBbWidth()) continue;
                struck.add(e.getUUID());
                // Clearing the hurt cooldown keeps a recent hit from absorbing the blast damage.
                e.invulnerableTime = 0;
                boolean hit = e.hurt(sl.damageSources().indirectMagic(this, boss instanceof LivingEntity l ? l : null), damage);
                if (hit) {
                    Vec3 shove = e.position().subtract(c).normalize().scale(1.4D).add(0, 0.5, 0);
                    Push.push(e, shove.x, shove.y, shove.z);
                }
            }
            if (age % 2 == 0)
                sl.sendParticles(ModParticles.ATOMIC_MOTE.get(),
                        c.x, c.y, c.z, 40, front * 0.5, front * 0.5, front * 0.5, 0.4);
        }
        // The aftershock hits every foe within the full radius again at 35% damage, including
        // targets the shell already struck.
        if (age == AFTERSHOCK) {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r))) {
                if (!bossFoe(e, boss) || e.distanceToSqr(c) > r * r) continue;
                e.invulnerableTime = 0;
                e.hurt(sl.damageSources().indirectMagic(this, boss instanceof LivingEntity l ? l : null), damage * 0.35F);
            }
        }
        if (age >= END + AFTERGLOW) discard();
    }

    private static boolean bossFoe(LivingEntity e, @Nullable net.minecraft.world.entity.Entity boss) {
        // Foes exclude the boss itself, dead entities, hostile mobs and players in creative or
        // spectator mode.
        if (e == boss || !e.isAlive() || e instanceof Enemy) return false;
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults apply until a factory sets the real values; a CHARGE of 0 marks an instant
        // blast.
        builder.define(RADIUS, 16F);
        builder.define(ALL_RANGE, false);
        builder.define(CHARGE, 0);
        builder.define(CLOCK, 0);
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    public boolean allRange() {
        return this.entityData.get(ALL_RANGE);
    }

    /**
     * Front of the snapping-out shell: a fast ease-out racing to the rim, then a
     * barely-breathing sustain, then a soft decay.
     */
    public static float frontRadius(float age, float radius) {
        // Cubic ease-out: at age 7 of 14, t = 0.5 and e = 0.875, so radius 16 gives a front of 14.
        if (age <= GROW) {
            float t = age / GROW;
            float e = 1 - (1 - t) * (1 - t) * (1 - t); // ease-out to the rim
            return radius * e;
        }
        if (age <= HOLD) {
            // Oscillates within ±3% of the radius until HOLD.
            return radius * (1f + 0.03f * (float) Math.sin(age * 0.9f)); // breathing pause
        }
        // Shrinks linearly to 65% of the radius: age 90 gives t = 0.5, a factor of 0.825, and from
        // END on it stays at 0.65.
        float t = Math.min(1f, (age - HOLD) / (END - HOLD));
        return radius * (1f - 0.35f * t); // soft decay as it dissipates
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client tickCount only ever moves forward to the server's value, so the animation
        // catches up without jumping back; an update to CHARGE alone re-applies the stored CLOCK.
        if (this.level().isClientSide && (CLOCK.equals(key) || CHARGE.equals(key))) {
            this.tickCount = Math.max(this.tickCount, this.entityData.get(CLOCK));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // All game logic is server-side; clients only animate from synced data.
        if (!(this.level() instanceof ServerLevel sl)) return;
        // Mirrors the clock every 4 ticks to limit sync traffic; ignite() sends it at once.
        if (this.tickCount % 4 == 0) this.entityData.set(CLOCK, this.tickCount);
        if (bossId != null) { bossTick(sl); return; }
        ServerPlayer owner = sl.getPlayerByUUID(ownerId == null ? new UUID(0, 0) : ownerId) instanceof ServerPlayer sp ? sp : null;
        if (owner == null) {
            // A blast whose owner cannot be found is removed after its first two ticks.
            if (this.tickCount > 2) discard();
            return;
        }
        float r = radius();
        Vec3 c = position();
        int age = age();
        if (age < 0 || !ignited) {
            // Coiling: if the owner cancels, the sphere lets go and dissipates.
            if (!ShadowService.isChanneling(owner) && !ignited && ++unchanneled > 3) discard();
            // A coil not ignited within 6 ticks past its planned charge is dropped.
            if (!ignited && age > 6) discard(); // stale coil
            return;
        }
        if (!announced) announce(sl);
        // The shell hit window includes age 15, one tick past GROW, when the front already sits at
        // about the full radius.
        if (age <= 15) {
            float front = frontRadius(age, r);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(front))) {
                if (struck.contains(e.getUUID()) || !CastContext.canHit(owner, e)) continue;
                if (e.getBoundingBox().getCenter().distanceTo(c) > front + e.getBbWidth()) continue;
                struck.add(e.getUUID());
                // If the damage does not land, there is no shove, but the target stays in struck
                // and is not tried again.
                if (!CastContext.dealTrueDamage(owner, e, damage, this, abilityId)) continue;
                Vec3 shove = e.position().subtract(c).normalize().scale(1.6D).add(0, 0.5, 0);
                e.push(shove.x, shove.y, shove.z);
                // Marks the velocity change so that it reaches clients.
                e.hurtMarked = true;
            }
            // carve blocks out to half the shell radius
            carve(owner, sl, c, front * 0.5F);
            if (age % 2 == 0) {
                sl.sendParticles(ModParticles.ATOMIC_MOTE.get(),
                        c.x, c.y, c.z, 40, front * 0.5, front * 0.5, front * 0.5, 0.4);
            }
        }
        if (age == AFTERSHOCK) {
            // re-slam anything still basking near the epicenter
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r))) {
                if (!CastContext.canHit(owner, e) || e.distanceToSqr(c) > r * r) continue;
                CastContext.dealTrueDamage(owner, e, damage * 0.35F, this, abilityId);
            }
            // Range piercing: everything within twice the radius takes extra damage.
            if (allRange()) {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r * 2f))) {
                    // The squared distance is compared with (2r)², so this is a sphere of twice
                    // the radius.
                    if (!CastContext.canHit(owner, e) || e.distanceToSqr(c) > 4f * r * r) continue;
                    CastContext.dealTrueDamage(owner, e, damage * 0.5F, this, abilityId);
                    com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                            com.qualador.eminence.entity.ShadowFxEntity.Kind.PILLAR, e.position(), 0, 0, 0,
                            2.5F, 30, 0xFF9FD8FF);
                }
            }
            if (!struck.isEmpty()) {
                // Mastery grows with the number of distinct shell hits, capped at 20, and only
                // when at least one target was hit.
                ShadowService.awardMastery(owner, abilityId, Math.min(struck.size(), 20));
            }
        }
        if (age >= END + AFTERGLOW) discard();
    }

    private void carve(ServerPlayer owner, ServerLevel sl, Vec3 c, float radius) {
        // Breaks only the spherical shell between the last carved radius and the new one, so each
        // block is swept once as the front grows; no growth or a denied BlockBreaker check breaks
        // nothing.
        if (radius <= carved || !BlockBreaker.allowed(owner)) return;
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(c);
        float inner2 = carved * carved;
        float outer2 = radius * radius;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    float d2 = x * x + y * y + z * z;
                    // With carved 3 and radius 5, blocks with 9 ≤ d2 ≤ 25 break.
                    if (d2 < inner2 || d2 > outer2) continue;
                    m.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    // fixed break strength for every block the shell sweeps
                    BlockBreaker.breakAt(owner, sl, m, 60, false);
                }
        carved = radius;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536*4 is 512 squared, so the blast renders within 512 blocks.
        return distance < 65536.0 * 4;
    }

    /**
     * The blast is inert to picking, damage, pushing and projectiles.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public void push(Entity entity) { }
    /**
     * No state is written to or read from save data.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
