/*
 * Defines a hostile melee mob that carries an iron sword. attributes() supplies its stat block and
 * registerGoals() sets up movement and targeting. finalizeSpawn() equips the sword once the base
 * spawn setup has run. It reports two kill rewards: the vanilla xpReward and a separate shadowXp()
 * value for KillXp.Source. It may despawn once the nearest player is more than 96 blocks away.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.progression.KillXp;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * The Cult's foot soldier, GardenAgent's counterpart: a sword-armed melee mob that hunts players
 * and garden agents. As a cult creature it leaves cult players alone unless they hit it
 * (ServerEvents.onTarget).
 */
public class CultKnight extends Monster implements KillXp.Source {

    public CultKnight(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Vanilla experience dropped on death, separate from the 120 reported by shadowXp().
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        // Stats on top of the monster defaults: 40 health (two players' worth), 8 armor, 7 melee
        // damage and a 32-block follow range for target searches.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so staying afloat outranks attacking, and attacking outranks
        // wandering and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Closes in at 1.2 times base speed. With false it stops pathing toward a target it can no
        // longer see.
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliation is priority 1, so a mob that is hit switches to its attacker over any nearer
        // player or agent. setAlertOthers makes nearby mobs of the same type join in.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // true requires line of sight, so players behind walls are not picked as targets.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // hunts garden agents, as they hunt cult creatures
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, GardenAgent.class, true));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Overwrites the main hand each call, so calling it again never stacks items.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Runs after the base spawn setup, so every finalized spawn holds the sword.
        populateDefaultEquipmentSlots(level.getRandom(), difficulty);
        return out;
    }

    /**
     * d is a squared distance, so 96 * 96 = 9216 allows despawning only past 96 blocks.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return d > 96 * 96; }
    /**
     * Fixed progression reward handed to KillXp for killing this mob.
     */
    @Override public int shadowXp() { return 120; }

    /**
     * Reuses the player hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PLAYER_HURT; }
    protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
}
