/*
 * Runs a boss monster whose server AI step drives everything it does. In order, that step updates
 * the boss bar, enrages once below half health, holds still during one-shot locks, and plays a
 * single intro the first time it targets a player. It then either counts down a close-range slam
 * wind-up or launches a ranged leap that ends in a smaller slam. The slamWindup and roarLock
 * counters are shared with the melee goal, which stands down while either is active. Incoming
 * damage is rescaled from an effective health figure onto the real health pool. The enraged flag
 * is synced to clients and saved, and the transient speed bonus is reapplied when the entity
 * loads.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.combat.BossTuning;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.KillXp;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Possessed — a boss mob with a boss bar and an intro cinematic the first
 * time it targets a player.
 *
 * <ul>
 *   <li><b>Maul</b> — closes to melee and swipes;</li>
 *   <li><b>Slam</b> — winds up at close range, then an AoE hit that knocks
 *       nearby non-monsters outward and up;</li>
 *   <li><b>Leap</b> — at range, lunges through the air and slams on touchdown.</li>
 * </ul>
 *
 * Enrages below half HP (faster, shorter cooldowns, bigger slam, triggers the
 * phase cinematic) and summons three corrupted wolves. Rewards
 * {@link #shadowXp()} shadow XP.
 */
public class Possessed extends Monster implements GeoEntity, KillXp.Source {
    /**
     * WALK and IDLE loop on the move controller, while the one-shots play once when triggered;
     * DEATH uses thenPlayAndHold so the final pose stays until the entity is removed.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.possessed.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.possessed.walk");
    private static final RawAnimation SWIPE = RawAnimation.begin().thenPlay("animation.possessed.swipe");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("animation.possessed.slam");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.possessed.roar");
    private static final RawAnimation INTRO = RawAnimation.begin().thenPlay("animation.possessed.intro");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.possessed.death");

    /**
     * Synced so that client-side code reading enraged() sees the server's value; it only ever goes
     * from false to true, either in enrage or when loading saved data.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(Possessed.class, EntityDataSerializers.BOOLEAN);

    private static final ResourceLocation ENRAGE_SPEED = EminenceMod.id("enrage_speed");
    /**
     * Also passed as the colour of the ring effects spawned by enrage and slam.
     */
    public static final int RED = 0xFFFF3030; // ring fx colour (ARGB)

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players are added and removed as they start and stop seeing the boss, and progress is
     * refreshed on every AI step.
     */
    private final ServerBossEvent bossBar = (ServerBossEvent) new ServerBossEvent(
            Component.translatable("entity.eminence.possessed"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10)
            .setDarkenScreen(true);

    /**
     * Set to 15 when a slam starts and counted down one per AI step; the slam fires on the step
     * that sees 0, which is 16 steps later, and the counter then drops to -1.
     */
    private int slamWindup = -1; // ticks until the targeted slam fires (-1 = idle)
    /**
     * These starting values make the first slam and leap wait; both cooldowns only tick down on
     * steps that reach the cooldown code with a target.
     */
    private int slamCooldown = 80;
    private int leapCooldown = 120;
    /**
     * Not saved, so a leap interrupted by a reload never ends in its touchdown slam.
     */
    private boolean leaping; // airborne-leap phase — impact slams on touchdown
    private int roarLock; // ticks the boss plays out a one-shot (intro/roar), frozen
    /**
     * Used both as the MAX_HEALTH attribute and as the target scale in hurt, so the two must stay
     * in step.
     */
    private static final float MAX_HP = 1024f; // real max health; incoming damage is scaled to it

    /** Nominal effective HP this boss was tuned for. */
    public static final float EFFECTIVE_HP = 1500f;

    /**
     * Saved and loaded, so the intro plays at most once per boss even across reloads.
     */
    private boolean introduced;

    public Possessed(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 120;
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // damage that bypasses invulnerability is applied unscaled and uncapped
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Damage with this tag skips both BossTuning calls and the rescaling.
            return super.hurt(source, amount);
        }
        // Health is scaled by MAX_HP / eff; for example, if eff were 1500, a 15-point blow (after
        // capBlow) would become 15 * 1024 / 1500 ≈ 10.24 real damage.
        float eff = BossTuning.hp(this, EFFECTIVE_HP);
        amount = BossTuning.capBlow(this, source, amount, eff);
        return super.hurt(source, amount * (MAX_HP / eff)); // map effective HP onto the real health pool
    }

    public static AttributeSupplier.Builder attributes() {
        // Knockback resistance of 1.0 cancels ordinary knockback, and step height 1.6 lets it walk
        // up blocks a full block high.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 4)
                .add(Attributes.ATTACK_DAMAGE, 14)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0) // bosses can't be staggered away
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENRAGED, false);
    }

    public boolean enraged() {
        return entityData.get(ENRAGED);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // An anonymous subclass gates the stock melee goal, so chasing and swiping stop while a
        // slam is winding up or a roar or intro lock runs.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean canUse() {
                return slamWindup < 0 && roarLock <= 0 && super.canUse(); // stand still for slams/intro
            }

            @Override
            public boolean canContinueToUse() {
                return slamWindup < 0 && roarLock <= 0 && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The revenge goal has priority 1 over nearest-player targeting, so whoever hurts the boss
        // becomes its target.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Updated before any early return, so the bar stays current during locks and wind-ups.
        bossBar.setProgress(getHealth() / getMaxHealth());
        ServerLevel sl = (ServerLevel) level();

        // — enrage at 50% —
        if (!enraged() && getHealth() < getMaxHealth() * 0.5f) enrage(sl);

        // — one-shot animation lock (roar / intro): frozen, no actions —
        if (roarLock > 0) {
            // While the lock lasts, everything below is skipped, including cooldown decrements and
            // the leap-landing check; the enrage check above still runs first.
            roarLock--;
            getNavigation().stop();
            return;
        }

        LivingEntity target = getTarget();

        // — targeted intro on first sight of a player —
        if (!introduced && target instanceof Player) {
            // Set before the cinematic call, so the intro cannot fire twice even if the lock is
            // later cut short.
            introduced = true;
            Cinematics.intro(sl, this, "entity.eminence.possessed",
                    "entity.eminence.possessed.subtitle");
            // 100 ticks of standing still while the intro cinematic and animation play.
            roarLock = 100;
            triggerAnim("action", "intro");
            playSound(ModSounds.BOSS_ROAR.get(), 3.0f, 1.0f);
            return;
        }

        // — slam wind-up telegraphs —
        if (slamWindup >= 0) {
            // Stopping navigation and facing the target on every wind-up tick keeps the boss
            // planted where the telegraphed slam will land.
            getNavigation().stop();
            if (target != null) getLookControl().setLookAt(target, 30, 30);
            // An enraged slam uses radius 8 and 18 → 22 damage instead of radius 6 and 18.
            if (slamWindup == 0) slam(sl, enraged() ? 8f : 6f, enraged() ? 22f : 18f);
            slamWindup--;
            return;
        }

        if (leaping) {
            // A leap ends when the boss touches ground and is no longer rising; this block does
            // not return, so cooldowns and attack choice still run on the landing step.
            if (onGround() && getDeltaMovement().y <= 0) {
                leaping = false;
                slam(sl, 4.5f, 12f); // smaller touchdown stagger
            }
        }

        if (target == null) return;
        // Both cooldowns can go below zero and stay ready until the distance condition below is
        // met.
        slamCooldown--;
        leapCooldown--;
        double dist = distanceTo(target);
        // Because of the else-if, a slam always wins when both are ready, and targets between 7
        // and 10 blocks away trigger neither attack.
        if (slamCooldown <= 0 && dist < 7) {
            triggerAnim("action", "slam");
            slamWindup = 15;
            slamCooldown = enraged() ? 100 : 160;
            playSound(ModSounds.BOSS_ROAR_BEAST.get(), 2.5f, 1.0f);
        } else if (leapCooldown <= 0 && dist > 10 && dist < 30 && onGround()) {
            Vec3 to = target.position().subtract(position());
            // Horizontal speed grows with distance; a target 20 blocks east gives an x velocity of
            // 2.2 with an upward velocity of 0.85.
            setDeltaMovement(to.x * 0.11, 0.85, to.z * 0.11); // airborne lunge
            // hasImpulse makes the new velocity get sent to clients.
            hasImpulse = true;
            leaping = true;
            leapCooldown = enraged() ? 140 : 220;
            triggerAnim("action", "slam");
            playSound(net.minecraft.sounds.SoundEvents.RAVAGER_STEP, 2.0f, 0.5f);
        }

        // Reached only on steps with a target and no lock or wind-up; it emits flames once enraged
        // and shadow motes before that.
        if (tickCount % 3 == 0) {
            sl.sendParticles(enraged() ? net.minecraft.core.particles.ParticleTypes.FLAME
                            : ModParticles.SHADOW_MOTE.get(),
                    getX(), getY(1.0), getZ(), enraged() ? 3 : 2, 0.6, 0.8, 0.6, 0.01);
        }
    }

    private void enrage(ServerLevel sl) {
        Cinematics.phase(sl, this, "entity.eminence.possessed.phase");
        entityData.set(ENRAGED, true);
        // 32 ticks of roar lock, which also stops the intro from starting during the roar.
        roarLock = 32;
        triggerAnim("action", "roar");
        playSound(ModSounds.BOSS_ROAR.get(), 3.5f, 0.9f);
        enrageSpeed();
        // summon the pack — three corrupted wolves in a ring around the boss
        for (int i = 0; i < 3; i++) {
            var w = ModEntities.CORRUPTED_WOLF.get().create(sl);
            // create can return null, in which case that wolf is skipped and fewer than three
            // appear.
            if (w == null) continue;
            // The angles 0, 120 and 240 degrees place the wolves evenly on a circle of radius 3
            // around the boss.
            double a = 2 * Math.PI * i / 3;
            w.moveTo(getX() + Math.cos(a) * 3, getY(), getZ() + Math.sin(a) * 3,
                    random.nextFloat() * 360, 0);
            // Wolves inherit the boss's current target; with no target, they spawn without one.
            if (getTarget() != null) w.setTarget(getTarget());
            sl.addFreshEntity(w);
            sl.sendParticles(ModParticles.SHADOW_MOTE.get(), w.getX(), w.getY(0.5), w.getZ(),
                    20, 0.4, 0.4, 0.4, 0.02);
        }
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0),
                0, 0, 0, 10, 20, RED);
        // Full-strength shake lasting 30 ticks, stronger than a slam's 0.9 for 20 ticks.
        shake(sl, 1.0f, 30);
    }

    /** Earth-shaking slam: AoE stagger + knockup, screen shake for nearby players. */
    private void slam(ServerLevel sl, float radius, float damage) {
        Vec3 c = position();
        // The box is only a coarse filter, extended 3 blocks up and down; the check below trims it
        // to a sphere.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius, 3, radius))) {
            // Any Monster is exempt, so the slam never hurts other hostile mobs or the boss
            // itself.
            if (e == this || (e instanceof Monster)) continue;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            // This is a full 3D distance from the boss's feet, so height difference also counts
            // against the radius.
            if (e.distanceToSqr(c) > radius * radius) continue;
            // Knockback applies only when the hit actually lands, so blocked or invulnerable
            // entities are not launched.
            if (!e.hurt(damageSources().mobAttack(this), damage)) continue;
            // Horizontal direction only; an entity standing exactly at the centre normalizes to
            // zero and is pushed straight up.
            Vec3 out = e.position().subtract(c).multiply(1, 0, 1).normalize();
            e.push(out.x * 1.2, 0.7, out.z * 1.2);
            // Marks the entity so the push is sent to its client.
            e.hurtMarked = true;
        }
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, 0.1, 0),
                0, 0, 0, radius * 1.25f, 16, RED);
        sl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.3, c.z, 6, radius * 0.4, 0.2, radius * 0.4, 0);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.3, c.z, 30, radius * 0.5, 0.2, radius * 0.5, 0.05);
        playSound(ModSounds.IMPACT_SLAM.get(), 3.0f, 0.9f);
        shake(sl, 0.9f, 20);
    }

    // screen shake for players within 24 blocks, fading with distance
    private void shake(ServerLevel sl, float strength, int ticks) {
        // Strength falls off linearly with distance; at 12 blocks, a strength of 1.0 arrives as
        // 0.5, and players 24 or more blocks away get nothing.
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceTo(this);
            if (d < 24) {
                PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(
                        0, (float) (strength * (1 - d / 24)), ticks));
            }
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // The swipe animation is triggered only for hits that land.
        if (hit) triggerAnim("action", "swipe");
        return hit;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false; // no fall damage, e.g. from its own leaps
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void setCustomName(Component name) {
        super.setCustomName(name);
        // The bar follows the display name, so renaming the boss renames its bar.
        bossBar.setName(this.getDisplayName());
    }

    /** The enrage's speed bonus, a transient modifier that a reload applies again. */
    private void enrageSpeed() {
        var speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // ADD_MULTIPLIED_BASE with 0.25 adds a quarter of base speed, turning 0.27 into 0.3375;
        // addOrUpdate replaces any earlier modifier with the same id instead of stacking.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(ENRAGE_SPEED,
                0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Transient modifiers are not saved, so loading an enraged boss sets the flag and adds the
        // speed bonus again, without replaying the cinematic or summoning wolves.
        if (tag.getBoolean("Enraged")) {
            entityData.set(ENRAGED, true);
            enrageSpeed();
        }
        introduced = tag.getBoolean("Introduced");
        // Refreshes the bar name after super has loaded any custom name.
        bossBar.setName(this.getDisplayName());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written under the same keys read back in readAdditionalSaveData.
        tag.putBoolean("Enraged", enraged());
        tag.putBoolean("Introduced", introduced);
    }

    @Override
    public int shadowXp() {
        // The shadow XP amount handed out through KillXp.Source.
        return 8000;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    @Override
    protected void tickDeath() {
        // smoke/flame during the death animation, then a soul-flame burst and removal
        if (level() instanceof ServerLevel sl && deathTime % 2 == 0) {
            // deathTime is read before this step's increment: even values up to 24 emit flames,
            // and later even values emit large smoke.
            sl.sendParticles(deathTime > 24 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME,
                    getX(), getY(0.5), getZ(), 6, 0.7, 0.6, 0.7, 0.02);
        }
        // Replaces vanilla's shorter death timer: removal happens once deathTime reaches 44, only
        // on the server and only once.
        if (++deathTime >= 44 && !level().isClientSide() && !isRemoved()) {
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY(0.4), getZ(),
                        60, 0.8, 0.6, 0.8, 0.08);
            }
            // Entity event 60 is the one vanilla death handling broadcasts for its death poof
            // before removal.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.BOSS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.BOSS_DEATH.get();
    }

    @Override
    public float getVoicePitch() {
        return 0.6f;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 5-tick blend; death takes priority over walking, and walking over idling.
        controllers.add(new AnimationController<>(this, "move", 5, state ->
                state.setAndContinue(isDeadOrDying() ? DEATH
                        : state.isMoving() ? WALK : IDLE)));
        // Plays nothing on its own; animations only run when triggered by these names, which must
        // match the triggerAnim calls above.
        controllers.add(new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                .triggerableAnim("intro", INTRO)
                .triggerableAnim("swipe", SWIPE)
                .triggerableAnim("slam", SLAM)
                .triggerableAnim("roar", ROAR));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
