/*
 * Runs a chained boss as a tick-driven state machine on the server: customServerAiStep dispatches
 * on the current State each tick, begin() switches state and resets the shared tick counter t, and
 * finish() returns to IDLE with a random cooldown. In IDLE it walks at its target and, once the
 * cooldown runs out, picks a pound, spin, charge (via windup) or boulder throw by distance. The
 * synced CHARGING, ENRAGED and MODE values carry the server's state to the GeckoLib controllers
 * that pick looping animations, while one-shot attack animations are triggered by name. Dropping
 * below 40% health enrages it once: it gains speed, shorter cooldowns and harder hits, and the
 * flag survives a save and reload.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class Juggernaut extends GeoBoss {
    /**
     * ARGB colour given to every ShadowFxEntity ring this boss spawns (wave, roar and intro).
     */
    public static final int RED = 0xFFFF3020;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.juggernaut.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.juggernaut.walk");
    /**
     * Fixed id of the enrage speed modifier, so applying it again replaces the existing modifier
     * instead of stacking a second one.
     */
    private static final net.minecraft.resources.ResourceLocation ENRAGE_SPEED = com.qualador.eminence.EminenceMod
            .id("juggernaut_enrage");

    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.juggernaut.charge");

    /**
     * True only while in State.CHARGE, because begin() writes it on every state change; the client
     * uses it to play the RUN loop.
     */
    private static final EntityDataAccessor<Boolean> CHARGING = SynchedEntityData.defineId(Juggernaut.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.defineId(Juggernaut.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Animation mode read by the "move" controller: 1 while dormant (chained), 2 in WINDUP, 3 in
     * STUNNED, 0 otherwise; the server rewrites it every tick.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(Juggernaut.class,
            EntityDataSerializers.INT);
    private static final RawAnimation CHAINED = RawAnimation.begin().thenLoop("animation.juggernaut.chained");
    private static final RawAnimation WINDUP = RawAnimation.begin().thenLoop("animation.juggernaut.windup");
    private static final RawAnimation STUNNED = RawAnimation.begin().thenLoop("animation.juggernaut.stunned");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.juggernaut.death");

    // -------------------------------------------------------------------- FSM
    private enum State {
        /**
         * IDLE picks attacks; every other state is a fixed script timed by t that ends through
         * finish() or by moving to another state.
         */
        IDLE, INTRO, WINDUP, CHARGE, STUNNED,
        POUND, THROW, SPIN, ROAR
    }

    private State state = State.IDLE;
    /**
     * Ticks spent in the current state; begin() sets it to 0, and each state's handler increments
     * it, mostly after its timing checks.
     */
    private int t;
    /**
     * Ticks left before IDLE may start another attack; counted down only while a target exists, so
     * the first attack comes on the 40th tick with a target.
     */
    private int cooldown = 40;
    /**
     * Horizontal unit direction of the coming charge; written each windup tick that has a target,
     * then held fixed for the whole charge.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * UUIDs already hit by the current charge or spin, so each foe takes that attack's damage at
     * most once; cleared when a charge starts and at tick 0 of a spin.
     */
    private final java.util.Set<java.util.UUID> struck = new java.util.HashSet<>();

    public Juggernaut(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
        this.xpReward = 250;
    }

    /**
     * MAX_HP comes from the superclass; knockback resistance 1.0 means knockback never moves it.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    @Override
    protected float effectiveHp() {
        return 2200f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The superclass defines its own synced values first; these three then start as not
        // charging, not enraged and mode 0.
        super.defineSynchedData(builder);
        builder.define(CHARGING, false);
        builder.define(ENRAGED, false);
        builder.define(MODE, 0);
    }

    public boolean enraged() {
        return entityData.get(ENRAGED);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void awaken(ServerLevel sl, Player who) {
        // Runs when the boss wakes: plays the intro titles, turns at once to the waking player if
        // there is one, and starts the 100-tick INTRO script.
        Cinematics.intro(sl, this, "entity.eminence.juggernaut", "entity.eminence.juggernaut.subtitle");
        if (who != null)
            faceNow(who.position());
        begin(State.INTRO);
    }

    private void begin(State s) {
        // Every state change goes through here, so t always restarts at 0 and the CHARGING flag
        // can never outlast a charge.
        state = s;
        t = 0;
        entityData.set(CHARGING, s == State.CHARGE);
        // POUND, THROW, SPIN and ROAR fire their one-shot animation on the "action" controller
        // here; INTRO triggers its own animations at set ticks, and the remaining states rely on
        // MODE or CHARGING instead.
        switch (s) {
            case POUND -> triggerAnim("action", "pound");
            case THROW -> triggerAnim("action", "throw");
            case SPIN -> triggerAnim("action", "spin");
            case ROAR -> triggerAnim("action", "roar");
            default -> {
            }
        }
    }

    private void finish() {
        begin(State.IDLE);
        // Enraged cooldown is 14 to 23 ticks (nextInt(10) gives 0..9); otherwise 26 to 41 ticks.
        cooldown = enraged() ? 14 + random.nextInt(10) : 26 + random.nextInt(16);
    }

    @Override
    protected void customServerAiStep() {
        // The superclass step runs first and decides dormant; while dormant the boss only shows
        // its chained mode and smoke, and none of the AI below runs.
        super.customServerAiStep();
        if (dormant) {
            entityData.set(MODE, 1);
            if (tickCount % 20 == 0 && level() instanceof ServerLevel sl) {
                // chains give off dark smoke
                sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(2.5), getZ(), 3, 0.5, 0.2, 0.5, 0.01);
            }
            return;
        }
        // customServerAiStep runs on the server, so the level here is the ServerLevel the effects
        // and damage need.
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // A dead target counts as none, so IDLE stops chasing it and attacks fire without aim.
        if (target != null && !target.isAlive())
            target = null;

        // --- enrage below 40% health: +30% speed from here on, flames trail him ---
        if (!enraged() && getHealth() < getMaxHealth() * 0.4f && state != State.ROAR && state != State.CHARGE) {
            // Guarded by the flag so it fires once, and held off during ROAR and CHARGE so a
            // charge is never cut short; any other attack in progress is abandoned, since
            // begin(ROAR) resets t. With a max of 500 it triggers below 200 health.
            entityData.set(ENRAGED, true);
            enrageSpeed();
            say(sl, "entity.eminence.juggernaut.line.rage");
            Cinematics.phase(sl, this, "entity.eminence.juggernaut.phase");
            begin(State.ROAR);
        }

        // he stands still to hit; he stands still while priming
        if (state != State.IDLE)
            getNavigation().stop();
        // Written after any enrage switch, so MODE already matches the state this tick acts on.
        entityData.set(MODE, state == State.WINDUP ? 2 : state == State.STUNNED ? 3 : 0);

        switch (state) {
            case IDLE -> idle(target);
            // Intro timeline: wake animation at tick 2, chains break at 26, roar and red ring at
            // 58, done at 100; hurt() cuts damage to a fifth for the whole script.
            case INTRO -> {
                if (t == 2)
                    triggerAnim("action", "wake");
                if (t == 26) {
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY(0.6), getZ(), 60, 1.6, 1.2, 1.6, 0.6);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.3), getZ(), 30, 1.4, 0.4, 1.4, 0.03);
                    playSound(SoundEvents.CHAIN_BREAK, 3f, 0.5f); // THE CHAINS BREAK
                    playSound(SoundEvents.ANVIL_BREAK, 2f, 0.6f);
                    shake(sl, 0.5f, 10, 30);
                }
                if (t == 58) {
                    say(sl, "entity.eminence.juggernaut.line.wake");
                    triggerAnim("action", "roar");
                    playSound(ModSounds.DELTA_ROAR.get(), 4f, 0.5f);
                    shake(sl, 1f, 30, 32);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 10f, 20,
                            RED);
                }
                // The increment comes after the checks, so they see t from 0 to 99 and the script
                // lasts exactly 100 ticks.
                if (++t >= 100)
                    finish();
            }
            case WINDUP -> windup(sl, target);
            case CHARGE -> charge(sl);
            // Stun lasts 50 ticks, during which hurt() multiplies incoming damage by 1.6.
            case STUNNED -> {
                // dazed after slamming into a wall
                if (t % 4 == 0) {
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY(1.0) + 1.5, getZ(), 4, 0.6, 0.2, 0.6, 0.1);
                }
                if (++t >= 50)
                    finish();
            }
            case POUND -> pound(sl, target);
            case THROW -> throwBoulder(sl, target);
            case SPIN -> spin(sl);
            // Roar peaks at tick 8 with a ring and an outward shove of foes within 6 blocks; the
            // whole roar lasts 36 ticks, all at one fifth damage taken.
            case ROAR -> {
                if (t == 8) {
                    playSound(ModSounds.DELTA_ROAR.get(), 4f, 0.55f);
                    shake(sl, 1f, 30, 32);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 10f, 20,
                            RED);
                    for (LivingEntity e : foesNear(position(), 6))
                        push(e, 1.4, 0.5);
                }
                if (++t >= 36)
                    finish();
            }
        }
        // Enraged fire trail every third tick, in any awake state.
        if (enraged() && tickCount % 3 == 0) {
            sl.sendParticles(ParticleTypes.FLAME, getX(), getY(0.8), getZ(), 2, 1.0, 1.2, 1.0, 0.01);
            sl.sendParticles(ParticleTypes.LAVA, getX(), getY(1.0), getZ(), 1, 0.8, 0.6, 0.8, 0.0);
        }
    }

    // --------------------------------------------------------------------- AI
    private void idle(LivingEntity target) {
        // With no target it neither moves nor counts down its cooldown.
        if (target == null)
            return;
        getLookControl().setLookAt(target, 30f, 30f);
        // Beyond 4 blocks it walks toward the target; closer in it stands still but can still
        // start an attack.
        double d = distanceTo(target);
        if (d > 4)
            getNavigation().moveTo(target, 1.0); // slow, relentless
        else
            getNavigation().stop();
        // Decrement first: a cooldown of 1 becomes 0 and an attack is chosen on this same tick.
        if (--cooldown > 0)
            return;

        // pick an attack by distance to the target
        int roll = random.nextInt(100);
        if (d < 5.5)
            begin(roll < 50 ? State.POUND : State.SPIN);
        else if (d < 14)
            begin(roll < 45 ? State.POUND : roll < 75 ? State.WINDUP : State.THROW);
        else
            begin(roll < 55 ? State.WINDUP : State.THROW);
        // Snaps to face the target after begin(), so pound and throw start aimed.
        faceNow(target.position());
    }

    /**
     * Re-aims while the target exists; multiply(1, 0, 1) drops height so the charge stays level
     * even against a target above or below.
     */
    private void windup(ServerLevel sl, LivingEntity target) {
        if (target != null) {
            faceNow(target.position());
            chargeDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        }
        if (t == 0)
            playSound(ModSounds.DELTA_GROWL.get(), 3f, 0.5f);
        if (t % 2 == 0) {
            // the ground ahead is marked, showing the path he's about to carve
            net.minecraft.world.level.block.state.BlockState ground = sl.getBlockState(blockPosition().below());
            if (!ground.isAir())
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), getX(), getY() + 0.2, getZ(),
                        12, 1.2, 0.1, 1.2, 0.2);
            // Marks 16 dust points from 2 to 17 blocks along chargeDir, every other tick, tracing
            // where the charge will run.
            for (double s = 2; s < 18; s += 1) {
                Vec3 p = position().add(chargeDir.scale(s));
                sl.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 2f), p.x, p.y + 0.2, p.z, 1,
                        0.3, 0, 0.3, 0);
            }
        }
        // Windup lasts 12 ticks enraged, 18 otherwise; struck is cleared so every foe can be hit
        // once by this new charge.
        if (++t >= (enraged() ? 12 : 18)) {
            struck.clear();
            begin(State.CHARGE);
            playSound(ModSounds.DELTA_ROAR.get(), 3f, 0.7f);
        }
    }

    private void charge(ServerLevel sl) {
        // Sets 0.95 blocks per tick of horizontal speed along the fixed direction and keeps
        // vertical motion, so it still falls off ledges.
        setDeltaMovement(chargeDir.x * 0.95, getDeltaMovement().y, chargeDir.z * 0.95);
        hasImpulse = true;
        if (t % 2 == 0) {
            playSound(SoundEvents.RAVAGER_STEP, 2.5f, 0.6f);
            shake(sl, 0.3f, 4, 16);
            // shatter whatever step it lands on
            net.minecraft.world.level.block.state.BlockState ground = sl.getBlockState(blockPosition().below());
            if (!ground.isAir())
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), getX(), getY() + 0.1, getZ(),
                        10, 1.0, 0.1, 1.0, 0.2);
        }
        // Hit zone is a 2.6-block radius around a point 1.5 ahead; struck.add runs before hurt, so
        // a foe whose hurt returns false is still marked and is not tried again this charge.
        for (LivingEntity e : foesNear(position().add(chargeDir.scale(1.5)), 2.6)) {
            if (struck.add(e.getUUID()) && e.hurt(damageSources().mobAttack(this), enraged() ? 26 : 22)) {
                // Successful hits throw the foe along the charge line at 2.2 horizontal and 0.8
                // up; hurtMarked makes the new velocity reach the client.
                e.setDeltaMovement(chargeDir.x * 2.2, 0.8, chargeDir.z * 2.2);
                e.hurtMarked = true;
            }
        }
        // smash through soft blocks in his path
        for (int y = 0; y < 4; y++) {
            BlockPos p = BlockPos.containing(position().add(chargeDir.scale(2.2))).above(y);
            net.minecraft.world.level.block.state.BlockState bs = sl.getBlockState(p);
            if (!bs.isAir() && bs.getDestroySpeed(sl, p) >= 0 && bs.getDestroySpeed(sl, p) < 1.6f
                    && !bs.hasBlockEntity())
                sl.destroyBlock(p, false);
        }
        t++;
        // Wall collisions in the first four ticks are ignored, so starting against a block does
        // not stun at once; otherwise a wall stuns, and an open run stops after 32 ticks.
        if (t > 4 && horizontalCollision) {
            // wedged into the wall — stunned, and takes extra damage
            setDeltaMovement(Vec3.ZERO);
            playSound(ModSounds.IMPACT_SLAM.get(), 3f, 0.85f);
            playSound(ModSounds.COMBAT_HEAVY.get(), 2.5f, 0.7f);
            shake(sl, 1f, 20, 24);
            sl.sendParticles(ParticleTypes.EXPLOSION, getX() + chargeDir.x * 2, getY(0.5), getZ() + chargeDir.z * 2, 3,
                    0.5, 0.5, 0.5, 0.0);
            say(sl, "entity.eminence.juggernaut.line.stunned");
            begin(State.STUNNED);
        } else if (t >= 32) {
            setDeltaMovement(Vec3.ZERO);
            finish();
        }
    }

    private void pound(ServerLevel sl, LivingEntity target) {
        // Tracks the target only for the first 12 ticks, then keeps its heading so the slam at
        // tick 17 lands where it was aimed.
        if (target != null && t < 12)
            faceNow(target.position());
        if (t == 2)
            playSound(ModSounds.DELTA_GROWL.get(), 3f, 0.6f);
        if (t == 17) {
            // the ground SHATTERS in a ring in front of him
            Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(3.5));
            wave(sl, c, 0);
            if (enraged())
                Scheduler.after(sl, 12, () -> {
                    if (isAlive())
                        wave(sl, c, 1);
                });
            // Direct slam: 20 damage and an outward, upward push for foes within 3.5 blocks of the
            // centre; these hits are separate from the wave's rim hits.
            for (LivingEntity e : foesNear(c, 3.5)) {
                if (e.hurt(damageSources().mobAttack(this), 20)) {
                    push(e, 0.8, 0.9);
                }
            }
            playSound(ModSounds.DELTA_IMPACT.get(), 4f, 0.6f);
            shake(sl, 1.2f, 24, 32);
            sl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.3, c.z, 4, 1.0, 0.2, 1.0, 0.0);
        }
        if (++t >= 32)
            finish();
    }

    /** An expanding ring of rubble with timed rim damage to grounded foes. */
    private void wave(ServerLevel sl, Vec3 c, int n) {
        // The ring grows linearly to 15 blocks over 30 callbacks queued with Scheduler.after at
        // delays 1 to 30; callback k uses radius 15k/30, so k = 10 sweeps at 5 blocks.
        float max = 15f;
        int life = 30;
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, 0.15, 0), 0, 0, 0, max, life, RED);
        // One set for all 30 callbacks of this wave, so a foe takes rim damage at most once per
        // wave; an enraged second wave has its own set and can hit again.
        java.util.Set<java.util.UUID> hit = new java.util.HashSet<>();
        for (int k = 1; k <= life; k++) {
            float r = max * k / life;
            Scheduler.after(sl, k, () -> {
                // Each callback checks whether the boss is alive, so a ring still expanding after
                // its death deals nothing.
                if (!isAlive())
                    return;
                for (int i = 0; i < 18; i++) {
                    // 18 rubble points around the rim; adding r to the angle turns the pattern as
                    // it grows, and only solid ground under a point sprays particles.
                    double a = 2 * Math.PI * i / 18.0 + r;
                    double x = c.x + Math.cos(a) * r, z = c.z + Math.sin(a) * r;
                    BlockState g = sl.getBlockState(BlockPos.containing(x, c.y - 0.5, z));
                    if (!g.isAir())
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g), x, c.y + 0.2, z, 2, 0.1, 0.1,
                                0.1, 0.15);
                }
                // Candidates lie within r + 1.2, but only foes on the ground whose horizontal
                // distance is within 1.0 of the rim are hit, so jumping over it dodges. At r = 5,
                // a foe at 4.3 is hit and one at 3.8 is not.
                for (LivingEntity e : foesNear(c, r + 1.2)) {
                    double d = Math.sqrt(e.distanceToSqr(c.x, e.getY(), c.z));
                    if (Math.abs(d - r) <= 1.0 && e.onGround() && hit.add(e.getUUID())
                            && e.hurt(damageSources().mobAttack(this), enraged() ? 18 : 14)) {
                        e.setDeltaMovement(e.getDeltaMovement().x, 0.75, e.getDeltaMovement().z);
                        e.hurtMarked = true;
                    }
                }
            });
        }
    }

    private void throwBoulder(ServerLevel sl, LivingEntity target) {
        // Faces the target until tick 18 and rips the rock up at tick 7; the launch happens at
        // tick 19 only if there is a target and the spawn cell is open, though the state runs its
        // full 28 ticks either way.
        if (target != null && t < 18)
            faceNow(target.position());
        if (t == 7) {
            playSound(SoundEvents.STONE_BREAK, 3f, 0.5f);
            // ripping the boulder out of the ground
            net.minecraft.world.level.block.state.BlockState g = sl.getBlockState(blockPosition().below());
            if (!g.isAir())
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g), getX(), getY() + 0.3, getZ(), 40,
                        1.5, 0.2, 1.5, 0.3);
        }
        if (t == 19 && target != null && launchCellFree(sl)) {
            // a falling-block boulder thrown on a solved arc toward the target
            Vec3 from = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.5)).add(0, 5, 0);
            Vec3 to = target.position();
            double dx = to.x - from.x, dz = to.z - from.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Flight time is at least 12 ticks and otherwise keeps horizontal speed at 1.1 per
            // tick; vertical speed solves a drop with gravity 0.04 and no drag. For 22 blocks away
            // and a 5-block drop: time = 20, vy = (-5 + 0.5 * 0.04 * 400) / 20 = 0.15.
            double time = Math.max(12, flat / 1.1);
            double g = 0.04;
            Vec3 vel = new Vec3(dx / time, (to.y - from.y + 0.5 * g * time * time) / time, dz / time);
            FallingBlockEntity rock = FallingBlockEntity.fall(sl, BlockPos.containing(from),
                    Blocks.COBBLED_DEEPSLATE.defaultBlockState());
            rock.setPos(from);
            rock.setDeltaMovement(vel);
            // No item drop if the falling block breaks.
            rock.dropItem = false;
            rock.hurtMarked = true;
            playSound(SoundEvents.RAVAGER_ATTACK, 3f, 0.6f);
            // One-element array so all 80 queued callbacks share one counter; -1 marks the impact
            // as handled and stops the rest.
            int[] age = new int[] { 0 };
            for (int k = 1; k <= 80; k++)
                Scheduler.after(sl, k, () -> {
                    if (age[0] < 0)
                        return;
                    age[0]++;
                    // isRemoved covers the rock having turned into a placed block, which is why
                    // the landing cell is cleared next.
                    if (rock.isRemoved() || rock.onGround() || age[0] >= 79) {
                        Vec3 at = rock.position();
                        // Read before discard(), which would mark the rock removed either way.
                        boolean setDown = rock.isRemoved();
                        age[0] = -1;
                        rock.discard();
                        // remove the boulder if it has already set down as a block
                        net.minecraft.core.BlockPos landed = net.minecraft.core.BlockPos.containing(at);
                        // Only when the rock had already vanished is a cobbled deepslate block at
                        // the landing cell cleared, so the boulder never leaves a block behind.
                        if (setDown && sl.getBlockState(landed).is(Blocks.COBBLED_DEEPSLATE))
                            sl.removeBlock(landed, false);
                        sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 2, 0.4, 0.2, 0.4, 0.0);
                        sl.sendParticles(
                                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()),
                                at.x, at.y + 0.5, at.z, 40, 1.0, 0.5, 1.0, 0.3);
                        sl.playSound(null, net.minecraft.core.BlockPos.containing(at),
                                ModSounds.IMPACT_EXPLOSION.get(), SoundSource.HOSTILE, 2.2f, 0.9f);
                        // Impact deals 15 damage within 3.2 blocks and pushes each hit foe away
                        // from the landing point.
                        for (LivingEntity e : foesNear(at, 3.2))
                            if (e.hurt(damageSources().mobAttack(this), 15)) {
                                Vec3 out = e.position().subtract(at).multiply(1, 0, 1).normalize();
                                e.push(out.x * 0.9, 0.5, out.z * 0.9);
                                e.hurtMarked = true;
                            }
                    }
                });
        }
        if (++t >= 28)
            finish();
    }

    private boolean launchCellFree(ServerLevel sl) {
        // Checks the same cell the boulder spawns in; it counts as open when it is air or a plain
        // liquid block, meaning the block state equals the one its own fluid state would produce.
        BlockPos p = BlockPos.containing(position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.5)).add(0, 5, 0));
        BlockState cell = sl.getBlockState(p);
        return cell.isAir() || cell == cell.getFluidState().createLegacyBlock();
    }

    private void spin(ServerLevel sl) {
        // Spin script: chain sound at tick 2, sweeps from tick 5 to 18, done at 26.
        if (t == 2)
            playSound(SoundEvents.CHAIN_PLACE, 3f, 0.5f); // the chain comes off
        if (t >= 5 && t <= 18) {
            if (t % 3 == 0) {
                // An arc every third active tick, its yaw advanced 40 degrees per tick of t so the
                // sweeps go around.
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, position().add(0, 1.6, 0), getYRot() + t * 40, 0, 0,
                        6f, 6, 0xFFB0B0BC);
                playSound(ModSounds.SWEEP.get(), 2f, 0.6f);
            }
            // Unlike the charge, a foe is recorded only after hurt succeeds, so one whose hurt
            // fails is tried again on later ticks.
            for (LivingEntity e : foesNear(position(), 5.5))
                if (!struck.contains(e.getUUID()) && e.hurt(damageSources().mobAttack(this), enraged() ? 18 : 15)) {
                    struck.add(e.getUUID());
                    push(e, 1.6, 0.5);
                }
        }
        // Clearing at tick 0 drops leftover charge hits before the damage window opens at tick 5.
        if (t == 0)
            struck.clear();
        if (++t >= 26)
            finish();
    }

    private void push(LivingEntity e, double h, double up) {
        // Pushes straight away from the boss on the ground plane with strength h and lift up;
        // hurtMarked makes the new motion reach the client.
        Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
        e.push(out.x * h, up, out.z * h);
        e.hurtMarked = true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // stunned takes extra damage; roaring or waking takes far less
        if (state == State.STUNNED)
            amount *= 1.6f;
        if ((state == State.ROAR || state == State.INTRO) && !dormant)
            amount *= 0.2f;
        return super.hurt(source, amount);
    }

    @Override
    protected void tickDeath() {
        // Every other death tick, particles rise from a point 1.2 blocks ahead of the body: lava
        // until tick 30, then smoke, and the height drops from 0.6 to 0.35 of the hitbox after
        // tick 16.
        if (level() instanceof ServerLevel sl && deathTime % 2 == 0) {
            Vec3 core = position()
                    .add(Vec3.directionFromRotation(0, yBodyRot).scale(1.2))
                    .add(0, getBbHeight() * (deathTime < 16 ? 0.6 : 0.35), 0);
            sl.sendParticles(
                    deathTime < 30 ? ParticleTypes.LAVA : ParticleTypes.LARGE_SMOKE,
                    core.x, core.y, core.z,
                    deathTime < 30 ? 2 : 4, 0.3, 0.3, 0.3, 0.01);
        }
        // Only the server removes the body, once, after 44 ticks of the death animation.
        if (++deathTime >= 44 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Also reports that no hit landed.
        return false;
    } // strikes are scripted

    @Override
    public void die(DamageSource cause) {
        // The death line is sent before super.die so it plays while the boss still exists.
        if (level() instanceof ServerLevel sl)
            say(sl, "entity.eminence.juggernaut.line.death");
        super.die(cause);
    }

    // -------------------------------------------------------------- lifecycle
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the enraged flag is stored; state, t and cooldown are not, so a reloaded boss
        // starts in IDLE with the field defaults.
        tag.putBoolean("Enraged", enraged());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only ever sets the flag and its speed bonus, so a missing tag keeps the default false.
        if (tag.getBoolean("Enraged")) {
            entityData.set(ENRAGED, true);
            enrageSpeed();
        }
    }

    /** The enrage's speed bonus, a transient modifier that a reload applies again. */
    private void enrageSpeed() {
        // ADD_MULTIPLIED_BASE adds 30% of the base speed: 0.24 becomes 0.24 + 0.072 = 0.312.
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null)
            speed.addOrUpdateTransientModifier(new AttributeModifier(ENRAGE_SPEED, 0.30,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override
    public int shadowXp() {
        return 16000;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Chain steps while dormant, ravager sounds once awake.
        return dormant ? SoundEvents.CHAIN_STEP : SoundEvents.RAVAGER_AMBIENT;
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
        return 0.55f;
    }

    // ------------------------------------------------------------- animation
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Looping body animation with 5-tick blending; death overrides everything, then MODE picks
        // chained, windup or stunned, and otherwise charging, walking or idle.
        controllers.add(new AnimationController<>(this, "move", 5, s -> {
            if (isDeadOrDying())
                return s.setAndContinue(DEATH);
            return switch (entityData.get(MODE)) {
                case 1 -> s.setAndContinue(CHAINED);
                case 2 -> s.setAndContinue(WINDUP);
                case 3 -> s.setAndContinue(STUNNED);
                default ->
                    entityData.get(CHARGING) ? s.setAndContinue(RUN)
                            : s.setAndContinue(s.isMoving() ? WALK : IDLE);
            };
        }));
        // This controller returns STOP by default, so it plays only the one-shot animations
        // triggered by name through triggerAnim.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("pound", RawAnimation.begin().thenPlay("animation.juggernaut.pound"))
                .triggerableAnim("throw", RawAnimation.begin().thenPlay("animation.juggernaut.throw"))
                .triggerableAnim("spin", RawAnimation.begin().thenPlay("animation.juggernaut.spin"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("animation.juggernaut.roar"))
                .triggerableAnim("wake", RawAnimation.begin().thenPlay("animation.juggernaut.wake")));
    }
}
