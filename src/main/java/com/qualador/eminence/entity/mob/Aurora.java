/*
 * A flying boss mob that stays dormant until awakened, then runs a tick-driven state machine on
 * the server: an intro, hovering around its target, and timed attacks (ground spears, homing
 * blades, a charged nova, wolf summons). Each action counts ticks in t from zero after begin and
 * returns to HOVER through finish, which sets a random cooldown before the next roll. Below half
 * health it switches once to phase two, which raises counts, damage and frequency and unlocks nova
 * and summon; that flag is saved to NBT. A synced AWAKE flag drives the client's idle/sleep
 * animation and ambient blood particles, while one-shot triggered animations mark each attack.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class Aurora extends GeoBoss {
    /**
     * Colour passed to the effect entities and blades; the nova's charge rings use the same low 24
     * bits with 0x80 in the top byte instead of 0xFF.
     */
    public static final int CRIMSON = 0xFFE0102A;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.aurora.idle");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop("animation.aurora.sleep");
    /**
     * Synced to clients for the looping animation and particles; defaults to true, cleared by
     * setDormant(true), set by awaken and restored from dormant after loading.
     */
    private static final EntityDataAccessor<Boolean> AWAKE =
            SynchedEntityData.defineId(Aurora.class, EntityDataSerializers.BOOLEAN);
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.85f, 0.02f, 0.10f), 1.6f);

    /**
     * HOVER is where the next action is chosen; every other state is a timed action driven by t.
     */
    private enum State { HOVER, INTRO, SPEARS, ORBS, NOVA, SUMMON }

    private State state = State.HOVER;
    /**
     * Ticks since the current state began; begin resets it, and each action ends at its own
     * length: INTRO 100, SPEARS 30, ORBS 22, NOVA 46, SUMMON 32.
     */
    private int t;
    /**
     * Ticks left in HOVER before the next attack roll; it only counts down while a live target
     * exists.
     */
    private int cooldown = 30;
    /**
     * Counts down on every awake server tick; a blink is allowed only once it reaches zero.
     */
    private int blinkCooldown = 100;
    /**
     * Set to 600 after a summon; it gates only the random summon roll, not the summon forced when
     * phase two starts.
     */
    private int summonCooldown = 0;
    /**
     * Raw damage requested since the last blink; above 60 it makes the next HOVER roll try a
     * blink.
     */
    private float damageSinceBlink;
    /**
     * Spear strike points chosen on the first SPEARS tick and reused for the telegraph rings and
     * the strike.
     */
    private final List<Vec3> marks = new ArrayList<>();
    /**
     * Set once when health falls below half and only otherwise changed by loading saved data.
     */
    private boolean phase2;

    /**
     * Gravity is off because hover sets the full velocity, vertical part included, every awake
     * tick.
     */
    public Aurora(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
        this.xpReward = 250;
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected float effectiveHp() {
        return 1800f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AWAKE, true);
    }

    @Override
    public void setDormant(boolean d) {
        super.setDormant(d);
        this.entityData.set(AWAKE, !d);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void awaken(ServerLevel sl, Player who) {
        this.entityData.set(AWAKE, true);
        Cinematics.intro(sl, this, "entity.eminence.aurora", "entity.eminence.aurora.subtitle");
        triggerAnim("action", "intro");
        begin(State.INTRO);
        playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 2.0f, 0.5f);
        playSound(SoundEvents.WARDEN_EMERGE, 1.5f, 1.6f);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 1.6f, 30, CRIMSON);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0), 0, 0, 0, 8f, 30, CRIMSON);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && this.entityData.get(AWAKE) && tickCount % 2 == 0) {
            level().addParticle(BLOOD, getX() + (random.nextDouble() - 0.5), getY() + random.nextDouble() * 0.6,
                    getZ() + (random.nextDouble() - 0.5), 0, -0.02, 0);
        }
    }

    /**
     * Resets t so the action's schedule starts from zero, and triggers the matching "action"
     * animation; HOVER and INTRO trigger none here, the intro animation being triggered in awaken.
     */
    private void begin(State s) {
        this.state = s;
        this.t = 0;
        switch (s) {
            case SPEARS, ORBS -> triggerAnim("action", "cast");
            case NOVA -> triggerAnim("action", "nova");
            case SUMMON -> triggerAnim("action", "summon");
            default -> {
            }
        }
    }

    private void finish() {
        begin(State.HOVER);
        // nextInt's bound is exclusive, so phase two waits 18 to 31 ticks and phase one 30 to 49.
        this.cooldown = phase2 ? 18 + random.nextInt(14) : 30 + random.nextInt(20);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Dormant bosses hold still and skip all AI, cooldowns included.
        if (dormant) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // A dead target is treated as none, so hover holds the current spot and no attack is
        // rolled.
        if (target != null && !target.isAlive()) {
            target = null;
        }

        if (!phase2 && getHealth() < getMaxHealth() * 0.5f) {
            phase2 = true;
            say(sl, "entity.eminence.aurora.line.phase2");
            Cinematics.phase(sl, this, "entity.eminence.aurora.phase");
            begin(State.SUMMON);
        }
        if (blinkCooldown > 0) {
            blinkCooldown--;
        }
        if (summonCooldown > 0) {
            summonCooldown--;
        }

        // The intro freezes her in place, speaks at tick 66 and ends at 100; returning early skips
        // hover and the attack switch.
        if (state == State.INTRO) {
            setDeltaMovement(Vec3.ZERO);
            if (target != null) {
                faceNow(target.position());
            }
            if (t == 66) {
                say(sl, "entity.eminence.aurora.line.wake");
            }
            if (t % 3 == 0) {
                sl.sendParticles(BLOOD, getX(), getY(1.0), getZ(), 6, 0.8, 1.2, 0.8, 0.02);
            }
            if (++t >= 100) {
                finish();
            }
            return;
        }

        // Hover runs on every non-intro tick, so she keeps drifting during attacks, only more
        // slowly.
        hover(target);
        if (target != null) {
            faceNow(target.position());
        }

        switch (state) {
            case HOVER -> {
                // The null check short-circuits, so cooldown is not decremented while there is no
                // target.
                if (target == null || --cooldown > 0) {
                    return;
                }
                // blink away when hit hard since the last blink or when the target gets too close
                if (damageSinceBlink > 60.0f || distanceTo(target) < 4.5) {
                    // With blink still cooling down she falls through to a normal attack roll
                    // instead.
                    if (blinkCooldown <= 0) {
                        blink(sl, target);
                        return;
                    }
                }
                // Phase one: 0–69 spears, 70–99 orbs. Phase two: 0–24 nova, 25–39 summon if ready
                // (else spears), 40–69 spears, 70–99 orbs; e.g. roll 30 with summonCooldown 200
                // gives SPEARS.
                int roll = random.nextInt(100);
                if (phase2 && roll < 25) {
                    begin(State.NOVA);
                } else if (phase2 && summonCooldown <= 0 && roll < 40) {
                    begin(State.SUMMON);
                } else {
                    begin(roll < 70 ? State.SPEARS : State.ORBS);
                }
            }
            case SPEARS -> spears(sl, target);
            case ORBS -> orbs(sl, target);
            case NOVA -> nova(sl);
            case SUMMON -> summon(sl);
            default -> {
            }
        }
    }

    /**
     * Aims for a point 9 blocks from the target on her own side, swaying up to 3 blocks sideways,
     * at least 3 above ground there and 2.5 above the target.
     */
    private void hover(LivingEntity target) {
        Vec3 want;
        if (target != null) {
            Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
            // When she is directly above or below the target the horizontal offset is near zero,
            // so a fixed direction keeps the aim point defined.
            if (away.lengthSqr() < 1e-3) {
                away = new Vec3(1, 0, 0);
            }
            away = away.normalize();
            Vec3 side = new Vec3(-away.z, 0, away.x).scale(Math.sin(tickCount * 0.03) * 3.0);
            want = target.position().add(away.scale(9.0)).add(side);
        } else {
            want = position();
        }
        int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(want.x), (int) Math.floor(want.z));
        // With no target she keeps her height unless that is under 3 blocks above the ground.
        want = new Vec3(want.x, Math.max(ground + 3.0, target != null ? target.getY() + 2.5 : getY()), want.z);
        Vec3 d = want.subtract(position());
        // Both velocity branches come to d*sp except that the far branch caps speed at 0.45; e.g.
        // 20 blocks away in HOVER gives 2.0, capped to 0.45, and 0.8 blocks away gives 0.08.
        double sp = state == State.HOVER ? 0.1 : 0.04;
        Vec3 v = d.lengthSqr() > sp * sp * 100 ? d.normalize().scale(Math.min(0.45, d.length() * sp))
                : d.scale(sp);
        setDeltaMovement(v.add(0, Math.sin(tickCount * 0.1) * 0.01, 0));
    }

    private void blink(ServerLevel sl, LivingEntity target) {
        // Picks a random point on a 10-block circle around the target, 3 blocks up and never under
        // 3 blocks above the ground there.
        double a = random.nextDouble() * Math.PI * 2;
        Vec3 to = target.position().add(Math.cos(a) * 10.0, 3.0, Math.sin(a) * 10.0);
        int ground = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(to.x), (int) Math.floor(to.z));
        to = new Vec3(to.x, Math.max(to.y, ground + 3), to.z);
        sl.sendParticles(BLOOD, getX(), getY(1.0), getZ(), 60, 0.6, 1.2, 0.6, 0.05);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(0.5), getZ(), 20, 0.4, 0.8, 0.4, 0.02);
        teleportTo(to.x, to.y, to.z);
        // Sent after teleportTo, so these particles mark the arrival point, not the departure.
        sl.sendParticles(BLOOD, getX(), getY(1.0), getZ(), 60, 0.6, 1.2, 0.6, 0.05);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.5f, 0.6f);
        damageSinceBlink = 0;
        blinkCooldown = phase2 ? 80 : 140;
        // A short attack cooldown makes her act again about half a second after arriving.
        cooldown = 10;
    }

    private void spears(ServerLevel sl, LivingEntity target) {
        // Marks are the target's own spot plus 4, or 7 in phase two, random points 2 to 7 blocks
        // away; with no target the list stays empty and only the sound plays.
        if (t == 0) {
            marks.clear();
            if (target != null) {
                marks.add(target.position());
                int n = phase2 ? 7 : 4;
                for (int i = 0; i < n; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double d = 2.0 + random.nextDouble() * 5.0;
                    marks.add(target.position().add(Math.cos(a) * d, 0, Math.sin(a) * d));
                }
            }
            playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 2.0f, 0.6f);
        }
        // On even ticks before 20, each mark gets a ring of 10 particles at radius 1.4, rotating
        // 0.2 radians per tick.
        if (t < 20 && t % 2 == 0) {
            for (Vec3 m : marks) {
                for (int i = 0; i < 10; i++) {
                    double a = Math.PI * 2 * i / 10 + t * 0.2;
                    sl.sendParticles(BLOOD, m.x + Math.cos(a) * 1.4, m.y + 0.15, m.z + Math.sin(a) * 1.4,
                            1, 0, 0, 0, 0);
                }
            }
        }
        // The strike hits foes within 1.6 of each mark, so a foe standing in two overlapping rings
        // is hurt once per mark.
        if (t == 20) {
            for (Vec3 m : marks) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, m, 0, 0, 0, 0.7f, 14, CRIMSON);
                sl.sendParticles(BLOOD, m.x, m.y + 1.0, m.z, 30, 0.3, 1.2, 0.3, 0.1);
                for (LivingEntity e : foesNear(m, 1.6)) {
                    if (e.hurt(damageSources().indirectMagic(this, this), phase2 ? 15f : 12f)) {
                        e.setDeltaMovement(e.getDeltaMovement().x, 0.9, e.getDeltaMovement().z);
                        // Marks the velocity change so the upward launch reaches the client.
                        e.hurtMarked = true;
                    }
                }
            }
            playSound(SoundEvents.POINTED_DRIPSTONE_LAND, 3.0f, 0.5f);
            playSound(SoundEvents.TRIDENT_RIPTIDE_2.value(), 2.0f, 0.6f);
        }
        if (++t >= 30) {
            finish();
        }
    }

    private void orbs(ServerLevel sl, LivingEntity target) {
        // Blades fly only on tick 8 and only with a target; the state still runs to 22 ticks
        // either way.
        if (t == 8 && target != null) {
            int n = phase2 ? 5 : 3;
            for (int i = 0; i < n; i++) {
                // Spreads blades 30 degrees apart around her yaw: n=3 gives -30, 0, +30 and n=5
                // gives -60 to +60, each pitched -20 to -10.
                Vec3 dir = Vec3.directionFromRotation(-20 + random.nextFloat() * 10,
                        getYRot() + (i - (n - 1) / 2.0f) * 30);
                ShadowBladeEntity b = ShadowBladeEntity.launchHostile(this, getEyePosition().add(dir),
                        dir.scale(0.55), 9f, 40f, 1.3f, CRIMSON);
                b.homing = target;
                b.homingRate = 0.07f;
                b.pierce = false;
            }
            playSound(SoundEvents.BLAZE_SHOOT, 1.5f, 0.6f);
        }
        if (++t >= 22) {
            finish();
        }
    }

    private void nova(ServerLevel sl) {
        if (t == 0) {
            playSound(SoundEvents.WARDEN_SONIC_CHARGE, 2.5f, 0.8f);
        }
        // the charge: blood climbs into her from everywhere
        if (t < 34) {
            for (int i = 0; i < 6; i++) {
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian())
                        .normalize().scale(9.0);
                Vec3 at = position().add(0, 1.0, 0).add(d);
                // With a count of 0, sendParticles uses the offset as a direction, so each
                // particle flies inward at speed 0.08.
                sl.sendParticles(BLOOD, at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, 0.08);
            }
            if (t % 6 == 0) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, -2.5, 0),
                        0, 0, 0, 9f, 6, 0x80E0102A);
            }
        }
        // Hits every foe within 9 blocks for 20 and pushes them horizontally outward by 1.6 and up
        // by 0.6.
        if (t == 34) {
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, -2.5, 0),
                    0, 0, 0, 11f, 16, CRIMSON);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position().add(0, -3, 0),
                    0, 0, 0, 2f, 16, CRIMSON);
            for (LivingEntity e : foesNear(position(), 9.0)) {
                if (e.hurt(damageSources().indirectMagic(this, this), 20f)) {
                    Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                    e.push(out.x * 1.6, 0.6, out.z * 1.6);
                    e.hurtMarked = true;
                }
            }
            playSound(SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.7f);
            shake(sl, 0.9f, 20, 24);
        }
        if (++t >= 46) {
            finish();
        }
    }

    private void summon(ServerLevel sl) {
        if (t == 0) {
            playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 2.5f, 0.6f);
        }
        if (t == 20) {
            // Two wolves appear at random points 3 blocks away on the ground and are finalised
            // before being added to the world; each takes her current target if she has one.
            for (int i = 0; i < 2; i++) {
                CorruptedWolf w = ModEntities.CORRUPTED_WOLF.get().create(sl);
                if (w != null) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double x = getX() + Math.cos(a) * 3.0;
                    double z = getZ() + Math.sin(a) * 3.0;
                    int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z));
                    w.moveTo(x, y, z, random.nextFloat() * 360f, 0);
                    w.finalizeSpawn(sl, sl.getCurrentDifficultyAt(BlockPos.containing(x, y, z)),
                            MobSpawnType.MOB_SUMMONED, null);
                    if (getTarget() != null) {
                        w.setTarget(getTarget());
                    }
                    sl.addFreshEntity(w);
                    sl.sendParticles(BLOOD, x, y + 0.5, z, 40, 0.4, 0.6, 0.4, 0.05);
                }
            }
            // Set even if neither wolf was created.
            summonCooldown = 600;
        }
        if (++t >= 32) {
            finish();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // damage taken while awake counts toward the next blink
        if (!dormant) {
            // The raw amount is counted before super.hurt reduces it or refuses it.
            damageSinceBlink += amount;
        }
        return super.hurt(source, amount);
    }

    @Override
    protected void tickDeath() {
        // deathTime is checked before the increment below, so particles fall on ticks 0, 3, 6 and
        // so on.
        if (level() instanceof ServerLevel sl && deathTime % 3 == 0) {
            sl.sendParticles(BLOOD, getX(), getY(0.6), getZ(), 8, 0.5, 0.8, 0.5, 0.03);
        }
        // Removal comes at 50 ticks, with the entity event broadcast first so clients receive it
        // before the entity goes.
        if (++this.deathTime >= 50 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // She deals no melee damage; all harm comes from spells, blades and summons.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Not pushable, so collisions do not disturb the velocity hover sets.
        return false;
    }

    @Override
    public void die(DamageSource cause) {
        if (level() instanceof ServerLevel sl) {
            // The death line is sent before super.die runs.
            say(sl, "entity.eminence.aurora.line.death");
        }
        super.die(cause);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Phase2", phase2);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        phase2 = tag.getBoolean("Phase2");
        // Resyncs AWAKE from the dormant field after the superclass has read its data.
        this.entityData.set(AWAKE, !dormant);
    }

    @Override
    public int shadowXp() {
        return 16000;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Returning null keeps a dormant boss silent.
        return dormant ? null : SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WITCH_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITCH_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.7f;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "move" controller blends over 5 ticks: the held death animation while dying,
        // otherwise idle or sleep from the synced AWAKE flag.
        controllers.add(new AnimationController<>(this, "move", 5, s -> s.setAndContinue(
                isDeadOrDying() ? RawAnimation.begin().thenPlayAndHold("animation.aurora.death")
                        : this.entityData.get(AWAKE) ? IDLE : SLEEP)));
        // Returning STOP means this controller plays only what triggerAnim starts, using the four
        // keys begin and awaken pass.
        controllers.add(new AnimationController<>(this, "action", 3, s -> PlayState.STOP)
                .triggerableAnim("cast", RawAnimation.begin().thenPlay("animation.aurora.cast"))
                .triggerableAnim("summon", RawAnimation.begin().thenPlay("animation.aurora.summon"))
                .triggerableAnim("nova", RawAnimation.begin().thenPlay("animation.aurora.nova"))
                .triggerableAnim("intro", RawAnimation.begin().thenPlay("animation.aurora.intro")));
    }
}
