// Host stand-in: Minecraft's Mob (goal and target selectors, target, straight-line navigation, equipment with drop chances, persistence, spawn setup).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    protected PathNavigation navigation;
    protected LookControl lookControl;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() { }

    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    // ---- AI ----
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && isAlive() && !isRemoved()) serverAiStep();
    }

    /**
     * The server AI of one tick: target goals, goals, customServerAiStep, then the navigation step
     * (so a stop or moveTo from customServerAiStep counts this tick) and the look control.
     */
    protected void serverAiStep() {
        if (noAi) return;
        // Both selectors run in full on every tick here, while the real class runs a full pass
        // only every other tick and between those only ticks the goals already running.
        targetSelector.tick();
        goalSelector.tick();
        customServerAiStep();
        navigation.tick();
        lookControl.tick();
    }

    protected void customServerAiStep() { }

    @Nullable public LivingEntity getTarget() { return target; }

    /** Sets the target after LivingChangeTargetEvent (cancel keeps the old one, listeners may swap it). */
    public void setTarget(@Nullable LivingEntity newTarget) {
        LivingChangeTargetEvent e = new LivingChangeTargetEvent(this, newTarget, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return;
        target = e.getNewAboutToBeSetTarget();
    }

    /** A melee hit: the target's hurt with the ATTACK_DAMAGE attribute, then ATTACK_KNOCKBACK if any. */
    public boolean doHurtTarget(Entity t) {
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE), knock = getAttribute(Attributes.ATTACK_KNOCKBACK);
        float damage = attack == null ? 0F : (float) attack.getValue();
        DamageSource src = damageSources().mobAttack(this);
        boolean hit = t.hurt(src, damage);
        if (hit) {
            double kb = knock == null ? 0 : knock.getValue();
            if (kb > 0 && t instanceof LivingEntity le) {
                double yaw = Math.toRadians(getYRot());
                // The real class also scales the attacker's own horizontal motion by 0.6 after a
                // knockback hit, which this stub skips.
                le.knockback(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(t);
        }
        return hit;
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean v) { noAi = v; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean v) { aggressive = v; }

    // ---- persistence ----
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distSqr) { return true; }

    // ---- sounds, interaction ----
    @Nullable protected SoundEvent getAmbientSound() { return null; }

    /** A player's use on this mob (the launcher's entry): the mob's own mobInteract. */
    public final InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- equipment (kept by LivingEntity): drop chances ----
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    /** Drops each held or worn stack with its slot's drop chance (above 1 = always). */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (stack.isEmpty() || chance <= 0) continue;
            if (chance > 1F || (recentlyHit && random.nextFloat() < chance)) {
                // The stack drops unchanged, while the real class gives a drop that was not
                // guaranteed random damage when the item can take damage.
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /** Replaces this mob by a new one of the type at the same place (name, AI switch, persistence and, if asked, equipment carried over). */
    @Nullable
    public <T extends Mob> T convertTo(EntityType<T> type, boolean transferInventory) {
        if (isRemoved()) return null;
        T out = type.create(level());
        if (out == null) return null;
        out.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        out.setCustomName(getCustomName());
        out.setCustomNameVisible(isCustomNameVisible());
        out.setNoAi(noAi);
        if (persistenceRequired) out.setPersistenceRequired();
        if (transferInventory) for (EquipmentSlot slot : EquipmentSlot.values()) {
            out.setItemSlot(slot, getItemBySlot(slot).copy());
            out.setDropChance(slot, getEquipmentDropChance(slot));
        }
        level().addFreshEntity(out);
        discard();
        return out;
    }

    // ---- spawning ----
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) { }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        // The data comes back untouched, while the real method also adds a random follow-range
        // bonus and may make the mob left-handed.
        return data;
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Any non-air block below passes here, while the real rule asks that block whether the
        // type may spawn on it.
        return reason == MobSpawnType.SPAWNER || !level.getBlockState(pos.below()).isAir();
    }

    // ---- save ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        // Drop chances are neither saved nor read, unlike the real class, so a chance set with
        // setDropChance is lost on reload.
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
