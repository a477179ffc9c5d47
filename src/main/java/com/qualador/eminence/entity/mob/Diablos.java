/*
 * Drives a three-stage boss mob entirely from the server tick, where customServerAiStep runs one
 * state handler per tick and each handler counts its own ticks in t, then hands off through begin
 * or finish. Stage one fights with swipes, slams, charges and roars until health falls to 65%,
 * when it sinks, becomes invulnerable and spawns eyes that each take 12% of max health when
 * destroyed. Rising sets stage three, which adds meteors, a cursing aura and 1.3x damage. STAGE
 * and MODE are synced to clients so the animation controllers can pick loops, while state, timers
 * and the struck set stay server-side.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModEffects;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Diablos, a three-stage boss. At 65% health in stage one it sinks into the ground and opens eyes
 * that must be destroyed; it then rises in its true form with meteors and a healing curse aura.
 */
public class Diablos extends SealedBoss {
    /**
     * ARGB colours passed to ShadowFxEntity.spawn for the boss's red and gold effects.
     */
    public static final int RED = 0xFFFF2A1A;
    public static final int GOLD = 0xFFFFC040;

    /**
     * Stage number: starts at 1, becomes 2 when the sink finishes and 3 once rising reaches its
     * midpoint; nothing shown ever lowers it.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(Diablos.class, EntityDataSerializers.INT);
    // 0 normal, 1 sunk, 2 downed, 3 sinking, 4 rising, 5 dormant
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(Diablos.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.diablos.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.diablos.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.diablos.charge");
    private static final RawAnimation SUNK = RawAnimation.begin().thenLoop("animation.diablos.sunk");
    private static final RawAnimation SINK = RawAnimation.begin().thenPlayAndHold("animation.diablos.sink");
    private static final RawAnimation RISE = RawAnimation.begin().thenPlay("animation.diablos.rise");
    private static final RawAnimation KNEEL = RawAnimation.begin().thenLoop("animation.diablos.kneel");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.diablos.death");

    /**
     * Server-side attack and phase states; exactly one handler in customServerAiStep runs per tick
     * for the current value.
     */
    private enum State {IDLE, INTRO, SWIPE, SLAM, WIND, CHARGE, ROAR, SINK, MERGED, RISE, METEORS}

    private State state = State.IDLE;
    /**
     * Ticks spent in the current state; begin resets it to zero, and each handler times its events
     * against it.
     */
    private int t;
    /**
     * Idle ticks left before the next attack is chosen; refilled by finish.
     */
    private int cooldown = 40;
    /**
     * Idle ticks until a forced roar; counts down only while idle with a target, then refills to
     * 400 to 599.
     */
    private int roarIn = 300;
    /**
     * Ticks until the next eruption volley while merged; seeded to 20 when the sink completes,
     * then 18 between volleys.
     */
    private int eruptIn = 30;
    /**
     * Swipes remaining in the current combo: 1 normally, 2 in true form, set when idle picks a
     * close-range attack.
     */
    private int swingsLeft;
    /**
     * Which side the next swipe comes from; picks the animation and the sideways push, and flips
     * after each hit.
     */
    private boolean leftNext;
    /**
     * Flattened unit direction for the charge, locked in during the wind-up; stays zero until a
     * wind-up has seen a target.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * UUIDs already hit in the current state, so a multi-tick attack damages each foe once; begin
     * clears it.
     */
    private final Set<java.util.UUID> struck = new HashSet<>();

    public Diablos(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
        // Experience dropped on death, as for any vanilla mob.
        this.xpReward = 600;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 56.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    @Override
    protected float effectiveHp() {
        return 16000.0F;
    }
    @Override
    public int shadowXp() {
        return 36000;
    }

    @Override
    protected boolean finalStage() {
        // Stage three or above counts as the final stage for the shared boss logic.
        return stage() >= 3;
    }

    @Override
    protected void enterFinalStage(ServerLevel sl) {
        // The final stage is entered through the rise sequence, which sets stage three at its tick
        // 30.
        begin(State.RISE);
    }

    @Override
    protected String powerKey() {
        return "diablos";
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Fresh spawns begin in stage one and normal mode.
        builder.define(STAGE, 1);
        builder.define(MODE, 0);
    }

    public int stage() {
        return entityData.get(STAGE);
    }

    public boolean trueForm() {
        return stage() == 3;
    }

    public boolean merged() {
        int m = entityData.get(MODE);
        // The entity stays merged through sinking so it is unpickable before the sink animation
        // ends.
        return m == 1 || m == 3; // sunk, or sinking
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void awaken(ServerLevel sl, Player who) {
        Cinematics.intro(sl, this, "entity.eminence.diablos", "entity.eminence.diablos.subtitle");
        // Snaps to face whoever woke it before the intro roar plays.
        if (who != null) faceNow(who.position());
        begin(State.INTRO);
    }

    // ==================== State machine ====================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable during the intro, sinking, merged and rising phases unless the source bypasses it.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // While intro, sink, merged or rise runs, normal damage is refused, so the merged phase
        // can only be shortened through eyeDestroyed, which sets health directly.
        if (!bypass && (state == State.INTRO || state == State.SINK || state == State.MERGED
                || state == State.RISE)) return false;
        return super.hurt(source, amount);
    }

    /** Called when one of this boss's eyes is destroyed. */
    public void eyeDestroyed(ServerLevel sl, Vec3 at) {
        // Eyes destroyed outside the merged phase, such as during rising, have no effect on
        // health.
        if (state != State.MERGED) return; // only counts while merged
        playSound(SoundEvents.WITHER_HURT, 3.0F, 0.4F);
        shake(sl, 0.8F, 14, 40);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 1.6F, 20, RED);
        // Goes through setHealth rather than hurt, so the merged-phase invulnerability does not
        // block it; with a max of 1000, one eye takes 120.
        setHealth(getHealth() - getMaxHealth() * 0.12F); // each eye costs 12% of max health
    }

    @Override
    public boolean isPickable() {
        // Keeps players from targeting or clicking a boss that is below ground.
        return !merged() && super.isPickable(); // not targetable while underground
    }

    /**
     * Central transition: resets the tick counter and the struck set, and fires the one-shot
     * action animation for the three states that have one.
     */
    private void begin(State s) {
        state = s;
        t = 0;
        struck.clear();
        switch (s) {
            // The animation side must match leftNext here, since swipe flips it only after dealing
            // its hit.
            case SWIPE -> triggerAnim("action", leftNext ? "swipe_l" : "swipe_r");
            case SLAM -> triggerAnim("action", "slam");
            case ROAR -> triggerAnim("action", "roar");
            default -> {
            }
        }
    }

    private void finish() {
        begin(State.IDLE);
        int base = trueForm() ? 8 : 16;
        // Cooldown is base plus up to half of base: 16 to 24 ticks in stages one and two, 8 to 12
        // in true form.
        cooldown = base + random.nextInt(base / 2 + 1);
    }

    @Override
    protected void onDowned(ServerLevel sl) {
        begin(State.IDLE);
        // Eyes are discarded so they cannot be destroyed for health damage while he is downed.
        for (DiablosEye e : eyes(sl)) e.discard(); // the eyes close with him
        // Mode 2 makes the move controller play the kneel loop.
        entityData.set(MODE, 2);
        say(sl, "entity.eminence.diablos.line.downed");
    }

    @Override
    protected void onRecovered(ServerLevel sl) {
        entityData.set(MODE, 0);
        say(sl, "entity.eminence.diablos.line.recovered");
        // Recovery always opens with a roar, which knocks nearby foes back.
        begin(State.ROAR);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // A dormant boss only shows mode 5 (kneel) and some smoke every 10 ticks, and runs no
        // state logic.
        if (dormant) {
            entityData.set(MODE, 5);
            if (tickCount % 10 == 0 && level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(3.0), getZ(), 4, 1.0, 0.6, 1.0, 0.01);
            }
            return;
        }
        if (downed() || !(level() instanceof ServerLevel sl)) return;
        // Clears the dormant kneel once the boss is active again.
        if (entityData.get(MODE) == 5) entityData.set(MODE, 0);
        LivingEntity target = getTarget();
        // A dead target is treated as no target, so handlers fall back to their no-target
        // behaviour.
        if (target != null && !target.isAlive()) target = null;

        // Sink at 65% health in stage one.
        float frac = getHealth() / getMaxHealth();
        // Excluding SINK stops begin from resetting the sink counter every tick; once it finishes,
        // stage two stops this check. At 650 of 1000 health (0.65), stage one starts sinking.
        if (stage() == 1 && frac <= 0.65F && state != State.INTRO && state != State.SINK) {
            begin(State.SINK);
        }

        // Only the idle state uses pathfinding; attacks move the body by velocity or stand still.
        if (state != State.IDLE) getNavigation().stop();
        switch (state) {
            case IDLE -> idle(sl, target);
            case INTRO -> intro(sl);
            case SWIPE -> swipe(sl, target);
            case SLAM -> slam(sl);
            case WIND -> wind(sl, target);
            case CHARGE -> charge(sl);
            case ROAR -> roar(sl);
            case SINK -> sink(sl);
            case MERGED -> merged(sl);
            case RISE -> rise(sl);
            case METEORS -> meteors(sl, target);
        }
        // True form shows the aura instead of the ordinary red dust, and while sunk neither is
        // shown.
        if (trueForm()) aura(sl);
        else if (tickCount % 6 == 0 && !merged()) {
            sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.3F, 0.02F, 0.04F), 2.2F),
                    getX(), getY(0.6), getZ(), 2, 1.2, 1.4, 1.2, 0);
        }
    }

    private void idle(ServerLevel sl, LivingEntity target) {
        // With no target the idle state neither moves nor counts down, so roars and attacks wait.
        if (target == null) return;
        getLookControl().setLookAt(target, 30, 30);
        double d = distanceTo(target);
        // Closes to within 5 blocks, 25% faster in true form.
        if (d > 5) getNavigation().moveTo(target, trueForm() ? 1.25 : 1.0);
        else getNavigation().stop();
        if (--roarIn <= 0) {
            roarIn = 400 + random.nextInt(200);
            begin(State.ROAR);
            return;
        }
        // The forced roar check comes first, so a roar can interrupt a ready attack.
        if (--cooldown > 0) return;
        // Pattern selection by distance.
        int roll = random.nextInt(100);
        // Meteors only appear in true form and take rolls 0 to 21 before the distance checks; for
        // example, a true-form roll of 40 at 4 blocks gives a two-swing swipe.
        if (trueForm() && roll < 22) {
            begin(State.METEORS);
        } else if (d < 6.5) {
            // Close range: swipe on rolls under 60, otherwise slam; the swing count is set here
            // for swipe to count down.
            swingsLeft = trueForm() ? 2 : 1;
            begin(roll < 60 ? State.SWIPE : State.SLAM);
        } else if (d < 11) {
            // Middle range favours slams; beyond 11 blocks, charges are more likely.
            begin(roll < 55 ? State.SLAM : State.WIND);
        } else {
            begin(roll < 70 ? State.WIND : State.SLAM);
        }
        // Turns at once toward the target so the new attack starts facing it.
        faceNow(target.position());
    }

    private void intro(ServerLevel sl) {
        // The roar lands 10 ticks into the 70-tick intro, during which hurt refuses damage.
        if (t == 10) {
            triggerAnim("action", "roar");
            playSound(ModSounds.BOSS_ROAR.get(), 4.0F, 0.8F);
            shake(sl, 1.2F, 40, 48);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 14, 24, RED);
            say(sl, "entity.eminence.diablos.line.wake");
        }
        if (++t >= 70) finish();
    }

    private void swipe(ServerLevel sl, LivingEntity target) {
        // Tracks the target only in the first 6 ticks, so the swing direction is locked before it
        // lands.
        if (target != null && t < 6) faceNow(target.position());
        if (t == 0) playSound(ModSounds.DELTA_GROWL.get(), 3.0F, 0.4F); // telegraph growl
        // The hit lands at tick 8 in true form and tick 11 otherwise, out of a 20-tick swing.
        int hitAt = trueForm() ? 8 : 11;
        if (t == hitAt) {
            // Horizontal facing vector from yaw, used both to place the claw effect and to test
            // the hit cone.
            Vec3 look = Vec3.directionFromRotation(0, getYRot());
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.CLAW,
                    position().add(0, 2.4, 0).add(look.scale(2.4)),
                    getYRot(), 0, leftNext ? 25 : -25, 5.5F, 10, RED);
            playSound(ModSounds.SWEEP.get(), 3.0F, 0.5F);
            shake(sl, 0.5F, 8, 20);
            for (LivingEntity e : foesNear(position(), 7.0)) {
                // Must be roughly in front of the boss.
                Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
                // Foes within about 1.4 blocks horizontally are always hit; farther ones are
                // skipped when clearly behind, with the dot product below -0.1.
                if (to.lengthSqr() > 2 && to.normalize().dot(look) < -0.1) continue;
                hit(e, trueForm() ? 16.0F : 13.0F);
                // Perpendicular to the facing, flipped by leftNext, so the victim is flung toward
                // the side the claw sweeps to, plus a little forward.
                Vec3 side = new Vec3(-look.z, 0, look.x).scale(leftNext ? -1 : 1);
                Push.push(e, side.x * 1.2 + look.x * 0.6, 0.45, side.z * 1.2 + look.z * 0.6);
            }
            leftNext = !leftNext;
        }
        if (++t >= 20) {
            if (--swingsLeft > 0) {
                // Starting SWIPE again clears struck and triggers the opposite-side animation for
                // the second swing of a true-form combo.
                begin(State.SWIPE);
            } else finish();
        }
    }

    private void slam(ServerLevel sl) {
        if (t == 0) playSound(ModSounds.BOSS_ROAR_BEAST.get(), 3.0F, 0.8F);
        // The slam lands at tick 15, 3 blocks ahead of the boss, after a 15-tick growl telegraph.
        if (t == 15) {
            playSound(ModSounds.IMPACT_SLAM.get(), 4.0F, 0.75F);
            shake(sl, 1.2F, 20, 40);
            Vec3 at = position().add(Vec3.directionFromRotation(0, getYRot()).scale(3.0));
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, at.add(0, 0.15, 0), 0, 0, 0, 12, 22, RED);
            if (trueForm()) Scheduler.after(sl, 10, () -> {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, at.add(0, 0.15, 0), 0, 0, 0, 16, 26, GOLD);
            });
            dust(sl, at, 3.0);
            // Shockwaves: staggered expanding rings along the ground.
            for (int k = 0; k < (trueForm() ? 2 : 1); k++) {
                // Stage one uses one ring set and true form two; the second set starts 10 ticks
                // later and spreads faster.
                final int kk = k;
                for (int step = 1; step <= 10; step++) {
                    final int st = step;
                    // Set 0 grows by 1.2 blocks per step (1.2 to 12 over ticks 1 to 10); set 1 by
                    // 1.6 (1.6 to 16 over ticks 11 to 20).
                    Scheduler.after(sl, st + kk * 10, () -> wave(sl, at, st * (kk == 0 ? 1.2 : 1.6)));
                }
            }
        }
        if (++t >= 32) finish();
    }

    private void wave(ServerLevel sl, Vec3 c, double r) {
        // Queued waves do nothing if the boss has died or been downed since the slam.
        if (!isAlive() || downed()) return;
        for (LivingEntity e : foesNear(c, r + 1.2)) {
            // Only grounded foes are hit, so jumping over a wave avoids it, and struck keeps each
            // foe to one wave while the state lasts.
            if (struck.contains(e.getUUID()) || !e.onGround()) continue;
            double d = Math.sqrt(e.distanceToSqr(c.x, e.getY(), c.z));
            // Hits only the ring's band: at r = 6, foes between 4.8 and 7.2 blocks horizontally
            // from the centre.
            if (d < r - 1.2 || d > r + 1.2) continue;
            struck.add(e.getUUID());
            hit(e, trueForm() ? 13.0F : 11.0F);
            Push.push(e, 0, 0.9, 0);
        }
        // About six points per block of radius, drawing every second one: r = 6 gives n = 36 and
        // 18 puffs.
        int n = (int) (r * 6);
        // The ground under the slam centre, sampled once, gives the debris particles their
        // texture; over air none are shown.
        BlockState ground = sl.getBlockState(BlockPos.containing(c).below());
        if (!ground.isAir()) {
            for (int i = 0; i < n; i += 2) {
                double a = i * Math.PI * 2 / n;
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        c.x + Math.cos(a) * r, c.y + 0.1, c.z + Math.sin(a) * r, 2, 0.1, 0.1, 0.1, 0.1);
            }
        }
    }

    private void wind(ServerLevel sl, LivingEntity target) {
        if (target != null) {
            faceNow(target.position());
            // The direction is refreshed every wind-up tick while a target exists, so the charge
            // aims where the target was on the last tick.
            chargeDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        }
        if (t == 0) playSound(ModSounds.DELTA_GROWL.get(), 3.5F, 0.35F); // wind-up growl
        if (t % 2 == 0) { // telegraph line along the charge direction
            DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.12F, 0.08F), 2.5F);
            // Draws the telegraph from 2 to 19 blocks ahead, one puff per block.
            for (double s = 2; s < 20; s += 1) {
                Vec3 p = position().add(chargeDir.scale(s));
                sl.sendParticles(dust, p.x, p.y + 0.2, p.z, 1, 0.4, 0, 0.4, 0);
            }
        }
        // The wind-up lasts 18 ticks, or 12 in true form, before the charge.
        if (++t >= (trueForm() ? 12 : 18)) begin(State.CHARGE);
    }

    private void charge(ServerLevel sl) {
        // Sets horizontal speed to one block per tick along the locked direction, keeping vertical
        // motion so gravity still applies.
        setDeltaMovement(chargeDir.x * 1.0, getDeltaMovement().y, chargeDir.z * 1.0);
        // Marks the velocity change so it is sent on to clients.
        hasImpulse = true;
        if (t % 2 == 0) {
            playSound(SoundEvents.RAVAGER_STEP, 3.0F, 0.4F);
            shake(sl, 0.35F, 4, 18);
            dust(sl, position(), 1.5);
        }
        for (LivingEntity e : foesNear(position(), 3.2)) {
            // struck keeps a charge from hitting the same foe more than once, however long they
            // stay in range.
            if (struck.contains(e.getUUID())) continue;
            struck.add(e.getUUID());
            hit(e, trueForm() ? 18.0F : 15.0F);
            Push.push(e, chargeDir.x * 1.8, 0.6, chargeDir.z * 1.8);
        }
        // Ends after 22 ticks, or on hitting a wall after tick 4, so a charge that starts against
        // a wall still moves for a few ticks.
        if (++t >= 22 || (horizontalCollision && t > 4)) {
            if (horizontalCollision) shake(sl, 1.0F, 16, 30);
            finish();
        }
    }

    private void roar(ServerLevel sl) {
        if (t == 8) {
            playSound(ModSounds.BOSS_ROAR.get(), 4.0F, 0.85F);
            shake(sl, 1.1F, 30, 40);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.3, 0), 0, 0, 0, 12, 22, RED);
            // Everything within 10 blocks is pushed straight outward and slowed (amplifier 1) for
            // 60 ticks.
            for (LivingEntity e : foesNear(position(), 10.0)) {
                Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                Push.push(e, out.x * 1.6, 0.5, out.z * 1.6);
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            }
        }
        if (++t >= 40) finish();
    }

    private void sink(ServerLevel sl) {
        if (t == 0) {
            // Mode 3 plays the sink animation and already counts as merged, so the boss stops
            // being pickable.
            entityData.set(MODE, 3);
            say(sl, "entity.eminence.diablos.line.merge");
            playSound(SoundEvents.WARDEN_DIG, 4.0F, 0.5F);
            // Phase two title card.
            Cinematics.phase(sl, this, "entity.eminence.diablos.phase2");
        }
        // Dust and shaking run every 3 and 8 ticks through the 40-tick descent.
        if (t % 3 == 0) dust(sl, position(), 3.5);
        if (t % 8 == 0) shake(sl, 0.6F, 8, 40);
        if (++t >= 40) {
            entityData.set(MODE, 1);
            // Stage two keeps the 65% check from firing again, and mode 1 holds the sunk loop
            // while eyes are opened.
            entityData.set(STAGE, 2);
            eruptIn = 20;
            begin(State.MERGED);
        }
    }

    private void merged(ServerLevel sl) {
        List<DiablosEye> eyes = eyes(sl);
        // While fewer than three eyes are open, try to open one on solid ground nearby.
        if (eyes.size() < 3 && tickCount % 40 == 0) {
            // Up to six random spots 4 to 14 blocks away are tried; k = 99 ends the search after
            // the first eye opens, so at most one opens per attempt.
            for (int k = 0; k < 6; k++) {
                double a = random.nextDouble() * Math.PI * 2, r = 4 + random.nextDouble() * 10;
                Vec3 at = position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                BlockPos floor = BlockPos.containing(at);
                // Scans from 3 above to 4 below the spot for a space without collision that has a
                // non-air block beneath.
                for (int dy = 3; dy >= -4; dy--) {
                    BlockPos p = floor.above(dy);
                    if (!sl.getBlockState(p.below()).isAir() && sl.getBlockState(p).getCollisionShape(sl, p).isEmpty()) {
                        DiablosEye.open(sl, Vec3.atBottomCenterOf(p), this);
                        k = 99;
                        break;
                    }
                }
            }
        }
        // Telegraph an eruption beneath each nearby player.
        if (--eruptIn <= 0) {
            // Every 18 ticks each player within 30 blocks gets a ring under their feet, and the
            // eruption 18 ticks later strikes that saved spot, so moving away avoids it.
            eruptIn = 18;
            for (LivingEntity e : foesNear(position(), 30)) {
                if (!(e instanceof Player)) continue;
                Vec3 at = e.position();
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 2.6F, 18, RED);
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, at.x, at.y + 0.2, at.z, 20, 1.0, 0.1, 1.0, 0.01);
                // The position is captured now, not when the eruption fires.
                Scheduler.after(sl, 18, () -> erupt(sl, at));
            }
        }
        if (tickCount % 30 == 0) playSound(SoundEvents.WARDEN_HEARTBEAT, 3.0F, 0.4F);
        // After enough ticks with no foes nearby, rise anyway.
        if (foesNear(position(), 40).isEmpty() && ++t > 600) begin(State.RISE);
    }

    private void erupt(ServerLevel sl, Vec3 at) {
        // Eruptions still queued when the boss leaves the merged state are dropped.
        if (!isAlive() || downed() || state != State.MERGED) return;
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 1.4F, 16, RED);
        dust(sl, at, 2.0);
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.0F, 0.5F);
        for (LivingEntity e : foesNear(at, 2.3)) {
            hit(e, 10.0F);
            Push.push(e, 0, 0.95, 0);
        }
    }

    private void rise(ServerLevel sl) {
        if (t == 0) {
            // Leftover eyes are removed at the start of the rise.
            for (DiablosEye e : eyes(sl)) e.discard();
            entityData.set(MODE, 4);
            triggerAnim("action", "rise");
            say(sl, "entity.eminence.diablos.line.true");
            playSound(SoundEvents.WARDEN_EMERGE, 4.0F, 0.5F);
        }
        if (t % 3 == 0) dust(sl, position(), 3.5);
        if (t == 30) {
            // True form begins 30 ticks into the 44-tick rise, which turns on the aura and the
            // 1.3x damage from this tick.
            entityData.set(STAGE, 3);
            Cinematics.phase(sl, this, "entity.eminence.diablos.phase3");
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 4.0F, 40, GOLD);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 18, 30, GOLD);
            playSound(ModSounds.BOSS_ROAR.get(), 5.0F, 0.75F);
            shake(sl, 1.6F, 40, 56);
        }
        if (++t >= 44) {
            // Back to mode 0 so the move controller returns to walk and idle loops.
            entityData.set(MODE, 0);
            finish();
        }
    }

    private void meteors(ServerLevel sl, LivingEntity target) {
        if (t == 0) {
            triggerAnim("action", "roar");
            playSound(SoundEvents.BLAZE_SHOOT, 3.0F, 0.4F);
        }
        // Volleys fall on ticks 0, 5 and so on up to 35, eight in all, and each player within 28
        // blocks is targeted in each volley with 60% chance.
        if (t < 40 && t % 5 == 0) {
            for (LivingEntity e : foesNear(position(), 28)) {
                if (!(e instanceof Player) || random.nextFloat() < 0.4F) continue;
                // Each impact lands up to 1.5 blocks off the player on each horizontal axis.
                Vec3 at = e.position().add((random.nextDouble() - 0.5) * 3, 0, (random.nextDouble() - 0.5) * 3);
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 2.5F, 16, GOLD);
                // The impact comes 16 ticks after its gold warning ring, hitting foes within 2.5
                // blocks of the marked spot.
                Scheduler.after(sl, 16, () -> {
                    if (!isAlive() || downed()) return;
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, at.add(0, 16, 0), 0, 90, 0, 16, 5, RED);
                    sl.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.3, at.z, 12, 0.6, 0.2, 0.6, 0.1);
                    sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
                    playSound(ModSounds.IMPACT_EXPLOSION.get(), 2.0F, 0.85F);
                    for (LivingEntity v : foesNear(at, 2.5)) hit(v, 10.0F);
                });
            }
        }
        if (++t >= 50) finish();
    }

    private void aura(ServerLevel sl) {
        if (tickCount % 20 == 0) {
            for (LivingEntity e : foesNear(position(), 24)) {
                // Curses every player within 24 blocks every 20 ticks for 70 ticks, so the effect
                // never lapses while they stay inside the radius.
                if (e instanceof Player) e.addEffect(new MobEffectInstance(ModEffects.DIABLOS_CURSE, 70, 0, true, true, true));
            }
        }
        if (tickCount % 3 == 0) {
            sl.sendParticles(ParticleTypes.FLAME, getX(), getY(0.6), getZ(), 2, 1.4, 1.6, 1.4, 0.01);
            sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.75F, 0.2F), 2.0F),
                    getX(), getY(0.5), getZ(), 2, 2.0, 2.0, 2.0, 0);
        }
        if (tickCount % 10 == 0) { // rotating ring marking the curse radius
            int n = 40;
            for (int i = 0; i < n; i++) {
                // Forty points on the 24-block curse radius, turned by 0.02 radians per tick, so
                // 0.2 radians between draws.
                double a = i * Math.PI * 2 / n + tickCount * 0.02;
                sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.6F, 0.02F, 0.04F), 1.6F),
                        getX() + Math.cos(a) * 24, getY() + 0.3, getZ() + Math.sin(a) * 24, 1, 0, 0.2, 0, 0);
            }
        }
    }

    private void hit(LivingEntity e, float dmg) {
        // True form scales every attack by 1.3: a 16 swipe becomes 20.8 and a 10 eruption becomes
        // 13.
        hitHard(e, trueForm() ? dmg * 1.3F : dmg);
    }

    /**
     * Particle counts grow with radius r: at 3.5, 28 ground-debris particles and 7 smoke.
     */
    private void dust(ServerLevel sl, Vec3 c, double r) {
        BlockState ground = sl.getBlockState(BlockPos.containing(c).below());
        if (!ground.isAir()) {
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    c.x, c.y + 0.2, c.z, (int) (r * 8), r * 0.5, 0.2, r * 0.5, 0.2);
        }
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.3, c.z, (int) (r * 2), r * 0.4, 0.2, r * 0.4, 0.02);
    }

    private List<DiablosEye> eyes(ServerLevel sl) {
        // Only live eyes whose owner UUID matches this boss and that lie within 32 blocks of its
        // bounding box are counted.
        return sl.getEntitiesOfClass(DiablosEye.class, getBoundingBox().inflate(32),
                e -> e.isAlive() && getUUID().equals(e.ownerId()));
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel sl) {
            for (DiablosEye e : eyes(sl)) e.discard(); // remove remaining eyes on death
        }
        super.die(source);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller picks a loop each frame with 6-tick blending; death overrides
        // everything, then the synced mode, then charging, walking or idle.
        controllers.add(new AnimationController<Diablos>(this, "move", 6, s -> {
            if (isDeadOrDying()) return s.setAndContinue(DEATH);
            switch (entityData.get(MODE)) {
                case 1 -> {
                    return s.setAndContinue(SUNK);
                }
                // Downed and dormant share the kneel loop.
                case 2, 5 -> {
                    return s.setAndContinue(KNEEL);
                }
                case 3 -> {
                    return s.setAndContinue(SINK);
                }
                case 4 -> {
                    return s.setAndContinue(RISE);
                }
                default -> {
                }
            }
            if (state == State.CHARGE) return s.setAndContinue(RUN);
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }));
        // The action controller plays only what begin, intro, meteors or rise trigger by name, and
        // is stopped otherwise.
        controllers.add(new AnimationController<Diablos>(this, "action", 3, s -> PlayState.STOP)
                .triggerableAnim("swipe_l", RawAnimation.begin().thenPlay("animation.diablos.swipe_l"))
                .triggerableAnim("swipe_r", RawAnimation.begin().thenPlay("animation.diablos.swipe_r"))
                .triggerableAnim("slam", RawAnimation.begin().thenPlay("animation.diablos.slam"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("animation.diablos.roar"))
                .triggerableAnim("rise", RawAnimation.begin().thenPlay("animation.diablos.rise")));
    }

    // ==================== Save/load + helpers ====================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the stage is saved; state, timers and mode start fresh after a load.
        tag.putInt("Stage", stage());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, so the floor at 1 turns it into stage one.
        int st = Math.max(1, tag.getInt("Stage"));
        // A boss saved mid-merge (stage 2) loads straight into true form, since the merged state
        // itself is not saved.
        entityData.set(STAGE, st == 2 ? 3 : st);
    }

    @Override
    protected boolean isFoe(LivingEntity e) {
        // Eyes are excluded so the boss's own area attacks never hit its eyes.
        return !(e instanceof DiablosEye) && super.isFoe(e);
    }

    // ==================== Event hooks ====================

    /** Diablos Curse: entities under the curse receive only 25% of their healing. */
    public static void cursePlayersOnHeal(LivingHealEvent e) {
        // Checks the entity being healed, so any cursed entity, not just a player, has its healing
        // cut; a heal of 4 becomes 1.
        if (e.getEntity().hasEffect(ModEffects.DIABLOS_CURSE)) {
            e.setAmount(e.getAmount() * 0.25F);
        }
    }
}
