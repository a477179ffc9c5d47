/*
 * A hostile melee monster that fights by Factions rules: it hunts players whose faction is cult
 * and creatures Factions marks as cult, refuses players of the garden faction, and attacks through
 * the standard melee goal. On top of that, customServerAiStep counts down a blink cooldown. When
 * the target is at mid range and visible, the agent teleports to a spot that SafeBlink approves
 * near a point behind the target. Spawning through finalizeSpawn hands it a display blade that
 * never drops.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.KillXp;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.SafeBlink;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public class GardenAgent extends Monster implements KillXp.Source {
    /**
     * Ticks until the next blink; counts down on every server AI tick, with or without a target,
     * and is reset to 120 to 179 after a blink.
     */
    private int stepCooldown = 80;

    public GardenAgent(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 44.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Melee at 1.2 speed outranks wandering, and false means it stops chasing a target it
        // cannot see.
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, false));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Retaliates against any attacker that canAttack allows and alerts nearby agents.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // hunts only cult-faction players, plus cult creatures
        this.targetSelector.addGoal(2,
                new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                        p -> p instanceof ServerPlayer sp && "cult".equals(Factions.of(sp))));
        // Both finder goals rescan at a random interval of 10, require line of sight and do not
        // require a reachable path.
        this.targetSelector.addGoal(3,
                new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                        Factions::isCultCreature));
    }

    /** Never attacks garden-faction players. */
    @Override
    public boolean canAttack(LivingEntity t) {
        if (t instanceof ServerPlayer sp && "garden".equals(Factions.of(sp))) return false;
        return super.canAttack(t);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random,
                                                 DifficultyInstance difficulty) {
        // Fills the main hand with the display item SlimeGear gives for the shadow set.
        setItemSlot(EquipmentSlot.MAINHAND,
                SlimeGear.display(EquipmentSlot.MAINHAND, "shadow"));
        setDropChance(EquipmentSlot.MAINHAND, 0.0f); // the display blade never drops
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType reason,
                                        SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Equips after the base spawn setup, so agents from any spawn reason carry the blade.
        populateDefaultEquipmentSlots(level.getRandom(), difficulty);
        return out;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Because the cooldown ticks without a target, an idle agent may be ready to blink as soon
        // as it acquires one.
        if (stepCooldown > 0) stepCooldown--;
        LivingEntity t = getTarget();
        if (t != null && stepCooldown <= 0 && level() instanceof ServerLevel sl) {
            double d = distanceTo(t);
            // Blinks only when the target is between 4 and 14 blocks away and in sight.
            if (d > 4 && d < 14 && hasLineOfSight(t)) {
                // blink behind the target if a safe spot exists
                Vec3 behind = t.position().add(
                        Vec3.directionFromRotation(0, t.getYRot()).scale(-1.4));
                // The candidate point is 1.4 blocks opposite the target's facing, and SafeBlink
                // picks the final spot. A null answer ends the step with the cooldown unchanged,
                // so it is tried again next tick.
                Vec3 spot = SafeBlink.spotNear(sl, this, t, behind);
                if (spot == null) return;
                sl.sendParticles(ModParticles.SHADOW_MOTE.get(),
                        getX(), getY(1), getZ(), 20, 0.3, 0.6, 0.3, 0.02);
                // Streak yaw is atan2(-dx, dz) in degrees, the game's yaw convention, and its
                // length equals the blink distance.
                ShadowFxEntity.spawn(sl,
                        ShadowFxEntity.Kind.STREAK,
                        position().add(0, 1.0, 0),
                        (float) Math.toDegrees(Math.atan2(-(spot.x - getX()), spot.z - getZ())), 0, 0,
                        (float) spot.distanceTo(position()), 6, 0xFF8A4CFF);
                teleportTo(spot.x, spot.y, spot.z);
                playSound(SoundEvents.ENDERMAN_TELEPORT, 0.6f, 1.6f);
                // Next blink in 120 to 179 ticks.
                stepCooldown = 120 + random.nextInt(60);
            }
        }
    }

    /**
     * d is compared with 96 squared (9216); with the squared player distance the game passes, an
     * agent despawns only beyond 96 blocks.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return d > 96 * 96; }
    @Override public int shadowXp() { return 140; }

    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PLAYER_HURT; }
    protected SoundEvent getDeathSound() { return SoundEvents.SLIME_DEATH; }
}
