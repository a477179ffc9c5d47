package com.qualador.eminence.entity.mob;

import com.qualador.eminence.progression.KillXp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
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
import net.minecraft.world.phys.Vec3;

/**
 * A Child of the First: a cult swordsman drawn with the posed humanoid model. There is no melee
 * goal; it closes in and picks one of two staged moves, each shown through a Posed pose: a
 * two-cut combo at close range, or a drawn lunge from further out.
 */
public class ChildOfTheFirst extends PosedMonster implements KillXp.Source {
    private enum Move { NONE, COMBO, DRAW, LUNGE }

    private Move move = Move.NONE;
    private int t;
    private int cooldown = 20;
    private Vec3 lungeDir = Vec3.ZERO;
    private final Set<UUID> struck = new HashSet<>();

    public ChildOfTheFirst(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 15;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        populateDefaultEquipmentSlots(level.getRandom(), difficulty);
        return out;
    }

    private void begin(Move m) {
        move = m;
        t = 0;
        struck.clear();
        setPose(switch (m) {
            case COMBO -> Posed.COMBO;
            case DRAW -> Posed.DRAW;
            case LUNGE -> Posed.LUNGE;
            default -> Posed.READY;
        });
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity target = getTarget();
        // Losing the target cancels any move in progress.
        if (target == null || !target.isAlive()) {
            if (move != Move.NONE) begin(Move.NONE);
            return;
        }
        if (move != Move.NONE) getNavigation().stop();
        switch (move) {
            case NONE -> idle(target);
            case COMBO -> combo(target);
            case DRAW -> draw(target);
            case LUNGE -> lunge();
        }
    }

    private void idle(LivingEntity target) {
        double d = distanceTo(target);
        // Stops at 2.4 blocks so the combo cone reaches.
        if (d > 2.4) getNavigation().moveTo(target, 1.1);
        else getNavigation().stop();
        if (--cooldown > 0) return;
        if (d < 3.0) begin(Move.COMBO);
        else if (d < 9.0 && hasLineOfSight(target)) begin(Move.DRAW);
        else return;
        faceNow(target.position());
    }

    /** Two cuts, at ticks 4 and 13, matching the swings of the model's 9-tick combo cycle. */
    private void combo(LivingEntity target) {
        if (t < 13) faceNow(target.position());
        if (t == 4 || t == 13) {
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.9f + t * 0.01f);
            for (LivingEntity e : foesInCone(3.2, 60)) {
                // A foe cut at tick 4 is still in its hurt window at tick 13; clear it for the second cut.
                if (!struck.add(e.getUUID())) e.invulnerableTime = 0;
                doHurtTarget(e);
            }
        }
        if (++t >= 20) finish();
    }

    /** Wind-up: tracks the target for 8 ticks, then holds the aim for 4 before the lunge. */
    private void draw(LivingEntity target) {
        if (t < 8) {
            faceNow(target.position());
            lungeDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        }
        if (t == 0) playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 0.8f);
        if (++t >= 12) begin(Move.LUNGE);
    }

    /** A 6-tick dash along the locked direction; each foe on the path is hit once. */
    private void lunge() {
        if (t == 0) playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.8f);
        setDeltaMovement(lungeDir.x * 1.2, getDeltaMovement().y, lungeDir.z * 1.2);
        hasImpulse = true;
        for (LivingEntity e : foesNear(position().add(lungeDir), 1.6)) {
            if (struck.add(e.getUUID())) doHurtTarget(e);
        }
        // A wall ends the dash early, after its first tick.
        if (++t >= 6 || (t > 1 && horizontalCollision)) {
            setDeltaMovement(Vec3.ZERO);
            finish();
        }
    }

    private void finish() {
        begin(Move.NONE);
        // 20 to 34 ticks before the next move.
        cooldown = 20 + random.nextInt(15);
    }

    @Override
    public boolean removeWhenFarAway(double d) { return d > 96 * 96; }
    @Override public int shadowXp() { return 220; }
}
