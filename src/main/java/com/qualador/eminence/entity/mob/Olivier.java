/*
 * A server-side state machine drives this sword-duelist boss. Each AI step, customServerAiStep
 * dispatches on the current State. begin resets the tick counter t and triggers the matching
 * GeckoLib animation. Every attack handler counts t up to a fixed length and then calls finish,
 * which returns to STALK with a random cooldown; stalk picks the next attack from distance and a
 * roll. Falling below half health forces ASCEND, which sets the synced WINGS flag that client
 * particles and animations read. hurt both blocks damage during the channel and feeds the sidestep
 * trigger, and die hands out loot in proportion to each player's damage share.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.DamageShares;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Boss: sword duelist with a five-hit cone combo, dash lunges, marked sky-lance
 * strikes and homing blade volleys. Below half health he opens wings and raises
 * the nearby Echo Knights (or summons fresh ones).
 */
public class Olivier extends GeoBoss {

    /**
     * ARGB tints passed both to ShadowFxEntity spawns and, through mote, to the coloured
     * charge-mote particles.
     */
    public static final int GOLD = 0xFFFFE6A0;
    public static final int SKY = 0xFFBFE8FF;
    private static final ParticleOptions LIGHT = mote(GOLD);
    private static final ParticleOptions LIGHT_BIG = mote(SKY);
    /**
     * Synced so clients can switch to wing particles and wing animations; it is set true at ASCEND
     * tick 34 and rebuilt from phase2 on load.
     */
    private static final EntityDataAccessor<Boolean> WINGS = SynchedEntityData.defineId(Olivier.class, EntityDataSerializers.BOOLEAN);
    /**
     * Clients emit ambient light motes only while this is true; setDormant writes its inverse.
     */
    private static final EntityDataAccessor<Boolean> AWAKE = SynchedEntityData.defineId(Olivier.class, EntityDataSerializers.BOOLEAN);

    /**
     * STALK chases and chooses the next move; every other state is a fixed timeline keyed on t.
     */
    private enum State { STALK, INTRO, COMBO, LUNGE, JUDGEMENT, VOLLEY, ASCEND }

    private State state = State.STALK;
    /**
     * Ticks spent in the current state, zeroed by begin; handlers test t and increment it at their
     * end, so the first call after begin sees 0.
     */
    private int t;
    /**
     * Ticks left in STALK before an attack is chosen; it is decremented only on STALK steps that
     * did not sidestep.
     */
    private int cooldown = 30;
    /**
     * Counts down on every non-dormant AI step in any state; a sidestep needs it at zero or below.
     */
    private int stepCooldown = 60;
    /**
     * Damage taken since the last sidestep; passing 70 makes stalk sidestep.
     */
    private float damageSinceStep;
    /**
     * Latched once health first drops under half, and saved with the entity.
     */
    private boolean phase2;
    /**
     * Strike points chosen at judgement tick 10 and reused for the telegraph rings and the tick-30
     * strike.
     */
    private final List<Vec3> marks = new ArrayList<>();
    /**
     * Horizontal unit vector re-aimed during the lunge windup and reused at the dash for both path
     * and knockback.
     */
    private Vec3 lungeDir = Vec3.ZERO;

    private static ParticleOptions mote(int argb) {
        return ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), argb);
    }

    public Olivier(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
        this.xpReward = 300;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP).add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33).add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.1).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override protected float effectiveHp() { return 2600; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // AWAKE starts true, so a boss that is never made dormant shows its ambient light right
        // away.
        builder.define(WINGS, false).define(AWAKE, true);
    }

    @Override
    public void setDormant(boolean d) {
        super.setDormant(d);
        this.entityData.set(AWAKE, !d);
    }

    public boolean wings() { return this.entityData.get(WINGS); }

    /**
     * Only swimming, looking and targeting come from goals; all movement and attacks come from
     * customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void awaken(ServerLevel sl, Player who) {
        // INTRO runs for 80 ticks in customServerAiStep; its animation is triggered here because
        // begin triggers none for INTRO.
        this.entityData.set(AWAKE, true);
        Cinematics.intro(sl, this, "entity.eminence.olivier", "entity.eminence.olivier.subtitle");
        if (who != null) faceNow(who.position());
        triggerAnim("action", "intro");
        begin(State.INTRO);
        playSound(SoundEvents.BEACON_ACTIVATE, 2.5f, 0.6f);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 0.5f);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 1.4f, 40, SKY);
    }

    @Override
    public void tick() {
        super.tick();
        Level l = level();
        // Client-side only: a gold mote every third tick, plus wing sparks every second tick once
        // wings are open.
        if (l.isClientSide && this.entityData.get(AWAKE)) {
            if (tickCount % 3 == 0)
                l.addParticle(LIGHT, getX() + (random.nextDouble() - 0.5) * 0.8,
                        getY() + random.nextDouble() * 2.0, getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0.02, 0);
            if (wings() && tickCount % 2 == 0) {
                // directionFromRotation(0, yaw) is the body's forward direction, so scaling by
                // -0.6 puts the origin behind the back.
                Vec3 back = Vec3.directionFromRotation(0, this.yBodyRot).scale(-0.6);
                double side = (random.nextDouble() - 0.5) * 3.2;
                // A horizontal perpendicular to back; side spreads sparks up to 1.6 blocks either
                // way to sketch a wingspan.
                Vec3 right = new Vec3(-back.z, 0, back.x).normalize();
                l.addParticle(ParticleTypes.END_ROD, getX() + back.x + right.x * side, getY() + 1.6 + random.nextDouble() * 0.8,
                        getZ() + back.z + right.z * side, 0, -0.03, 0);
            }
        }
    }

    /**
     * STALK and INTRO trigger no animation here; INTRO's is fired in awaken.
     */
    private void begin(State s) {
        state = s;
        t = 0;
        switch (s) {
            case COMBO -> triggerAnim("action", "combo");
            case LUNGE -> triggerAnim("action", "lunge");
            case JUDGEMENT -> triggerAnim("action", "raise");
            case VOLLEY -> triggerAnim("action", "volley");
            case ASCEND -> triggerAnim("action", "ascend");
            default -> { }
        }
    }

    private void finish() {
        begin(State.STALK);
        // Phase 2 waits 10 to 21 ticks between moves, phase 1 waits 22 to 37 (nextInt bounds are
        // exclusive).
        cooldown = phase2 ? 10 + random.nextInt(12) : 22 + random.nextInt(16);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // A dormant boss skips all state logic, including the countdowns below.
        if (dormant) return;
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // A dead target is treated like no target, so handlers only see null or a living entity.
        if (target != null && !target.isAlive()) target = null;
        if (stepCooldown > 0) stepCooldown--;

        // The switch is held back during INTRO so the intro plays out; otherwise it cuts into any
        // running attack, because begin zeroes t. Setting phase2 makes it fire once.
        if (!phase2 && getHealth() < getMaxHealth() * 0.5f && state != State.INTRO) {
            phase2 = true;
            getNavigation().stop();
            say(sl, "entity.eminence.olivier.line.phase2");
            Cinematics.phase(sl, this, "entity.eminence.olivier.phase");
            begin(State.ASCEND);
        }
        // Only STALK pathfinds; every attack state stops navigation each tick and moves the boss
        // itself.
        if (state != State.STALK) getNavigation().stop();

        switch (state) {
            case STALK -> stalk(sl, target);
            case INTRO -> {
                if (target != null) faceNow(target.position());
                // Intro timeline: burst at tick 50, spoken line at 66, then back to STALK at 80.
                if (t == 50) {
                    playSound(SoundEvents.TRIDENT_THUNDER.value(), 1.6f, 1.4f);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0), 0, 0, 0, 7.0f, 24, GOLD);
                    sl.sendParticles(LIGHT_BIG, getX(), getY(1), getZ(), 40, 0.8, 1.2, 0.8, 0.05);
                }
                if (t == 66) say(sl, "entity.eminence.olivier.line.wake");
                if (++t >= 80) finish();
            }
            case COMBO -> combo(sl, target);
            case LUNGE -> lunge(sl, target);
            case JUDGEMENT -> judgement(sl, target);
            case VOLLEY -> volley(sl, target);
            case ASCEND -> ascend(sl);
        }
        // hover dampening for wings
        if (wings() && !onGround() && getDeltaMovement().y < -0.08)
            setDeltaMovement(getDeltaMovement().multiply(1, 0.6, 1));
    }

    private void stalk(ServerLevel sl, LivingEntity target) {
        if (target == null) return;
        double d = distanceTo(target);
        // Closes to within 3 blocks, faster in phase 2, then stands still.
        if (d > 3.0) getNavigation().moveTo(target, phase2 ? 1.35 : 1.1);
        else getNavigation().stop();
        // A sidestep takes priority when he has taken over 70 damage or the target is closer than
        // 1.6 blocks, but only once stepCooldown has run out.
        if ((damageSinceStep > 70 || d < 1.6) && stepCooldown <= 0) sidestep(sl, target);
        else if (--cooldown <= 0) {
            // Within 4.5 blocks: 70% combo, 30% lunge. Up to 13: in phase 2 rolls 0–34 volley;
            // otherwise rolls under 65 lunge and the rest judgement. Beyond 13: judgement, or
            // volley on rolls under 50 in phase 2. Example: phase 1, 8 blocks, roll 40 → LUNGE.
            int roll = random.nextInt(100);
            if (d < 4.5) begin(roll < 70 ? State.COMBO : State.LUNGE);
            else if (d < 13) begin(phase2 && roll < 35 ? State.VOLLEY
                    : roll < 65 ? State.LUNGE : State.JUDGEMENT);
            else begin(phase2 && roll < 50 ? State.VOLLEY : State.JUDGEMENT);
        }
    }

    private void sidestep(ServerLevel sl, LivingEntity target) {
        // Flattened vector from target to boss; if they overlap it falls back to +X so normalize
        // has a direction.
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-3) away = new Vec3(1, 0, 0);
        away = away.normalize();
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(random.nextBoolean() ? 1 : -1);
        // The aim point is 4 blocks to a random side plus 2.5 away, about 4.7 blocks in total,
        // before freeAlong shortens it at walls.
        Vec3 to = position().add(side.scale(4)).add(away.scale(2.5));
        Vec3 free = freeAlong(position(), to);
        sl.sendParticles(LIGHT_BIG, getX(), getY(1), getZ(), 24, 0.3, 0.9, 0.3, 0.02);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, position().add(0, 1, 0), yawTo(free), 0, 0,
                (float) free.distanceTo(position()), 6, SKY);
        teleportTo(free.x, free.y, free.z);
        faceNow(target.position());
        playSound(ModSounds.SLASH.get(), 1.3f, 1.2f);
        damageSinceStep = 0;
        stepCooldown = phase2 ? 50 : 90;
        // Leaves at most 6 ticks before the next attack, so the dodge leads straight into an
        // attack.
        cooldown = Math.min(cooldown, 6);
    }

    // ------- attacks ---------------------------------------------------------

    private static final int[] COMBO_HITS = {10, 13, 16, 19, 25};
    /**
     * COMBO_HITS gives the tick of each sweep and COMBO_ROLL the tilt of that sweep's arc effect;
     * they share an index.
     */
    private static final float[] COMBO_ROLL = {-40, 35, -35, 40, 90};

    /** Five sweeps into a forward cone while stepping in; the last one hits
     *  hardest, knocks back and ends with a ground ring. */
    private void combo(ServerLevel sl, LivingEntity target) {
        // Tracking stops after tick 21, so the heavy sweep at 25 lands where he last faced.
        if (target != null && t < 22) faceNow(target.position());
        if (t == 1) {
            // Light gathers at the blade tip.
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6f, 1.8f);
            Vec3 tip = position().add(Vec3.directionFromRotation(0, getYRot() + 70).scale(1.2)).add(0, 1.6, 0);
            sl.sendParticles(LIGHT_BIG, tip.x, tip.y, tip.z, 14, 0.15, 0.4, 0.15, 0.02);
            sl.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 4, 0.1, 0.3, 0.1, 0.01);
        }
        // Steps in from tick 8 to 19 while the target is beyond 2.2 blocks; only horizontal
        // velocity is replaced, so gravity still applies.
        if (t >= 8 && t < 20 && target != null && distanceTo(target) > 2.2) {
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot()).scale(phase2 ? 0.42 : 0.32);
            setDeltaMovement(fwd.x, getDeltaMovement().y, fwd.z);
        }
        for (int i = 0; i < COMBO_HITS.length; i++) {
            if (t != COMBO_HITS[i]) continue;
            boolean last = i == COMBO_HITS.length - 1;
            // Centre of the arc effect: 1.6 blocks ahead at chest height.
            Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.6)).add(0, 1.1, 0);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(), 0, COMBO_ROLL[i], last ? 3.2f : 2.6f, 7,
                    i % 2 == 0 ? GOLD : SKY);
            playSound(ModSounds.SLASH.get(), 1.4f, last ? 0.85f : 1.05f + i * 0.06f);
            // Targets are foes within 3.6 blocks and 70 degrees either side of facing, plus anyone
            // touching him.
            for (LivingEntity e : cone(3.6, 70)) {
                // Sweeps are 3 ticks apart, shorter than the usual post-hit invulnerability, so it
                // is cleared for the four light sweeps; the final sweep leaves it in place.
                if (!last) e.invulnerableTime = 0;
                // Light sweeps deal 5 (6 in phase 2) and the final one 12 (15); knockback applies
                // only when hurt accepts the hit.
                if (e.hurt(damageSources().mobAttack(this), last ? (phase2 ? 15 : 12) : (phase2 ? 6 : 5))) {
                    Vec3 push = e.position().subtract(position()).multiply(1, 0, 1).normalize().scale(last ? 1.1 : 0.2);
                    e.push(push.x, last ? 0.35 : 0.02, push.z);
                    // Marks the victim so the changed velocity is sent to its client.
                    e.hurtMarked = true;
                }
            }
            if (last) {
                // The final strike ends with a ring on the ground.
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, -1.05, 0), 0, 0, 0, 4.0f, 12, GOLD);
                sl.sendParticles(LIGHT_BIG, c.x, c.y - 1, c.z, 30, 0.8, 0.1, 0.8, 0.08);
                shake(sl, 0.4f, 8, 14);
            }
        }
        // The combo lasts 32 ticks.
        if (++t >= 32) finish();
    }

    /** Wind up facing the target, then dash along a line, hitting each foe on
     *  the path once. */
    private void lunge(ServerLevel sl, LivingEntity target) {
        // During ticks 0–8 he re-aims at the target every tick; if they overlap, the current
        // facing is used instead.
        if (t < 9 && target != null) {
            faceNow(target.position());
            lungeDir = target.position().subtract(position()).multiply(1, 0, 1);
            if (lungeDir.lengthSqr() < 1.0E-3) lungeDir = Vec3.directionFromRotation(0, getYRot());
            lungeDir = lungeDir.normalize();
            if (t % 2 == 0) sl.sendParticles(LIGHT, getX(), getY(1.1), getZ(), 6, 0.3, 0.5, 0.3, 0.02);
        }
        if (t == 2) playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.6f, 1.2f);
        if (t == 11) {
            Vec3 from = position();
            // The dash overshoots the target by 3 blocks, capped at 11 (14 in phase 2); with no
            // target it is 9. Example: a target 6 away in phase 1 gives min(11, 9) = 9.
            double reach = target != null ? Math.min(phase2 ? 14f : 11f, distanceTo(target) + 3f) : 9.0;
            Vec3 to = freeAlong(from, from.add(lungeDir.scale(reach)));
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, from.add(0, 1.1, 0), yawTo(to), 0, 0,
                    (float) from.distanceTo(to), 10, GOLD);
            Set<LivingEntity> hit = new HashSet<>();
            // Samples the path twice per block; a 9-block dash gives 18 steps and 19 points. The
            // hit set makes each foe count once even when it is inside several 1.6-block spheres.
            int steps = Math.max(1, (int) (from.distanceTo(to) * 2));
            for (int i = 0; i <= steps; i++) {
                Vec3 at = from.lerp(to, (double) i / steps);
                for (LivingEntity e : foesNear(at, 1.6))
                    if (hit.add(e) && e.hurt(damageSources().mobAttack(this), phase2 ? 22f : 17f)) {
                        e.push(lungeDir.x * 0.6, 0.25, lungeDir.z * 0.6);
                        e.hurtMarked = true;
                        sl.sendParticles(ParticleTypes.CRIT, e.getX(), e.getY(0.6), e.getZ(), 14, 0.3, 0.4, 0.3, 0.4);
                    }
                if (i % 2 == 0) sl.sendParticles(LIGHT, at.x, at.y + 1.1, at.z, 2, 0.1, 0.2, 0.1, 0.01);
            }
            // The boss moves only after the damage pass, landing at the clipped end point.
            teleportTo(to.x, to.y, to.z);
            playSound(ModSounds.COMBAT_HIT.get(), 1.6f, 0.95f);
            playSound(SoundEvents.TRIDENT_THROW.value(), 1.6f, 1.3f);
        }
        if (++t >= 26) finish();
    }

    /** Raise the sword and mark spots (every nearby foe plus random points around
     *  the target); each mark shows a telegraph ring, then a lance of light strikes it. */
    private void judgement(ServerLevel sl, LivingEntity target) {
        if (target != null) faceNow(target.position());
        if (t == 10) {
            // Marks go under every foe within 24 blocks, plus 5 (8 in phase 2) random points 2.5
            // to 7.5 blocks around the target, or around the boss with no target.
            marks.clear();
            for (LivingEntity e : foesNear(position(), 24)) marks.add(e.position());
            int extra = phase2 ? 8 : 5;
            Vec3 c = target != null ? target.position() : position();
            for (int i = 0; i < extra; i++) {
                double a = random.nextDouble() * Math.PI * 2, d = 2.5 + random.nextDouble() * 5;
                double x = c.x + Math.cos(a) * d, z = c.z + Math.sin(a) * d;
                int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
                // Ground height from the heightmap is used only if it is within 5 blocks of the
                // centre's height; otherwise the centre's height is kept, so marks on cliffs or
                // under roofs stay level.
                marks.add(new Vec3(x, Math.abs(y - c.y) < 5 ? y : c.y, z));
            }
            playSound(SoundEvents.BEACON_POWER_SELECT, 2.5f, 1.2f);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position().add(0, 2.4, 0), 0, 0, 0, 0.35f, 26, SKY);
        }
        // On even ticks 12 to 28, each mark shows a ring of 12 motes at radius 1.5, turned 0.15
        // radians per tick so it appears to spin.
        if (t > 10 && t < 30 && t % 2 == 0)
            for (Vec3 m : marks) {
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * 2 * i / 12 - t * 0.15;
                    sl.sendParticles(LIGHT, m.x + Math.cos(a) * 1.5, m.y + 0.12, m.z + Math.sin(a) * 1.5, 1, 0, 0, 0, 0);
                }
            }
        if (t == 30) {
            for (Vec3 m : marks) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, m, 0, 0, 0, 0.9f, 16, GOLD);
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, m.add(0, 0.1, 0), 0, 0, 0, 2.2f, 10, SKY);
                sl.sendParticles(ParticleTypes.END_ROD, m.x, m.y + 1.5, m.z, 16, 0.2, 1.4, 0.2, 0.05);
                // Foes within 1.7 blocks of a strike take magic damage of 13 (17 in phase 2), are
                // launched upward and keep 30% of their horizontal speed.
                for (LivingEntity e : foesNear(m, 1.7))
                    if (e.hurt(damageSources().indirectMagic(this, this), phase2 ? 17f : 13f)) {
                        e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 0.5, e.getDeltaMovement().z * 0.3);
                        e.hurtMarked = true;
                    }
            }
            playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 2f, 1.5f);
            playSound(SoundEvents.BEACON_DEACTIVATE, 2f, 1.6f);
            shake(sl, 0.5f, 10, 24);
        }
        // Judgement lasts 40 ticks.
        if (++t >= 40) finish();
    }

    /** Sword volley: two fans of five homing blades aimed at the target. */
    private void volley(ServerLevel sl, LivingEntity target) {
        if (target != null) faceNow(target.position());
        // Fans of five spaced 22 degrees apart (-44 to +44) fire at ticks 7 and 12; the second is
        // shifted 11 degrees so its blades fall between the first fan's.
        if ((t == 7 || t == 12) && target != null) {
            int n = 5;
            for (int i = 0; i < n; i++) {
                float spread = (i - (n - 1) / 2f) * 22f + (t == 12 ? 11 : 0);
                // A pitch between -12 and -6 tilts each blade slightly upward.
                Vec3 dir = Vec3.directionFromRotation(-12 + random.nextFloat() * 6, getYRot() + spread);
                ShadowBladeEntity b = ShadowBladeEntity.launchHostile(this, getEyePosition().add(dir), dir.scale(0.6),
                        8, 36, 1.2f, SKY);
                // Homing and pierce are set on the blade after launchHostile returns it.
                b.homing = target;
                b.homingRate = 0.06f;
                b.pierce = false;
            }
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 2f, 0.7f);
            playSound(ModSounds.SLASH.get(), 1.4f, 1.15f);
        }
        // The volley lasts 18 ticks.
        if (++t >= 18) finish();
    }

    /** Phase change: a short channel, then wings, a shockwave, a small heal and
     *  the Echo Knights join the fight. */
    private void ascend(ServerLevel sl) {
        // Each tick clears horizontal motion and any downward speed, holding him in place while he
        // channels.
        setDeltaMovement(0, Math.max(0, getDeltaMovement().y), 0);
        // Light converges inward while he channels.
        if (t < 30 && t % 2 == 0)
            for (int i = 0; i < 6; i++) {
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian()).normalize().scale(6.0);
                Vec3 at = position().add(0, 1.2, 0).add(d);
                // With a count of 0, sendParticles treats the offsets as a direction; each mote
                // starts 6 blocks out and moves back toward his chest.
                sl.sendParticles(LIGHT, at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, 0.12);
            }
        if (t == 0) playSound(SoundEvents.BEACON_ACTIVATE, 3f, 1.4f);
        // Tick 34 is also where hurt stops rejecting damage.
        if (t == 34) {
            entityData.set(WINGS, true);
            // Wings open: nearby foes are pushed away.
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 12.0f, 20, GOLD);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 2.0f, 24, SKY);
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.4), getZ(), 80, 1.5, 1.0, 1.5, 0.15);
            // Foes within 8 blocks are thrown outward horizontally with a lift of 0.5; they take
            // no damage.
            for (LivingEntity e : foesNear(position(), 8)) {
                Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                e.push(out.x * 1.4, 0.5, out.z * 1.4);
                e.hurtMarked = true;
            }
            playSound(SoundEvents.TOTEM_USE, 1.6f, 0.8f);
            playSound(SoundEvents.ENDER_DRAGON_FLAP, 2f, 1.2f);
            shake(sl, 0.7f, 16, 24);
            heal(getMaxHealth() * 0.06f);
            // Bring down the encounter's Echo Knights — either the statues still in
            // the gallery, or fresh summons if they were already cleared.
            List<EchoKnight> statues = level().getEntitiesOfClass(EchoKnight.class, getBoundingBox().inflate(28), EchoKnight::statue);
            for (EchoKnight k : statues) {
                k.rise(getTarget());
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, k.position(), 0, 0, 0, 0.6f, 20, SKY);
            }
            if (statues.isEmpty() && level().getEntitiesOfClass(EchoKnight.class, getBoundingBox().inflate(24)).size() < 4)
                for (int i = 0; i < 2; i++) {
                    EchoKnight k = ModEntities.ECHO_KNIGHT.get().create(sl);
                    // If entity creation fails, that side is skipped.
                    if (k == null) continue;
                    Vec3 side = Vec3.directionFromRotation(0, getYRot() + (i == 0 ? 90 : -90)).scale(2.5);
                    k.moveTo(getX() + side.x, getY(), getZ() + side.z, getYRot(), 0);
                    k.setTarget(getTarget());
                    sl.addFreshEntity(k);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, k.position(), 0, 0, 0, 0.6f, 20, SKY);
                }
        }
        // ASCEND lasts 60 ticks, and the cooldown is then overridden to 6 so an attack follows
        // quickly.
        if (++t >= 60) {
            finish();
            cooldown = 6;
        }
    }

    // ------- helpers ---------------------------------------------------------

    /** Foes inside a forward cone, plus any standing right against him. */
    private List<LivingEntity> cone(double range, double halfAngle) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // A foe is in the cone when its flattened direction's dot product with forward reaches
        // cos(halfAngle); at 70 degrees that is about 0.34.
        double cos = Math.cos(Math.toRadians(halfAngle));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : foesNear(position(), range + 0.6)) {
            Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
            // Anyone within about 1.1 blocks horizontally counts whatever the angle; the scan
            // radius is range + 0.6.
            if (d.lengthSqr() < 1.2 || d.normalize().dot(fwd) >= cos) out.add(e);
        }
        return out;
    }

    /** Last point along the line with room to stand (for lunge / sidestep). */
    private Vec3 freeAlong(Vec3 from, Vec3 to) {
        Vec3 last = from;
        // Samples every half block after the start; it stops at the first sample whose feet or
        // head block has collision and returns the last clear sample, or from itself if the first
        // is blocked.
        int steps = Math.max(1, (int) (from.distanceTo(to) * 2));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.lerp(to, (double) i / steps);
            BlockPos feet = BlockPos.containing(at.x, at.y + 0.1, at.z);
            if (!level().getBlockState(feet).getCollisionShape(level(), feet).isEmpty()
                    || !level().getBlockState(feet.above()).getCollisionShape(level(), feet.above()).isEmpty()) break;
            last = at;
        }
        return last;
    }

    private float yawTo(Vec3 to) {
        Vec3 d = to.subtract(position());
        // Matches Minecraft's yaw, where 0 faces +Z. A point straight along +X gives atan2(-1, 0)
        // = -90 degrees.
        return (float) (Math.atan2(-d.x, d.z) * 180 / Math.PI);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // He is immune during the channel before the wings open, except to damage tagged as
        // bypassing invulnerability.
        if (state == State.ASCEND && t < 34 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // The incoming amount is counted whether or not super.hurt then accepts it.
        if (!dormant) damageSinceStep += amount;
        return super.hurt(source, amount);
    }

    @Override
    protected void tickDeath() {
        // Sheds a light mote burst every third death tick; at tick 52 the server spawns the final
        // effects, sends entity event 60 and removes him.
        if (level() instanceof ServerLevel sl && deathTime % 3 == 0)
            sl.sendParticles(LIGHT, getX(), getY(0.6), getZ(), 10, 0.5, 0.9, 0.5, 0.04);
        if (++deathTime >= 52 && !level().isClientSide() && !isRemoved()) {
            if (level() instanceof ServerLevel sl) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 1.2f, 30, SKY);
                sl.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.5), getZ(), 60, 0.4, 1.2, 0.4, 0.12);
            }
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource cause) {
        // The death line and loot are handled before super.die.
        if (level() instanceof ServerLevel sl) {
            say(sl, "entity.eminence.olivier.line.death");
            dropGrimoire(sl, cause);
        }
        super.die(cause);
    }

    /**
     * Roll the forbidden grimoire for this kill. Each player's chance scales
     * with their share of the damage, and a personal pity counter guarantees it
     * on the twelfth kill in a row without one. A Hero Memory is rolled
     * separately.
     */
    private void dropGrimoire(ServerLevel sl, DamageSource cause) {
        // Damage shares are copied into a mutable list; with none recorded, a player killer gets
        // the full share of 1.0.
        List<Map.Entry<ServerPlayer, Float>> shares = new ArrayList<>(DamageShares.peek(this, sl.getServer()));
        if (shares.isEmpty() && cause.getEntity() instanceof ServerPlayer sp)
            shares.add(Map.entry(sp, 1.0f));
        for (Map.Entry<ServerPlayer, Float> e : shares) {
            ServerPlayer p = e.getKey();
            // Share relative to an even split of the damage.
            float factor = e.getValue() * shares.size();
            ShadowData d = ShadowService.data(p);
            // Pity rises on every kill; reaching Rebirth.PITY forces the drop, and any drop resets
            // it to 0.
            int pity = d.grimoirePity() + 1;
            boolean drop = pity >= Rebirth.PITY || random.nextFloat() < Rebirth.GRIMOIRE_CHANCE * factor;
            d.setGrimoirePity(drop ? 0 : pity);
            // Hero Memory chance, capped at the even-split rate.
            if (random.nextFloat() < 0.35f * Math.min(1.0f, factor))
                give(sl, p, new ItemStack(ModItems.HERO_MEMORY.get()));
            // Players without a drop see their pity count against the threshold.
            if (!drop) {
                p.displayClientMessage(Component.translatable(
                        "item.eminence.forbidden_grimoire.pity", pity, Rebirth.PITY).withStyle(ChatFormatting.DARK_PURPLE), false);
                continue;
            }
            // A drop spawns the item, announces it to the whole server and plays a fanfare at the
            // boss.
            give(sl, p, new ItemStack(ModItems.FORBIDDEN_GRIMOIRE.get()));
            sl.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("item.eminence.forbidden_grimoire.dropped", p.getDisplayName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.2f, 0.7f);
        }
    }

    private void give(ServerLevel sl, ServerPlayer p, ItemStack st) {
        // The item spawns at mid-height, pops upward, glows, never despawns, and is set to its
        // recipient's UUID, which in vanilla limits pickup to that player.
        ItemEntity it = new ItemEntity(sl, getX(), getY(1), getZ(), st);
        it.setDeltaMovement(0, 0.25, 0);
        it.setGlowingTag(true);
        it.setUnlimitedLifetime();
        it.setTarget(p.getUUID());
        sl.addFreshEntity(it);
    }

    /**
     * Vanilla melee is turned off; all damage comes from the state handlers.
     */
    @Override
    public boolean doHurtTarget(Entity target) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only phase2 is saved; state, t and marks start fresh on load, so a reloaded boss begins
        // in STALK.
        tag.putBoolean("Phase2", phase2);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        phase2 = tag.getBoolean("Phase2");
        // WINGS is rebuilt from phase2, and AWAKE from dormant as it stands after super's load.
        entityData.set(WINGS, phase2);
        entityData.set(AWAKE, !dormant);
    }

    @Override public int shadowXp() { return 22000; }

    /**
     * Returning null makes him silent when idle.
     */
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.BEACON_DEACTIVATE; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Base layer: holds the death animation once dying; otherwise it loops walk or idle, in
        // wing variants once WINGS is set.
        controllers.add(new AnimationController<>(this, "move", 5, s -> {
            if (isDeadOrDying()) return s.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation.olivier.death"));
            boolean w = wings();
            return s.setAndContinue(RawAnimation.begin()
                    .thenLoop(s.isMoving() ? (w ? "animation.olivier.walk_wings" : "animation.olivier.walk")
                            : (w ? "animation.olivier.idle_wings" : "animation.olivier.idle")));
        }));
        // Returning STOP means this controller plays only animations triggered by name; its keys
        // match those used in begin and awaken.
        controllers.add(new AnimationController<>(this, "action", 2, s -> PlayState.STOP)
                .triggerableAnim("combo", RawAnimation.begin().thenPlay("animation.olivier.combo"))
                .triggerableAnim("lunge", RawAnimation.begin().thenPlay("animation.olivier.lunge"))
                .triggerableAnim("raise", RawAnimation.begin().thenPlay("animation.olivier.raise"))
                .triggerableAnim("volley", RawAnimation.begin().thenPlay("animation.olivier.volley"))
                .triggerableAnim("ascend", RawAnimation.begin().thenPlay("animation.olivier.ascend"))
                .triggerableAnim("intro", RawAnimation.begin().thenPlay("animation.olivier.intro")));
    }
}
