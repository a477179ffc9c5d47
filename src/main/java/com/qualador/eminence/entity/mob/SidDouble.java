/*
 * Defines a short-lived melee double that runs its own chase and attack in customServerAiStep
 * instead of using movement goals. The goal selector holds only FloatGoal, while the target
 * selector picks an attacker or the nearest visible player. spawn() places the double and can set
 * its target up front. Each server tick it spends one tick of lifetime, walks to within 2.2 blocks
 * and slashes inside 2.8 when the cooldown allows. Two GeckoLib controllers run side by side:
 * "move" loops walk, idle or death, and "action" plays the slash only when triggered.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A shadow double Sid Kagenou splits off: it chases its target and slashes it until its lifetime
 * runs out, then fades. It plays Sid's own animations (SidRenderer.Double shares his file) and its
 * hits are boss-scaled through the "sid_double" BossTuning profile. Not an Enemy; Sid's attacks
 * skip it by class.
 */
public class SidDouble extends PathfinderMob implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.sid.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.sid.walk");
    /**
     * Held on its last frame so a dying double does not snap back to idle.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.sid.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** 240 ticks is 12 seconds. Not saved, so a reloaded double gets a fresh one. */
    private int lifetime = 240;
    /**
     * The first slash can land no sooner than 10 ticks after spawning.
     */
    private int swingCooldown = 10;

    public SidDouble(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    /** Splits a double off at the given spot, already set on {@code target} when there is one. */
    public static SidDouble spawn(ServerLevel sl, Vec3 at, @Nullable LivingEntity target) {
        SidDouble d = ModEntities.SID_DOUBLE.get().create(sl);
        // create can return null, so callers of spawn must handle null.
        if (d == null) return null;
        d.moveTo(at.x, at.y, at.z, sl.random.nextFloat() * 360, 0);
        // Set before addFreshEntity, so the first AI step already chases this target instead of
        // waiting for the target goals.
        if (target != null) d.setTarget(target);
        sl.addFreshEntity(d);
        return d;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 puts retaliation ahead of the nearest-player search at 2, and that search
        // needs line of sight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel sl = (ServerLevel) level();
        // The pre-decrement makes the 240th step the last. The double then bursts into 30 shadow
        // motes around its body height and is discarded rather than killed, so no death animation
        // or drops.
        if (--lifetime <= 0) {
            sl.sendParticles(ModParticles.SHADOW_MOTE.get(), getX(), getY(1.0), getZ(), 30, 0.3, 0.8, 0.3, 0.03);
            discard();
            return;
        }
        LivingEntity target = getTarget();
        // Without a live target the double stands still; only the float goal acts.
        if (target == null || !target.isAlive()) return;
        getLookControl().setLookAt(target, 30f, 30f);
        double d = distanceTo(target);
        // Stops at 2.2 blocks while the slash reaches 2.8. This gap lets it strike a target that
        // steps back a little without having to move first.
        if (d > 2.2) getNavigation().moveTo(target, 1.2);
        else getNavigation().stop();
        // Counts down only while a live target exists, because the earlier return skips this line.
        if (swingCooldown > 0) swingCooldown--;
        // One slash within reach every 16 to 25 ticks.
        if (d < 2.8 && swingCooldown <= 0 && hasLineOfSight(target)) {
            // "action" and "slash" must match the controller and triggerable animation registered
            // in registerControllers, or nothing plays.
            triggerAnim("action", "slash");
            playSound(ModSounds.SID_SLASH.get(), 1.0f, 1.1f);
            // Flat 6 damage, credited to this mob as a melee attack.
            target.hurt(damageSources().mobAttack(this), 6.0F);
            swingCooldown = 16 + random.nextInt(10);
        }
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, s -> {
            // Checked first so the death pose overrides walking and idle.
            if (isDeadOrDying()) return s.setAndContinue(DEATH);
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }));
        // Returning STOP means this controller stays idle until triggerAnim starts the slash,
        // which then plays once.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("slash", RawAnimation.begin().thenPlay("animation.sid.slash")));
    }
}
