/*
 * A GeckoLib-animated monster that fights either as a wild foe or as a temporary summon bound to
 * one player's UUID. Server AI runs in customServerAiStep in a fixed order. A summoned knight
 * first counts down its lifetime and picks targets for its owner. A statue then returns early
 * until woken; otherwise a shared melee loop paths toward the target, plays a fifteen-tick swing
 * that deals damage on tick 8, or blinks when at mid range. The synched statue flag is shared with
 * the client, where it drives the ambient particles and the animation controllers. Only wake and
 * rise clear the flag, and the save hooks persist it along with owner and lifetime.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.KillXp;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class EchoKnight extends Monster implements GeoEntity, KillXp.Source {
    /**
     * Packed colour passed to every mote particle and shadow effect this knight spawns.
     */
    public static final int SKY = 0xFFBFE8FF;

    /**
     * Synched rather than kept as a plain field because the client reads it in tick and in the
     * move animation controller; it defaults to false in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> STATUE = SynchedEntityData.defineId(EchoKnight.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.echo_knight.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.echo_knight.walk");
    private static final RawAnimation STATUE_POSE = RawAnimation.begin().thenLoop("animation.echo_knight.statue");
    /**
     * Play-and-hold keeps the last death frame in place while tickDeath delays removal for 26
     * ticks.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.echo_knight.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private int swing = -1; // tick of the current swing, -1 when not swinging
    /**
     * Ticks until a new swing may start; like stepCooldown it only counts down on AI ticks that
     * have a live target, so a fresh knight waits 20 such ticks before its first swing.
     */
    private int swingCooldown = 20;
    /**
     * Ticks until the next lightStep may fire; starts at 80 and is reset to 100 to 159 after each
     * step.
     */
    private int stepCooldown = 80;

    /** Player who summoned this knight; null for wild knights. */
    private UUID owner;
    /**
     * Remaining ticks for a summoned knight; wild knights keep -1, since it is only decremented
     * while owner is set.
     */
    private int lifetime = -1;

    public EchoKnight(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 70.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    /**
     * Builds the SKY-tinted charge mote anew on each call; used by server bursts and client
     * ambient particles alike.
     */
    private static ParticleOptions mote() {
        return ColorParticleOption.create(
                ModParticles.CHARGE_MOTE.get(), SKY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATUE, false);
    }

    /** Summons a knight bound to the given player that vanishes after {@code lifetime} ticks. */
    public static EchoKnight summonFor(ServerPlayer owner, Vec3 at, int lifetime) {
        // create can return null, in which case nothing spawns and the caller gets null. Owner and
        // lifetime are set before addFreshEntity so the first AI tick already treats the knight as
        // summoned; it faces the owner's yaw with zero pitch.
        EchoKnight k = ModEntities.ECHO_KNIGHT.get().create(owner.level());
        if (k == null) return null;
        k.owner = owner.getUUID();
        k.lifetime = lifetime;
        k.moveTo(at.x, at.y, at.z, owner.getYRot(), 0);
        owner.level().addFreshEntity(k);
        return k;
    }

    /**
     * A knight counts as owned only when summoned through summonFor or loaded with an Owner tag.
     */
    public boolean owned() { return owner != null; }
    public boolean ownedBy(UUID id) { return owner != null && owner.equals(id); }

    @Override
    public boolean canAttack(LivingEntity t) {
        // Wild knights fall straight through to the base check. For a summoned one the same-side
        // player test needs a server level and the owner online; with the owner offline, other
        // players face only the base check.
        if (owner != null) {
            // never the owner, other knights or players on the owner's side
            if (t.getUUID().equals(owner)) return false;
            // This rejects wild knights as well, not just the owner's other summons.
            if (t instanceof EchoKnight) return false;
            if (t instanceof ServerPlayer sp && level() instanceof ServerLevel sl) {
                ServerPlayer o = sl.getServer().getPlayerList().getPlayer(owner);
                if (o != null && Factions.sameSide(o, sp)) return false;
            }
            if (Factions.isCultCreature(t)) return false;
        }
        return super.canAttack(t);
    }

    /** A summoned knight counts its owner and that owner's other knights as allies. */
    @Override
    public boolean isAlliedTo(Entity e) {
        if (owner != null && (e.getUUID().equals(owner)
                || (e instanceof EchoKnight k && owner.equals(k.owner)))) return true;
        return super.isAlliedTo(e);
    }

    public void setStatue(boolean v) { this.entityData.set(STATUE, v); }
    public boolean statue() { return this.entityData.get(STATUE); }

    @Override
    protected void registerGoals() {
        // Only floating and looking around are goals; chasing and striking are driven by
        // customServerAiStep instead of a melee goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The cast holds because this hook only runs on the server side.
        ServerLevel sl = (ServerLevel) level();

        // summoned knights expire after their lifetime and fight for their owner
        if (owner != null) {
            // Pre-decrement: a knight summoned with lifetime 200 is discarded on its 200th AI
            // tick, with a burst of 30 motes.
            if (--lifetime <= 0) {
                sl.sendParticles(mote(), getX(), getY(1.0), getZ(), 30, 0.3, 0.8, 0.3, 0.03);
                discard();
                return;
            }
            ServerPlayer o = sl.getServer().getPlayerList().getPlayer(owner);
            // Drops a target that canAttack now rejects, such as a player who has joined the
            // owner's side.
            if (getTarget() != null && !canAttack(getTarget())) setTarget(null);
            // Retargeting runs every tenth tick and only while the owner is online; with the owner
            // offline the knight neither retargets nor follows.
            if (o != null && tickCount % 10 == 0) {
                // the owner's attacker or victim, otherwise the nearest hostile mob
                LivingEntity want = o.getLastHurtByMob() != null && o.getLastHurtByMob().isAlive()
                        ? o.getLastHurtByMob()
                        : (o.getLastHurtMob() != null && o.getLastHurtMob().isAlive()
                            ? o.getLastHurtMob() : null);
                // With neither owner link alive, the nearest living Enemy inside the box grown 14
                // blocks each way wins, ordered by squared distance.
                if (want == null) {
                    var near = sl.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(14),
                            e -> e instanceof Enemy
                                    && e.isAlive() && canAttack(e));
                    near.sort(Comparator.comparingDouble(this::distanceToSqr));
                    if (!near.isEmpty()) want = near.getFirst();
                }
                // The owner's attacker or victim is checked with canAttack here, since it was not
                // filtered like the nearby list. Following only happens when there is no target
                // and the owner is more than 6 blocks away.
                if (want != null && canAttack(want)) setTarget(want);
                else if (getTarget() == null && distanceTo(o) > 6) {
                    getNavigation().moveTo(o, 1.2); // follow the owner
                }
            }
        }

        // a statue stands still until a player comes within 4 blocks (wild knights only)
        if (statue()) {
            // Stopping and clearing every tick keeps the owner logic above from moving a statue.
            // Owned statues never look for a nearby player, so they wake only through hurt, rise
            // or a neighbour's wake.
            getNavigation().stop();
            setTarget(null);
            Player p = owner != null ? null : level().getNearestPlayer(getX(), getY(), getZ(), 4.0, true);
            if (p != null && !p.isCreative() && !p.isSpectator()) wake(sl, p);
            return;
        }

        LivingEntity target = getTarget();
        // Losing the target mid-swing cancels the swing, and cooldowns do not tick on such ticks.
        if (target == null || !target.isAlive()) { swing = -1; return; }
        double d = distanceTo(target);

        if (stepCooldown > 0) stepCooldown--;
        if (swingCooldown > 0) swingCooldown--;

        // A swing lasts 15 AI ticks, with swing counting 0 to 14, one step per tick after the
        // start tick, while the knight stands still facing the target.
        if (swing >= 0) {
            getNavigation().stop();
            faceNow(target.position());
            // Damage lands only on tick 8, and only if the target is still within 3.2 blocks and
            // visible; the arc effect sits 1.3 blocks ahead along the yaw and 1 block up.
            if (swing == 8 && d < 3.2 && hasLineOfSight(target)) {
                doHurtTarget(target);
                Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.3)).add(0, 1.0, 0);
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(), 0, 90, 2.2f, 6, SKY);
            }
            // The slash sound plays on tick 8 even when the hit misses.
            if (swing == 8) playSound(ModSounds.SLASH.get(), 1.0f, 0.95f);
            // After tick 14 the swing ends and the next one waits 16 to 25 ticks.
            if (++swing > 14) { swing = -1; swingCooldown = 16 + random.nextInt(10); }
            return;
        }

        // Keeps closing until within 2.4 blocks; a swing may start from under 2.8, so between
        // those distances it can start while still walking.
        if (d > 2.4) getNavigation().moveTo(target, 1.05);
        else getNavigation().stop();

        if (d < 2.8 && swingCooldown <= 0) {
            swing = 0;
            triggerAnim("action", "attack");
        } else if (d > 4.5 && d < 11 && stepCooldown <= 0 && hasLineOfSight(target)) {
            lightStep(sl, target);
        }
    }

    /** Wakes a statue with the given target already set. */
    public void rise(LivingEntity target) {
        // Does nothing on the client or for a knight already awake. Unlike wake, it rouses only
        // this knight and plays no armor sound.
        if (!statue() || !(level() instanceof ServerLevel sl)) return;
        setStatue(false);
        setTarget(target);
        triggerAnim("action", "wake");
        swingCooldown = 26;
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 1.3f);
        sl.sendParticles(mote(), getX(), getY(1.0), getZ(), 30, 0.4, 0.9, 0.4, 0.03);
    }

    /**
     * This knight's flag is cleared before the scan below, so the scan for statues skips it.
     */
    private void wake(ServerLevel sl, Player who) {
        setStatue(false);
        setTarget(who);
        triggerAnim("action", "wake");
        swingCooldown = 26;
        playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.2f, 0.7f);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 1.3f);
        sl.sendParticles(mote(), getX(), getY(1.0), getZ(), 20, 0.4, 0.8, 0.4, 0.02);
        // statues nearby wake up together
        for (EchoKnight k : level().getEntitiesOfClass(EchoKnight.class,
                getBoundingBox().inflate(14.0), EchoKnight::statue)) {
            k.setStatue(false);
            k.setTarget(who);
            k.triggerAnim("action", "wake");
            // Neighbours get 30 to 49 ticks of cooldown against this knight's 26, so the group
            // does not all strike on the same tick.
            k.swingCooldown = 30 + random.nextInt(20);
        }
    }

    /** Blinks to the far side of the target if both blocks there are free. */
    private void lightStep(ServerLevel sl, LivingEntity target) {
        // Horizontal offset from target to knight; the landing point is 2 blocks from the target
        // along it, on the knight's side. Example: a knight at x=8 and a target at x=0 give a
        // landing at x=2.
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        // A knight directly above or below its target has no horizontal direction to use, so no
        // step is taken.
        if (away.lengthSqr() < 0.001) return;
        Vec3 to = target.position().add(away.normalize().scale(2.0));
        BlockPos feet = BlockPos.containing(to);
        // Both the feet block and the one above it must have empty collision shapes; otherwise the
        // step is abandoned with the cooldown unchanged, so it is tried again next tick.
        if (!level().getBlockState(feet).getCollisionShape(level(), feet).isEmpty()
                || !level().getBlockState(feet.above()).getCollisionShape(level(), feet.above()).isEmpty()) return;

        Vec3 from = position();
        sl.sendParticles(mote(), from.x, from.y + 1.0, from.z, 16, 0.3, 0.8, 0.3, 0.02);
        Vec3 dd = to.subtract(from);
        // The streak yaw uses atan2(-dx, dz), the game's yaw convention, and its length is the
        // distance travelled.
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, from.add(0, 1.0, 0),
                (float) (Math.atan2(-dd.x, dd.z) * 180 / Math.PI), 0, 0, (float) dd.length(), 6, SKY);
        teleportTo(to.x, to.y, to.z);
        faceNow(target.position());
        playSound(SoundEvents.ENDERMAN_TELEPORT, 0.8f, 1.6f);
        // Next step in 100 to 159 ticks.
        stepCooldown = 100 + random.nextInt(60);
        swingCooldown = Math.min(swingCooldown, 4); // strike soon after landing
    }

    private void faceNow(Vec3 at) {
        Vec3 d = at.subtract(position());
        // Converts the direction to game yaw, where 0 faces +z: a target due south (dx=0, dz=1)
        // gives 90 - 90 = 0. Body and head are set too, so the turn is instant rather than eased.
        float yaw = (float) (Math.atan2(d.z, d.x) * 180 / Math.PI) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // a hit from a player wakes a statue
        if (statue() && source.getEntity() instanceof Player p && level() instanceof ServerLevel sl) {
            // Wakes before damage is applied; the hit still goes through.
            wake(sl, p);
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // Client-only ambient motes every fourth tick while awake, scattered within 0.6 blocks
        // horizontally and up to 1.9 blocks high.
        if (level().isClientSide && !statue() && tickCount % 4 == 0) {
            level().addParticle(mote(),
                    getX() + (random.nextDouble() - 0.5) * 0.6, getY() + random.nextDouble() * 1.9,
                    getZ() + (random.nextDouble() - 0.5) * 0.6, 0, 0.02, 0);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the base death tick: motes every other tick on the server, then at deathTime 26
        // an end-rod burst, entity event 60 and removal.
        if (level() instanceof ServerLevel el && deathTime % 2 == 0) {
            el.sendParticles(mote(), getX(), getY(0.6), getZ(), 6, 0.35, 0.7, 0.35, 0.03);
        }
        // The isRemoved check limits the final burst and removal to a single tick.
        if (++deathTime >= 26 && !level().isClientSide() && !isRemoved()) {
            if (level() instanceof ServerLevel el) {
                el.sendParticles(ParticleTypes.END_ROD,
                        getX(), getY(0.6), getZ(), 24, 0.3, 0.8, 0.3, 0.08);
            }
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    /** Statues can't be pushed. */
    @Override
    public boolean isPushable() { return !statue() && super.isPushable(); }

    /**
     * Knights never despawn for distance, so wild statues and summons both stay until killed or
     * expired.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The statue flag is always written; owner and lifetime only for summoned knights.
        tag.putBoolean("Statue", statue());
        if (owner != null) {
            tag.putUUID("Owner", owner);
            tag.putInt("Lifetime", lifetime);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Statue tag reads as false. Without an Owner tag the knight stays wild and
        // lifetime keeps -1.
        setStatue(tag.getBoolean("Statue"));
        if (tag.hasUUID("Owner")) {
            owner = tag.getUUID("Owner");
            lifetime = tag.getInt("Lifetime");
        }
    }

    @Override public int shadowXp() { return 260; }

    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    protected SoundEvent getDeathSound() { return SoundEvents.AMETHYST_CLUSTER_BREAK; }
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.CHAIN_STEP, 0.5f, 1.2f);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, s -> {
            // Death outranks the statue pose, which outranks walk or idle; changes blend over 4
            // ticks.
            if (isDeadOrDying()) return s.setAndContinue(DEATH);
            if (statue()) return s.setAndContinue(STATUE_POSE);
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }));
        // This controller plays nothing by itself; it runs only the attack and wake clips fired
        // through triggerAnim.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.echo_knight.attack"))
                .triggerableAnim("wake", RawAnimation.begin().thenPlay("animation.echo_knight.wake")));
    }
}
