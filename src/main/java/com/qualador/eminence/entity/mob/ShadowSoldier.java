/*
 * A player-summoned fighter that stays bound to its summoner through a stored player UUID.
 * summon() builds and configures the shade before adding it to the world. Each server tick counts
 * down its lifetime and removes it once that ends or the summoner cannot be found in its level.
 * Two target goals choose what to fight, the melee goal closes in, and doHurtTarget sends each hit
 * through CastContext on the summoner's behalf. The owner, remaining lifetime and strike damage
 * are saved to NBT, so a reloaded shade keeps them.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.registry.ModEntities;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A shade summoned by a player: it follows its summoner, fights what attacks or is attacked
 * by the summoner as well as nearby hostile mobs, and fades when its lifetime runs out or
 * its summoner is gone.
 */
public class ShadowSoldier extends PathfinderMob implements OwnableEntity {

    /**
     * Null means no summoner, so after the first 20 ticks tick() discards the shade, and
     * isAlliedTo treats nothing as its owner.
     */
    @Nullable private UUID ownerId;
    /**
     * Shades built with the constructor alone keep this default; summon() replaces it.
     */
    private int lifetime = 400; // ticks until the shade fades
    /** Damage per strike, dealt on the summoner's behalf. */
    private float strikeDamage = 4F;

    /**
     * Synced entity data, so clients can read the clone flag through isClone().
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> CLONE =
            SynchedEntityData.defineId(ShadowSoldier.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Must be defined here, after super, or reading or setting CLONE on this entity fails.
        builder.define(CLONE, false);
    }

    public boolean isClone() { return entityData.get(CLONE); }

    /** Marks this shade as a clone: shadow gear in every slot that never drops, and no name. */
    public void makeClone() {
        entityData.set(CLONE, true);
        for (var slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND}) {
            setItemSlot(slot, com.qualador.eminence.item.SlimeGear.display(slot, "shadow"));
            setDropChance(slot, 0F);
        }
        // Removes the numbered name that summon() gives, so clones stay unnamed.
        setCustomName(null);
    }

    public ShadowSoldier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No experience on death, and no natural despawning.
        this.xpReward = 0;
        // Persistence stops natural despawning, which leaves the lifetime countdown, the summoner
        // check and death to remove the shade.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // Defaults only: summon() overwrites the base MAX_HEALTH and ATTACK_DAMAGE with its
        // arguments.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ARMOR, 4.0)
                // steps up full blocks
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /**
     * Spawns a shade for the owner at the given position with the given strike damage,
     * health and lifetime (ticks), armed with a sword and given a numbered name.
     */
    public static ShadowSoldier summon(ServerPlayer owner, Vec3 pos, float damage, float health, int lifetime) {
        ShadowSoldier s = new ShadowSoldier(ModEntities.SHADOW_SOLDIER.get(), owner.level());
        s.ownerId = owner.getUUID();
        s.lifetime = lifetime;
        s.strikeDamage = damage;
        s.moveTo(pos.x, pos.y, pos.z, owner.getYRot(), 0);
        var hp = s.getAttribute(Attributes.MAX_HEALTH);
        // The base max health must be raised before setHealth, because setHealth clamps to the
        // current maximum. Summoning with health 40 in the reverse order would leave the shade at
        // 20.
        if (hp != null) hp.setBaseValue(health);
        s.setHealth(health);
        var atk = s.getAttribute(Attributes.ATTACK_DAMAGE);
        // Keeps the attribute equal to strikeDamage, so the vanilla fallback in doHurtTarget hits
        // just as hard.
        if (atk != null) atk.setBaseValue(damage);
        s.setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_SWORD));
        s.setDropChance(EquipmentSlot.MAINHAND, 0F);
        // The number ranges from 100 to 659, since nextInt(560) yields 0 to 559.
        s.setCustomName(Component.translatable("entity.eminence.shadow_soldier.numbered",
                100 + owner.getRandom().nextInt(560)));
        s.setCustomNameVisible(false);
        // The cast below assumes the owner's level is a ServerLevel, which holds for a
        // ServerPlayer.
        owner.level().addFreshEntity(s);
        ((ServerLevel) owner.level()).sendParticles(com.qualador.eminence.registry.ModParticles.SHADOW_MOTE.get(),
                pos.x, pos.y + 1.0, pos.z, 30, 0.3, 0.8, 0.3, 0.02);
        return s;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence. Following only runs when there is no target, so combat
        // always comes before returning to the summoner.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3, true));
        goalSelector.addGoal(5, new FollowSummonerGoal());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 8F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Defending the summoner at priority 1 outranks the generic hostile search at priority 3.
        // That search re-checks at random intervals (about one in 10 ticks), needs line of sight
        // and ignores other shades.
        targetSelector.addGoal(1, new DefendSummonerGoal());
        // otherwise go after nearby hostile mobs
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10,
                true, false, e -> e instanceof net.minecraft.world.entity.monster.Enemy && !(e instanceof ShadowSoldier)));
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            // fades when its lifetime ends, or once its summoner can no longer be found
            if (--lifetime <= 0 || (tickCount > 20 && getSummoner() == null)) {
                sl.sendParticles(com.qualador.eminence.registry.ModParticles.SHADOW_MOTE.get(),
                        getX(), getY(1.0), getZ(), 25, 0.3, 0.6, 0.3, 0.03);
                discard();
                return;
            }
            // One faint mote every fourth tick marks a living shade.
            if (tickCount % 4 == 0) {
                sl.sendParticles(com.qualador.eminence.registry.ModParticles.SHADOW_MOTE.get(),
                        getX(), getY(0.3), getZ(), 1, 0.2, 0.1, 0.2, 0);
            }
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Only with an online summoner and CastContext's approval is the hit dealt through
        // dealDamage, under the "garden_command" key, with strikeDamage. Otherwise the vanilla
        // attack uses the ATTACK_DAMAGE attribute.
        if (getSummoner() instanceof ServerPlayer sp && target instanceof LivingEntity le
                && CastContext.canHit(sp, le)) {
            swing(InteractionHand.MAIN_HAND);
            return CastContext.dealDamage(sp, le, strikeDamage, this, "garden_command");
        }
        return super.doHurtTarget(target);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // never attacks players or other shades
        if (target instanceof net.minecraft.world.entity.player.Player || target instanceof ShadowSoldier) return false;
        // The target goals consult this check, so players and shades are never chosen as targets.
        return super.canAttack(target);
    }

    @Nullable public LivingEntity getSummoner() {
        // Looked up fresh on every call in the shade's own level, so the result can become null at
        // any tick.
        return ownerId == null ? null : level().getPlayerByUUID(ownerId);
    }

    @Nullable
    @Override
    public UUID getOwnerUUID() {
        // Returns the stored id even while the summoner is absent.
        return ownerId;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Shades of the same summoner, and the summoner, are allies.
        if (other instanceof ShadowSoldier s && ownerId != null && ownerId.equals(s.ownerId)) return true;
        if (ownerId != null && other.getUUID().equals(ownerId)) return true;
        return super.isAlliedTo(other);
    }

    /** Defend the summoner: target whatever last hurt them, or else whatever they last hurt. */
    private final class DefendSummonerGoal extends TargetGoal {
        /**
         * Set by canUse and read by start, which only runs after canUse has returned true.
         */
        private LivingEntity candidate;

        DefendSummonerGoal() {
            super(ShadowSoldier.this, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = getSummoner();
            if (owner == null) return false;
            LivingEntity c = owner.getLastHurtByMob();
            if (c == null || !c.isAlive()) c = owner.getLastHurtMob();
            if (c == null || !c.isAlive()) return false;
            // A summoner's fight with a player or a shade gives no target.
            if (c instanceof net.minecraft.world.entity.player.Player || c instanceof ShadowSoldier) return false;
            candidate = c;
            // candidate may stay set when this returns false, but start() is then not called with
            // it.
            return canAttack(c, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            // The target is set before super.start(), which records it for the goal's continued
            // checks.
            mob.setTarget(candidate);
            super.start();
        }
    }

    /** Follows the summoner when more than 6 blocks away; teleports to them beyond 20. */
    private final class FollowSummonerGoal extends Goal {
        FollowSummonerGoal() {
            // The MOVE flag makes this goal compete for movement with MeleeAttackGoal, which wins
            // by priority.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = getSummoner();
            // Compared with squared distance: 36 is 6 blocks squared, and 400 below is 20 blocks
            // squared. The goal keeps running until the shade is within 6 blocks or gains a
            // target.
            return owner != null && getTarget() == null && distanceToSqr(owner) > 36;
        }

        @Override
        public void tick() {
            LivingEntity owner = getSummoner();
            if (owner == null) return;
            if (distanceToSqr(owner) > 400) {
                // The shade jumps to the summoner's exact position rather than pathing across long
                // gaps.
                teleportTo(owner.getX(), owner.getY(), owner.getZ());
            } else {
                // Re-issued each tick, so the path tracks a moving summoner.
                getNavigation().moveTo(owner, 1.2);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The owner is written only when known. When the tag is absent on read, ownerId stays null
        // and the shade fades after its grace period.
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putInt("Lifetime", lifetime);
        tag.putFloat("Strike", strikeDamage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) ownerId = tag.getUUID("Owner");
        // A tag missing these keys reads as 0, so the lifetime expires on the first tick and the
        // strike damage becomes 0.
        lifetime = tag.getInt("Lifetime");
        strikeDamage = tag.getFloat("Strike");
    }
}
