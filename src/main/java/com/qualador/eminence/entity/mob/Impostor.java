/*
 * Runs a GeckoLib melee mob whose server tick picks one of three moves against its target: a
 * telegraphed slash, a dash lunge, or a smoke blink away from the target. The swing and lunge
 * counters act as small state machines: while either is non-negative, customServerAiStep runs only
 * that move and returns early, so the two never overlap and the retreat check waits. The tick
 * logic starts moves by name on the "action" animation controller, while the "move" controller
 * picks walk, idle or death from the entity's state. Kills pay 130 shadow XP through
 * KillXp.Source.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.KillXp;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.SafeBlink;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Impostor: a GeckoLib melee mob that grants shadow XP on kill. It fights with a telegraphed
 * forward slash and a short-range crimson lunge, and when badly wounded with the target close it
 * vanishes in smoke and steps away (SafeBlink).
 */
public class Impostor extends Monster implements GeoEntity, KillXp.Source {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.impostor.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.impostor.walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.impostor.death");
    /**
     * Colour handed to ShadowFxEntity.spawn for the slash arc.
     */
    public static final int RED = 0xFFC01828;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts 0 to 12 once started; the hit lands when it reads 7, and after the tick it reaches 13
     * it resets to -1.
     */
    private int swing = -1; // wind-up timer for the physical slash
    private int lunge = -1; // -1 not lunging; counts ticks of the short-range crimson lunge
    /**
     * These tick down only while a live target exists, so the first slash waits at least 20 ticks
     * and the first lunge at least 60 after engagement.
     */
    private int swingCooldown = 20, lungeCooldown = 60, smokeCooldown = 0;
    private boolean announced;

    public Impostor(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Vanilla experience orbs, separate from the shadow XP returned by shadowXp.
        this.xpReward = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.FOLLOW_RANGE, 30.0);
    }

    /**
     * Natural-spawn predicate: never on Peaceful, needs darkness, then the standard mob placement
     * rules.
     */
    public static boolean checkSpawn(EntityType<Impostor> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource rnd) {
        return level.getDifficulty() != Difficulty.PEACEFUL && Monster.isDarkEnoughToSpawn(level, pos, rnd)
                && checkMobSpawnRules(type, level, reason, pos, rnd);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Being hit alerts other nearby Impostors to the attacker.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // The true flag requires line of sight before a player is picked as target.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // customServerAiStep runs on the server, so level() is a ServerLevel here.
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // Losing the target cancels any half-finished move so a new target doesn't inherit it; the
        // cooldowns stay frozen meanwhile.
        if (target == null || !target.isAlive()) {
            lunge = -1;
            swing = -1;
            return;
        }

        // A chance to taunt once when the target player first comes within 16 blocks.
        if (!announced && target instanceof ServerPlayer sp && distanceTo(sp) < 16) announce(sl);

        if (swingCooldown > 0) swingCooldown--;
        if (lungeCooldown > 0) lungeCooldown--;
        if (smokeCooldown > 0) smokeCooldown--;
        double d = distanceTo(target);

        // Physical wind-up: stand still, face the player, then carve a forward arc (hits only what's in front)
        if (swing >= 0) {
            getNavigation().stop();
            face(target.position());
            if (swing == 7) {
                playSound(ModSounds.SLASH.get(), 1f, 1.1f);
                // The arc effect sits 1.3 blocks ahead along the current yaw at a height of 1.1,
                // so it appears on every slash even when the blow misses.
                Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.3)).add(0, 1.1, 0);
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(), 0f, -35f, 2.0f, 6, RED);
                // Damage needs reach under 3 blocks and line of sight; d was measured this tick
                // before the facing turn.
                if (d < 3.0 && hasLineOfSight(target)) doHurtTarget(target);
            }
            if (++swing > 12) {
                swing = -1;
                // The next slash can start 14 to 25 ticks later.
                swingCooldown = 14 + random.nextInt(12);
            }
            return;
        }

        // Crimson lunge: six ticks standing still and facing the target, then a dash toward it.
        // Coming within reach during ticks 6-11 lands one hit; a miss just runs out into recovery.
        if (lunge >= 0) {
            if (lunge < 6) {
                getNavigation().stop();
                face(target.position());
            }
            if (lunge == 6) {
                // Zeroing Y keeps the dash flat; the normalised vector is then scaled to 1.25
                // blocks per tick with a small 0.12 hop.
                Vec3 dash = target.position().subtract(position()).multiply(1, 0, 1).normalize();
                setDeltaMovement(dash.x * 1.25, 0.12, dash.z * 1.25);
                playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.8f, 1.5f);
            }
            if (lunge >= 6 && lunge <= 11 && distanceTo(target) < 1.9) {
                doHurtTarget(target);
                // Jumping to 12 makes the increment below give 13, so recovery runs through 16;
                // e.g. a hit at 8 ends the lunge four ticks later.
                lunge = 12; // one connecting hit, then recovery
            }
            if (++lunge > 16) {
                lunge = -1;
                // Lunges are spaced 70 to 109 ticks apart.
                lungeCooldown = 70 + random.nextInt(40);
            }
            return;
        }

        // Smoke retreat: below 35% health with the target close, vanish in smoke and step away
        if (getHealth() < getMaxHealth() * 0.35f && smokeCooldown <= 0 && d < 4.0) {
            smoke(sl, target);
            return;
        }

        // It stops inside 2.2 blocks instead of pushing into the target.
        if (d > 2.2) getNavigation().moveTo(target, 1.1);
        else getNavigation().stop();

        // The slash wins when close; a lunge starts only between 4 and 8 blocks with line of
        // sight, so between 2.7 and 4 blocks it just keeps closing in.
        if (d < 2.7 && swingCooldown <= 0) {
            swing = 0;
            triggerAnim("action", "slash");
        } else if (d > 4.0 && d < 8.0 && lungeCooldown <= 0 && hasLineOfSight(target)) {
            lunge = 0;
            triggerAnim("action", "lunge");
        }
    }

    /** One-in-three chance to taunt; nearby Impostors are marked as announced so only one speaks. */
    private void announce(ServerLevel sl) {
        announced = true;
        // The flag is set before the roll, so a failed roll still uses this Impostor's single
        // chance; only a successful roll silences others within 16 blocks.
        if (random.nextInt(3) != 0) return;
        for (Impostor o : level().getEntitiesOfClass(Impostor.class, getBoundingBox().inflate(16), i -> i != this))
            o.announced = true;
        Component msg = Component.translatable("entity.eminence.boss.say",
                getType().getDescription().copy().withStyle(ChatFormatting.DARK_RED),
                Component.translatable("entity.eminence.impostor.line." + random.nextInt(4))
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The message reaches players within 24 blocks, wider than the 16-block trigger distance.
        for (ServerPlayer p : sl.players()) if (p.distanceTo(this) < 24) p.sendSystemMessage(msg);
    }

    /** A smoke bloom, then a blink up to six blocks away from the target, as far as the path fits. */
    private void smoke(ServerLevel sl, LivingEntity target) {
        smokeCooldown = 160;
        triggerAnim("action", "throw");
        sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY(0.6), getZ(), 24, 0.8, 0.6, 0.8, 0.02);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.6), getZ(), 30, 1.0, 0.8, 1.0, 0.04);
        playSound(SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.8f);
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        // If it stands exactly on the target's horizontal position there is no away direction, so
        // it falls back to +X.
        if (away.lengthSqr() < 1e-3) away = new Vec3(1, 0, 0);
        Vec3 best = position(), to = position().add(away.normalize().scale(6));
        // Samples twelve half-block steps along the six-block line and stops at the first spot
        // that fails SafeBlink.fits, so it never passes a blocked spot; if the first step fails it
        // stays where it is.
        for (int i = 1; i <= 12; i++) {
            Vec3 c = position().lerp(to, i / 12.0);
            if (!SafeBlink.fits(sl, this, c)) break;
            best = c;
        }
        teleportTo(best.x, best.y, best.z);
        // getX now reads the post-teleport position, so this second puff marks the arrival point.
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.6), getZ(), 16, 0.5, 0.6, 0.5, 0.02);
    }

    private void face(Vec3 at) {
        Vec3 d = at.subtract(position());
        // atan2 gives the angle from +X; subtracting 90 converts to Minecraft yaw, where 0 faces
        // +Z. E.g. a target straight along +Z gives atan2 = 90, so yaw 0.
        float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90f;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public int shadowXp() {
        return 130;
    }

    // Pillager hurt and death sounds; no ambient sound.
    @Override
    protected SoundEvent getHurtSound(DamageSource src) {
        return SoundEvents.PILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PILLAGER_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected void tickDeath() {
        // Gives the held DEATH animation 22 ticks before the server broadcasts entity event 60
        // (the death smoke puff) and removes the body.
        this.deathTime++;
        // The isRemoved check keeps removal and the event from firing twice.
        if (this.deathTime >= 22 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 4-tick transition blends between walk, idle and death; death takes priority over
        // movement.
        controllers.add(new AnimationController<>(this, "move", 4, s -> {
            if (isDeadOrDying()) return s.setAndContinue(DEATH);
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }));
        // This controller's state callback returns STOP, so it plays only when triggerAnim names
        // one of these three keys, which must match the strings used in the tick logic.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("slash", RawAnimation.begin().thenPlay("animation.impostor.slash"))
                .triggerableAnim("lunge", RawAnimation.begin().thenPlay("animation.impostor.lunge"))
                .triggerableAnim("throw", RawAnimation.begin().thenPlay("animation.impostor.throw")));
    }
}
