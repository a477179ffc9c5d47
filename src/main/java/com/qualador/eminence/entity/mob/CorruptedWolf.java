/*
 * A GeckoLib-animated wolf monster that targets players and attacks in melee. Its goals chase and
 * bite, and each bite that lands fires a one-shot animation on the "action" controller. The "move"
 * controller picks death, walk or idle every animation tick. Kills also report a separate reward
 * through KillXp.Source.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.progression.KillXp;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A GeckoLib wolf that hunts players in packs and bites in melee. It spawns in the dark like other
 * monsters and is also summoned by the Possessed and by Aurora.
 */
public class CorruptedWolf extends Monster implements GeoEntity, KillXp.Source {
    /**
     * IDLE and WALK loop; DEATH plays once and holds its last frame while the death runs.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.corrupted_wolf.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.corrupted_wolf.walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.corrupted_wolf.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CorruptedWolf(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // xpReward is the vanilla experience dropped on death; shadowXp below is a separate
        // reward.
        this.xpReward = 6;
    }

    /**
     * At speed 0.34, MeleeAttackGoal's 1.25 multiplier gives a chase speed of about 0.425.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority, so staying afloat wins over goals that need the
        // same controls.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // true keeps chasing a target that is out of sight.
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // A hit on one wolf turns the rest of the pack on the attacker.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Priority 2 lets a target set by the hurt-by goal take precedence over the nearest
        // player; true requires line of sight to pick a player.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Only a hit that super reports as landed triggers the bite, so a blocked or failed attack
        // shows no animation.
        boolean hit = super.doHurtTarget(target);
        if (hit) triggerAnim("action", "bite");
        return hit;
    }

    @Override public int shadowXp() { return 60; }

    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.WOLF_HURT; }
    protected SoundEvent getDeathSound() { return SoundEvents.WOLF_DEATH; }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * The two controllers run side by side, so the bite plays over the idle or walk loop.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Death is checked first, so a dying wolf that is still sliding plays death, not walk; the
        // 4-tick transition blends between states.
        controllers.add(new AnimationController<>(this, "move", 4, s -> {
            if (isDeadOrDying()) return s.setAndContinue(DEATH);
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }));
        // Plays only the bite triggered from doHurtTarget.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("animation.corrupted_wolf.bite")));
    }
}
