/*
 * Runs a boss mob as a server-side state machine: customServerAiStep ticks the cooldowns, forces
 * the drinking phase once health falls under 55% of max, then dispatches on state to one move
 * method per state, each counting stateTime up and usually handing back to STALK through finish().
 * begin() is the only place that assigns state; it resets stateTime, clears the per-move struck
 * set and triggers the matching animation on the action controller. hurt() feeds the machine from
 * outside, turning a frontal hit during PARRY into COUNTER and refusing most damage early in PILL.
 * The AWAKENED flag is synced to clients, where tick() and the animation controllers read it, and
 * it is saved under Awakened.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.SafeBlink;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Lutheran, a blademaster boss: a three-strike combo, a parry that
 * counters frontal hits, and a greed that drains nearby players' mana.
 * Below 55% health he drinks and awakens, trading the parry for
 * cleaves and charges.
 */
public class Lutheran extends GeoBoss {

    /**
     * ARGB colours passed to ShadowFxEntity.spawn and mote(); crimson marks awakened moves, greed
     * and the drink, navy marks phase-one moves and the parry and counter effects.
     */
    public static final int CRIMSON = 0xFFE0102A;
    public static final int NAVY = 0xFF8AA0E0;

    /**
     * Set true only by pill() at tick 26 and by loading a save; it is a synced flag, so clients
     * reading awakened() follow the server.
     */
    private static final EntityDataAccessor<Boolean> AWAKENED = SynchedEntityData
            .defineId(Lutheran.class, EntityDataSerializers.BOOLEAN);
    /**
     * Kept as the inverse of dormant by setDormant, awaken and readAdditionalSaveData.
     */
    private static final EntityDataAccessor<Boolean> AWAKE = SynchedEntityData
            .defineId(Lutheran.class, EntityDataSerializers.BOOLEAN);
    /**
     * Red dust of scale 1.4, shared by the awakened aura, the drink, the cleave line, the charge
     * trail and the death effect.
     */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(
            new Vector3f(0.8f, 0.04f, 0.1f), 1.4f);

    /**
     * STALK is the only state in which navigation runs; every other state is a timed move that
     * ends in finish() or begins another state.
     */
    private enum State { STALK, INTRO, COMBO, PARRY, COUNTER, GREED, PILL, CLEAVE, CHARGE, STUNNED }

    private State state = State.STALK;
    /**
     * Ticks since the last begin(); each move compares it against its own fixed tick marks.
     */
    private int stateTime;
    /**
     * Ticks left before stalk() may pick a move; it only counts down inside stalk(), so time spent
     * in moves does not drain it.
     */
    private int cooldown = 30;
    /**
     * Unlike cooldown, this, greedCooldown and empowered count down on every AI tick, even during
     * moves.
     */
    private int parryCooldown = 80;
    private int greedCooldown = 200;
    /**
     * Ticks of boosted damage left, set to 200 at the end of greed and read by dmg().
     */
    private int empowered;
    /**
     * The attacker whose hit was deflected in hurt(); counter() blinks to and strikes this entity.
     */
    private LivingEntity counterTarget;
    /**
     * Horizontal unit vector fixed when the charge windup ends; stays ZERO until the first windup
     * with a target.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * Entities already hit by the current move; cleave and charge use it so each foe is hurt once
     * per move.
     */
    private final Set<LivingEntity> struck = new HashSet<>();

    public Lutheran(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.RED);
        // Vanilla experience orbs; shadowXp() supplies a separate reward.
        this.xpReward = 280;
    }

    /**
     * MAX_HEALTH comes from MAX_HP, which this class does not declare; knockback resistance 0.9
     * leaves him barely moved by hits.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    /**
     * Builds a tinted CHARGE_MOTE particle from an ARGB int.
     */
    private static ParticleOptions mote(int argb) {
        return ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), argb);
    }

    /**
     * Fixed at 2400 whatever the current or maximum health.
     */
    @Override
    protected float effectiveHp() {
        return 2400.0f;
    }

    /**
     * Both synced flags must be defined here before any get or set; AWAKENED starts false and
     * AWAKE starts true.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AWAKENED, false);
        builder.define(AWAKE, true);
    }

    /**
     * Reads synced data, so it gives the same answer on client and server.
     */
    public boolean awakened() {
        return this.entityData.get(AWAKENED);
    }

    // =====================================================================
    // Goals
    // =====================================================================

    @Override
    public void setDormant(boolean val) {
        // Keeps AWAKE the inverse of dormant.
        super.setDormant(val);
        this.entityData.set(AWAKE, !val);
    }

    /**
     * Only floating and looking are goals; all attacking comes from the state machine, with
     * whoever hurt him taking priority over the nearest player as target.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Plays the intro cinematic, turns to the waking player when one is given, and enters INTRO,
     * which customServerAiStep holds for 70 ticks.
     */
    @Override
    protected void awaken(ServerLevel sl, Player who) {
        this.entityData.set(AWAKE, true);
        Cinematics.intro(sl, this, "entity.eminence.lutheran", "entity.eminence.lutheran.subtitle");
        if (who != null) faceNow(who.position());
        triggerAnim("action", "intro");
        begin(State.INTRO);
        this.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.5f, 0.8f);
    }

    @Override
    public void tick() {
        super.tick();
        // Client-only aura: every other tick while awakened, one blood mote within ±0.45 blocks
        // horizontally and up to 2.2 blocks high.
        if (level().isClientSide && awakened() && tickCount % 2 == 0) {
            level().addParticle(BLOOD, getX() + (random.nextDouble() - 0.5) * 0.9,
                    getY() + random.nextDouble() * 2.2, getZ() + (random.nextDouble() - 0.5) * 0.9, 0.0, 0.03, 0.0);
        }
    }

    /**
     * Clearing struck here is what lets a new move hit the same foe again; states without a case
     * fall to default and stop the action animation.
     */
    private void begin(State next) {
        this.state = next;
        this.stateTime = 0;
        this.struck.clear();
        switch (next) {
            case COMBO -> triggerAnim("action", "combo");
            case PARRY -> triggerAnim("action", "parry");
            case COUNTER -> triggerAnim("action", "counter");
            case GREED -> triggerAnim("action", "greed");
            case PILL -> triggerAnim("action", "pill");
            case CLEAVE -> triggerAnim("action", "cleave");
            case CHARGE -> triggerAnim("action", "charge");
            default -> stopTriggeredAnim("action", null);
        }
    }

    private void finish() {
        begin(State.STALK);
        // Awakened he waits 10–21 ticks (10 + nextInt(12)) between moves, otherwise 18–31 (18 +
        // nextInt(14)).
        this.cooldown = awakened() ? 10 + random.nextInt(12) : 18 + random.nextInt(14);
    }

    // =====================================================================
    // AI
    // =====================================================================

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Dormant bosses skip the whole state machine, cooldowns included.
        if (this.dormant) return;
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // A dead target is treated as no target, so every move falls back to its target-less
        // branch.
        if (target != null && !target.isAlive()) target = null;

        if (parryCooldown > 0) parryCooldown--;
        if (greedCooldown > 0) greedCooldown--;
        if (empowered > 0) empowered--;

        // INTRO and PILL are excluded because awakened() stays false until pill tick 26, and
        // without the PILL check the drink would restart every tick; this check interrupts
        // whatever move is running, parry and counter included.
        if (!awakened() && state != State.INTRO && state != State.PILL
                && getHealth() < getMaxHealth() * 0.55f) {
            getNavigation().stop();
            say(sl, "entity.eminence.lutheran.line.phase2");
            Cinematics.phase(sl, this, "entity.eminence.lutheran.phase");
            begin(State.PILL);
        }

        // Moves steer him only through setDeltaMovement, teleports and facing, so pathing is
        // halted for them.
        if (state != State.STALK) getNavigation().stop();

        switch (state) {
            case STALK -> stalk(sl, target);
            case INTRO -> {
                if (target != null) faceNow(target.position());
                // The wake line is spoken 14 ticks before INTRO ends at tick 70.
                if (stateTime == 56) say(sl, "entity.eminence.lutheran.line.wake");
                if (++stateTime >= 70) finish();
            }
            case COMBO -> combo(sl, target);
            case PARRY -> parry(sl, target);
            case COUNTER -> counter(sl);
            case GREED -> greed(sl);
            case PILL -> pill(sl);
            case CLEAVE -> cleave(sl, target);
            case CHARGE -> charge(sl, target);
            // Crit particles over his head every 4 ticks for 36 ticks; hurt() multiplies incoming
            // damage by 1.4 throughout.
            case STUNNED -> {
                if (stateTime % 4 == 0)
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY(2.2), getZ(), 4, 0.3, 0.1, 0.3, 0.05);
                if (++stateTime >= 36) finish();
            }
        }
    }

    /**
     * Closes in until within 2.6 blocks; with no target it returns before the countdown, freezing
     * cooldown.
     */
    private void stalk(ServerLevel sl, LivingEntity target) {
        if (target == null) return;
        double dist = distanceTo(target);
        if (dist > 2.6) {
            getNavigation().moveTo(target, awakened() ? 1.3 : 1.05);
        } else {
            getNavigation().stop();
        }
        // If no branch below picks a move, cooldown stays at or below zero and the roll repeats
        // next tick.
        if (--cooldown > 0) return;
        // One roll serves every branch: in phase one at 3 blocks with both cooldowns ready, a roll
        // of 30 fails greed (needs under 25) but wins parry (under 40).
        int roll = random.nextInt(100);
        // Awakened: under 4.5 blocks it is 55% cleave else combo; from 4.5 to 18 blocks, 60%
        // charge, else greed when ready, else cleave; at 18 or more nothing starts.
        if (awakened()) {
            if (dist < 4.5) begin(roll < 55 ? State.CLEAVE : State.COMBO);
            else if (dist < 18) begin(roll < 60 ? State.CHARGE : (greedCooldown <= 0 ? State.GREED : State.CLEAVE));
        } else {
            // Phase one: greed first when ready, rolled under 25 and within 12 blocks; then close
            // range chooses parry or combo; at range only a ready parry is possible, on a roll
            // under 30.
            if (greedCooldown <= 0 && roll < 25 && dist < 12) begin(State.GREED);
            else if (dist < 4.5) begin(parryCooldown <= 0 && roll < 40 ? State.PARRY : State.COMBO);
            else if (parryCooldown <= 0 && roll < 30) begin(State.PARRY);
        }
    }

    /** While empowered by greed, strikes deal 30% more damage. */
    private float dmg(float base) {
        // Example: the counter's 14 becomes 18.2 while empowered.
        return base * (empowered > 0 ? 1.3f : 1f);
    }

    // =====================================================================
    // Moves
    // =====================================================================

    /** The three-strike combo: jab, jab, launcher. */
    private static final int[] COMBO_HITS = {9, 13, 18};

    /**
     * Faces and lunges for the first 16 ticks while farther than 2.2 blocks, setting horizontal
     * speed to 0.38 awakened or 0.28 and keeping vertical speed; hits land on ticks 9, 13 and 18.
     */
    private void combo(ServerLevel sl, LivingEntity target) {
        if (target != null && stateTime < 16) faceNow(target.position());
        if (stateTime < 16 && target != null && distanceTo(target) > 2.2) {
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot()).scale(awakened() ? 0.38 : 0.28);
            setDeltaMovement(fwd.x, getDeltaMovement().y, fwd.z);
        }
        if (stateTime == 2) this.playSound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1.2f, 1.4f);
        // Each tick matches at most one entry; the last entry is the launcher and the first two
        // draw arcs tilted +50 and -50.
        for (int i = 0; i < COMBO_HITS.length; i++) {
            if (stateTime != COMBO_HITS[i]) continue;
            boolean last = i == COMBO_HITS.length - 1;
            Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.6)).add(0, 1.1, 0);
            if (last) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, position().add(0, 1.2, 0),
                        getYRot(), 0, 0, 3.6f, 6, awakened() ? CRIMSON : NAVY);
            } else {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(),
                        0, i == 0 ? 50 : -50, 2.6f, 7, awakened() ? CRIMSON : NAVY);
            }
            this.playSound(ModSounds.SLASH.get(), 1.3f, 1.1f + 0.08f * i);
            // Jabs sweep 3.4 blocks at a 70-degree half-angle, the launcher 4.2 blocks at 30
            // degrees.
            for (LivingEntity e : cone(last ? 4.2 : 3.4, last ? 30 : 70)) {
                // The jabs reset invulnerability frames so the second jab, four ticks after the
                // first, still lands; the launcher does not.
                if (!last) e.invulnerableTime = 0;
                // Jabs deal 5 (7 awakened) and the launcher 12 (16 awakened), before the empowered
                // bonus.
                if (e.hurt(damageSources().mobAttack(this),
                        dmg(last ? (awakened() ? 16f : 12f) : (awakened() ? 7f : 5f)))) {
                    Vec3 push = e.position().subtract(position()).multiply(1, 0, 1).normalize()
                            .scale(last ? 0.9 : 0.2);
                    e.push(push.x, last ? 0.25 : 0.02, push.z);
                    // Marks the velocity change for sending to the client so the knockback is
                    // seen.
                    e.hurtMarked = true;
                }
            }
        }
        if (++stateTime >= 25) finish();
    }

    /** Hold the guard. Taking a frontal hit inside this window springs the trap. */
    private void parry(ServerLevel sl, LivingEntity target) {
        // Any hit he takes during these 34 ticks goes through the parry check in hurt(); running
        // the full window out sets parryCooldown to 120, while a successful counter sets 100.
        if (target != null) faceNow(target.position());
        if (stateTime % 5 == 0) {
            // Motes mark the guarding blade tip, 0.7 blocks ahead and 2 blocks up.
            Vec3 tip = position().add(Vec3.directionFromRotation(0, getYRot()).scale(0.7)).add(0, 2.0, 0);
            sl.sendParticles(mote(NAVY), tip.x, tip.y, tip.z, 2, 0.05, 0.3, 0.05, 0.01);
        }
        if (++stateTime >= 34) {
            parryCooldown = 120;
            finish();
        }
    }

    /** The trap springs: a blink up to the attacker and a punishing answer. */
    private void counter(ServerLevel sl) {
        // The target was captured by hurt() before this state began; with no victim, the state
        // just waits out its 12 ticks.
        LivingEntity victim = counterTarget;
        if (stateTime == 0 && victim != null) {
            // Blink to a spot just short of the victim.
            Vec3 dir = victim.position().subtract(position()).multiply(1, 0, 1);
            // Skips the blink when he stands on the victim's column, where the horizontal vector
            // cannot be normalised.
            if (dir.lengthSqr() > 0.001) {
                Vec3 want = victim.position().subtract(dir.normalize().scale(1.6));
                // Aims 1.6 blocks short of the victim along the line between them; a null or
                // sub-block result cancels the teleport but not the facing.
                Vec3 to = SafeBlink.spotNear(sl, this, victim, want);
                if (to != null && to.distanceTo(position()) > 1) {
                    // The streak is spawned before teleporting so it starts at the old position
                    // and stretches the blink distance.
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, position().add(0, 1.1, 0),
                            yawTo(to), 0, 0, (float) to.distanceTo(position()), 6, NAVY);
                    teleportTo(to.x, to.y, to.z);
                }
            }
            faceNow(victim.position());
        }
        // The strike comes two ticks after the blink and only if the victim is still alive within
        // 4 blocks.
        if (stateTime == 2 && victim != null && victim.isAlive() && distanceTo(victim) < 4) {
            // Resets invulnerability frames so the 14 damage is not swallowed by recent hits;
            // knockback is 1.2 horizontal and 0.35 up.
            victim.invulnerableTime = 0;
            if (victim.hurt(damageSources().mobAttack(this), dmg(14f))) {
                Vec3 push = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
                victim.push(push.x * 1.2, 0.35, push.z * 1.2);
                victim.hurtMarked = true;
            }
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, victim.getBoundingBox().getCenter(),
                    getYRot(), 0, 10, 2.8f, 7, NAVY);
            this.playSound(ModSounds.COMBAT_HIT.get(), 1.6f, 1.0f);
        }
        if (++stateTime >= 12) {
            parryCooldown = 100;
            finish();
        }
    }

    /** GREED: drain the mana of players around him to heal, then empower himself. */
    private void greed(ServerLevel sl) {
        if (stateTime == 0) {
            this.playSound(SoundEvents.BEACON_POWER_SELECT, 2f, 0.5f);
            this.playSound(SoundEvents.WARDEN_HEARTBEAT, 2f, 0.7f);
        }
        // Drain motes converge on this point 3.2 blocks above his feet.
        Vec3 eye = position().add(0, 3.2, 0);
        // The drain runs on ticks 8 to 43 and affects each entity foesNear returns within 12
        // blocks.
        if (stateTime >= 8 && stateTime < 44) {
            if (stateTime % 3 == 0)
                sl.sendParticles(mote(CRIMSON), eye.x, eye.y, eye.z, 6, 0.2, 0.2, 0.2, 0.02);
            for (LivingEntity e : foesNear(position(), 12)) {
                if (stateTime % 4 == 0) {
                    Vec3 from = e.getBoundingBox().getCenter();
                    Vec3 delta = eye.subtract(from);
                    // With a count of 0, sendParticles treats the delta as a velocity scaled by
                    // 0.09, so each mote flies from the foe toward his eye.
                    sl.sendParticles(mote(0xFF8A4CFF), from.x, from.y, from.z,
                            0, delta.x, delta.y, delta.z, 0.09);
                }
                // Drains fire on ticks 8, 16, 24, 32 and 40, each taking up to 18 mana per player
                // and healing half of it: a player with 10 mana loses 10 and he heals 5.
                if (stateTime % 8 == 0 && e instanceof ServerPlayer sp) {
                    ShadowData data = ShadowService.data(sp);
                    float take = Math.min(data.mana(), 18f);
                    if (take > 0) {
                        data.setMana(data.mana() - take);
                        // Pushes the changed mana to the player's client right away.
                        ShadowService.sync(sp);
                        heal(take * 0.5f);
                    }
                }
            }
        }
        if (stateTime == 44) {
            // Empowers for 200 ticks, during which dmg() adds 30%.
            empowered = 200;
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0),
                    0, 0, 0, 6f, 16, CRIMSON);
            this.playSound(SoundEvents.EVOKER_CAST_SPELL, 1.6f, 0.6f);
        }
        if (++stateTime >= 50) {
            // Awakened he waits 400 ticks between greeds, otherwise 320.
            greedCooldown = awakened() ? 400 : 320;
            finish();
        }
    }

    /** Phase two: he drinks, awakens, knocks foes back and speeds up. */
    private void pill(ServerLevel sl) {
        // The drink sound plays on tick 12, and blood spills on even ticks from 22 to 48.
        if (stateTime == 12) this.playSound(SoundEvents.GENERIC_DRINK, 1.5f, 0.6f);
        if (stateTime > 20 && stateTime < 50 && stateTime % 2 == 0)
            sl.sendParticles(BLOOD, getX(), getY(1.2), getZ(), 10, 0.6, 1.0, 0.6, 0.06);
        // Tick 26 is also when hurt() stops refusing damage, so his untouchable window and the
        // awakening coincide.
        if (stateTime == 26) {
            this.entityData.set(AWAKENED, true);
            this.playSound(ModSounds.BOSS_YELL.get(), 2.5f, 0.9f);
            this.playSound(SoundEvents.WARDEN_EMERGE, 1.5f, 1.2f);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0),
                    0, 0, 0, 10f, 20, CRIMSON);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 1.6f, 24, CRIMSON);
            // Throws foes within 7 blocks outward at 1.3 horizontal and 0.45 up.
            for (LivingEntity e : foesNear(position(), 7)) {
                Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                e.push(out.x * 1.3, 0.45, out.z * 1.3);
                e.hurtMarked = true;
            }
            shake(sl, 0.9f, 20, 24);
            // Heals 8% of max health and raises base movement speed from 0.32 to 0.36.
            heal(getMaxHealth() * 0.08f);
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.setBaseValue(0.36);
        }
        if (++stateTime >= 60) {
            finish();
            // Overrides finish()'s random cooldown so his first awakened move comes 6 ticks later.
            this.cooldown = 6;
        }
    }

    /** Overhead greatsword slam along a nine-block line ahead of him. */
    private void cleave(ServerLevel sl, LivingEntity target) {
        // Tracks the target for 10 ticks, then the aim is fixed for the slam on tick 12.
        if (target != null && stateTime < 10) faceNow(target.position());
        if (stateTime == 2) this.playSound(SoundEvents.RAVAGER_ATTACK, 1.6f, 0.7f);
        if (stateTime == 12) {
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.GREATSWORD_SLAM, position(), getYRot(), 0, 0, 4f, 12, CRIMSON);
            // Samples nine points one block apart along his facing; ground dust comes from the
            // block half a block below each point.
            for (int i = 1; i <= 9; i++) {
                Vec3 at = position().add(fwd.scale(i));
                sl.sendParticles(BLOOD, at.x, at.y + 0.2, at.z, 6, 0.3, 0.1, 0.3, 0.05);
                BlockState ground = sl.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
                if (!ground.isAir())
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            at.x, at.y + 0.1, at.z, 14, 0.35, 0.1, 0.35, 0.2);
                if (i == 9) sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
                for (LivingEntity e : foesNear(at, 1.6)) {
                    // Because struck is filled before hurt(), a foe near several points counts
                    // only at the first, so points 1 and 2 decide the 22 damage and later points
                    // the 15; a refused hit still counts as struck.
                    if (struck.add(e) && e.hurt(damageSources().mobAttack(this), dmg(i <= 2 ? 22f : 15f))) {
                        // Launches upward by replacing vertical speed with 0.7 while keeping
                        // horizontal speed.
                        e.setDeltaMovement(e.getDeltaMovement().x, 0.7, e.getDeltaMovement().z);
                        e.hurtMarked = true;
                    }
                }
            }
            this.playSound(ModSounds.IMPACT_SLAM.get(), 1.8f, 0.9f);
            shake(sl, 0.8f, 14, 20);
        }
        if (++stateTime >= 24) finish();
    }

    /** Straight-line rush; running into a wall leaves him stunned. */
    private void charge(ServerLevel sl, LivingEntity target) {
        // Ticks 0–11 are the windup: he faces the target and re-aims chargeDir each tick, falling
        // back to his facing when standing on the target; without a target, the old chargeDir is
        // kept.
        if (stateTime < 12) {
            if (target != null) {
                faceNow(target.position());
                chargeDir = target.position().subtract(position()).multiply(1, 0, 1);
                if (chargeDir.lengthSqr() < 0.001) chargeDir = Vec3.directionFromRotation(0, getYRot());
                chargeDir = chargeDir.normalize();
            }
            if (stateTime % 3 == 0)
                sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 4, 0.4, 0.05, 0.4, 0.02);
            if (stateTime == 0) this.playSound(ModSounds.BOSS_YELL.get(), 1.8f, 1f);
        } else {
            // From tick 12 he runs at 0.85 blocks per tick along the fixed direction until tick
            // 36.
            setDeltaMovement(chargeDir.x * 0.85, getDeltaMovement().y, chargeDir.z * 0.85);
            if (stateTime % 2 == 0)
                sl.sendParticles(BLOOD, getX(), getY(0.5), getZ(), 4, 0.3, 0.4, 0.3, 0.02);
            for (LivingEntity e : foesNear(position(), 1.8)) {
                // Each foe within 1.8 blocks is hit once per charge for 18, thrown 1.6 along the
                // charge and 0.5 up.
                if (struck.add(e) && e.hurt(damageSources().mobAttack(this), dmg(18f))) {
                    e.push(chargeDir.x * 1.6, 0.5, chargeDir.z * 1.6);
                    e.hurtMarked = true;
                    this.playSound(ModSounds.COMBAT_HEAVY.get(), 1.4f, 0.9f);
                }
            }
            // Wall hits count only after tick 14, so a collision in the first ticks of the run
            // does not stun him.
            if (horizontalCollision && stateTime > 14) {
                this.playSound(ModSounds.COMBAT_HEAVY.get(), 1.6f, 0.8f);
                shake(sl, 0.6f, 10, 16);
                sl.sendParticles(ParticleTypes.EXPLOSION, getX() + chargeDir.x, getY(1), getZ() + chargeDir.z, 1, 0, 0, 0, 0);
                begin(State.STUNNED);
                // Returning skips the stateTime increment, so STUNNED starts counting from 0.
                return;
            }
        }
        if (++stateTime >= 36) finish();
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private List<LivingEntity> cone(double range, double halfAngle) {
        // Candidates come from foesNear with 0.6 blocks of slack; anyone within about 1.1 blocks
        // horizontally (squared distance under 1.2) passes at any angle, others must lie within
        // halfAngle of his facing: 70 degrees gives cos ≈ 0.34, 30 gives ≈ 0.87.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double cos = Math.cos(Math.toRadians(halfAngle));
        return foesNear(position(), range + 0.6).stream().filter(e -> {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            return d.lengthSqr() < 1.2 || d.normalize().dot(fwd) >= cos;
        }).toList();
    }

    /**
     * Uses the same yaw convention as directionFromRotation: a point due +Z gives 0 degrees and
     * due -X gives 90.
     */
    private float yawTo(Vec3 to) {
        Vec3 d = to.subtract(position());
        return (float) (Math.atan2(-d.x, d.z) * 180.0 / Math.PI);
    }

    // =====================================================================
    // Damage model
    // =====================================================================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Untouchable while drinking, until the potion takes hold.
        if (state == State.PILL && stateTime < 26 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // Frontal hits during the parry window are deflected and countered.
        if (state == State.PARRY && source.getEntity() instanceof LivingEntity attacker
                && level() instanceof ServerLevel sl
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // A hit counts as frontal when the attacker is practically on top of him or within
            // about 78 degrees of his facing (dot above 0.2); getEntity is the shooter for
            // projectiles, so the counter goes to them.
            Vec3 to = attacker.position().subtract(position()).multiply(1, 0, 1);
            if (to.lengthSqr() < 0.001
                    || to.normalize().dot(Vec3.directionFromRotation(0, getYRot())) > 0.2) {
                Vec3 c = position().add(to.normalize().scale(0.8)).add(0, 1.4, 0);
                sl.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 20, 0.2, 0.2, 0.2, 0.4);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.2, 0.2, 0.2, 0.2);
                this.playSound(ModSounds.COMBAT_PARRY.get(), 1.6f, 1.1f);
                // Returning false cancels the damage entirely; the next AI tick runs counter()
                // with this attacker.
                counterTarget = attacker;
                begin(State.COUNTER);
                return false;
            }
        }
        // A 10-damage hit lands as 14 while stunned.
        if (state == State.STUNNED) amount *= 1.4f;
        return super.hurt(source, amount);
    }

    // =====================================================================
    // Death, rewards, save, animation
    // =====================================================================

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death timer: particles every 3 ticks, crimson blood if awakened
        // else navy motes, and removal by the server after 50 ticks.
        if (level() instanceof ServerLevel sl && deathTime % 3 == 0)
            sl.sendParticles(awakened() ? BLOOD : mote(NAVY),
                    getX(), getY(0.6), getZ(), 8, 0.5, 0.8, 0.5, 0.03);
        if (++deathTime >= 50 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource cause) {
        // The death line is spoken before the base death handling runs.
        if (level() instanceof ServerLevel sl)
            say(sl, "entity.eminence.lutheran.line.death");
        super.die(cause);
    }

    /**
     * Refuses vanilla melee; all his damage comes from the move methods calling hurt() directly.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only Awakened is stored; AWAKE is rebuilt from dormant on load.
        tag.putBoolean("Awakened", awakened());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // super runs first so dormant is already restored when AWAKE is derived from it.
        this.entityData.set(AWAKENED, tag.getBoolean("Awakened"));
        this.entityData.set(AWAKE, !this.dormant);
    }

    @Override
    public int shadowXp() {
        return 20000;
    }

    // =====================================================================
    // Sound + animation
    // =====================================================================

    @Override
    protected SoundEvent getAmbientSound() {
        // No idle sound.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Awakened he uses the boss hurt sound, otherwise the vindicator's.
        return awakened() ? ModSounds.BOSS_HURT.get() : SoundEvents.VINDICATOR_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VINDICATOR_DEATH;
    }

    public float getVoicePitch() {
        // His voice drops from 0.8 to 0.6 pitch once awakened.
        return awakened() ? 0.6f : 0.8f;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The lambdas' state parameter is the animation state, not the State field; movement
        // blends over 5 ticks between death (held), walk, and an idle loop that switches to the
        // beast loop when awakened.
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            if (isDeadOrDying())
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.lutheran.death"));
            if (state.isMoving())
                return state.setAndContinue(RawAnimation.begin().thenLoop("animation.lutheran.walk"));
            return state.setAndContinue(RawAnimation.begin().thenLoop(
                    awakened() ? "animation.lutheran.beast" : "animation.lutheran.idle"));
        }));
        // The default predicate stops, so this controller plays only triggered clips; parry and
        // charge loop until begin() stops or replaces them, and the others play once.
        controllers.add(new AnimationController<>(this, "action", 2, state -> PlayState.STOP)
                .triggerableAnim("combo", RawAnimation.begin().thenPlay("animation.lutheran.combo"))
                .triggerableAnim("parry", RawAnimation.begin().thenLoop("animation.lutheran.parry"))
                .triggerableAnim("counter", RawAnimation.begin().thenPlay("animation.lutheran.counter"))
                .triggerableAnim("greed", RawAnimation.begin().thenPlay("animation.lutheran.greed"))
                .triggerableAnim("pill", RawAnimation.begin().thenPlay("animation.lutheran.pill"))
                .triggerableAnim("cleave", RawAnimation.begin().thenPlay("animation.lutheran.cleave"))
                .triggerableAnim("charge", RawAnimation.begin().thenLoop("animation.lutheran.charge"))
                .triggerableAnim("intro", RawAnimation.begin().thenPlay("animation.lutheran.intro")));
    }
}
