/*
 * A three-stage boss mob whose server tick runs a state machine. Each state counts its own tick
 * counter t up from zero, fires effects and hits at set ticks, and ends by calling finish, which
 * returns to IDLE with a stage-based cooldown. The synced STAGE value (1 to 3) picks the skin, the
 * move animations, the damage values and which attacks idle may start; stage 1 moves on through
 * TRANSFORM, and stage 2 moves on through PHASE3. Stage 3 adds a shrinking ring that hurts players
 * outside it and pushes them back in, plus a repeating ATOMIC attack timed by atomicIn. Stage and
 * ring centre go into NBT and are restored on load.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.combat.TimeStop;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class SidKagenou extends SealedBoss implements SkinnedMob {

	/**
	 * Colour arguments passed last to ShadowFxEntity.spawn: VIOLET for stage 1 and 2 effects,
	 * ATOMIC for the ring drawn when stage 3 begins.
	 */
	public static final int VIOLET = 0xFF7B3CFF;
	public static final int ATOMIC = 0xFF9FD8FF;

	/**
	 * Synced entity data, so skin() and the move animation controller read the same stage on the
	 * client; defineSynchedData gives it the default 1.
	 */
	private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(SidKagenou.class, EntityDataSerializers.INT);

	public SidKagenou(EntityType<? extends Monster> type, Level level) {
		super(type, level, BossEvent.BossBarColor.PURPLE);
		this.xpReward = 600;
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, MAX_HP).add(Attributes.ARMOR, 12.0D).add(Attributes.ATTACK_DAMAGE, 8.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.34D).add(Attributes.KNOCKBACK_RESISTANCE, 0.9D).add(Attributes.FOLLOW_RANGE, 48.0D)
				.add(Attributes.STEP_HEIGHT, 1.1D);
	}

	@Override protected float effectiveHp() { return 15000f; }
	@Override public int shadowXp() { return 40000; }
	@Override protected boolean finalStage() { return stage() >= 3; }

	/**
	 * Skips straight to phase three. If the boss is still in stage 1, it first puts on the stage 2
	 * gear with zero drop chance, as transform does at its tick 50. It then discards every
	 * SidDouble within 48 blocks and starts PHASE3, which raises STAGE to 3 at its tick 40.
	 */
	@Override
	protected void enterFinalStage(ServerLevel sl) {
		if (stage() == 1) {
			entityData.set(STAGE, 2);
			for (var slot : new net.minecraft.world.entity.EquipmentSlot[]{net.minecraft.world.entity.EquipmentSlot.HEAD,
					net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
					net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.MAINHAND}) {
				setItemSlot(slot, SlimeGear.display(slot, "shadow"));
				setDropChance(slot, 0f);
			}
		}
		for (SidDouble dd : sl.getEntitiesOfClass(SidDouble.class, getBoundingBox().inflate(48))) dd.discard();
		begin(State.PHASE3);
	}

	/**
	 * hurt ignores damage without the bypass tag while the state is INTRO, TRANSFORM or PHASE3.
	 */
	private enum State { IDLE, INTRO, POKE, TRANSFORM, SLASH, MACH_WIND, MACH, RAIN, DOUBLES, PHASE3, ATOMIC }

	@Override protected String powerKey() { return "sid"; }

	private State state = State.IDLE;
	/**
	 * Ticks spent in the current state; begin sets it back to 0.
	 */
	private int t;
	/**
	 * Counts down only in idle; an attack is picked once it reaches 0, and finish rolls a new
	 * value.
	 */
	private int cooldown = 30;
	/**
	 * Ticks since the current stage began; in stage 1, passing 300 forces TRANSFORM, and transform
	 * sets it back to 0.
	 */
	private int stageTicks;
	/**
	 * Idle ticks left in stage 3 before ATOMIC; phase3 sets 60, onRecovered 40, and each finished
	 * atomic 140 to 199.
	 */
	private int atomicIn = 120;
	/**
	 * Ends of the current dash, fixed by machWind on its first tick and read each tick by mach.
	 */
	private Vec3 machFrom = Vec3.ZERO, machTo = Vec3.ZERO;
	/**
	 * UUIDs already hit during the current dash, so mach damages each foe only once; begin empties
	 * it.
	 */
	private final Set<UUID> struck = new HashSet<>();
	/**
	 * Centre of the stage 3 ring, set at phase3 tick 40; it stays null until then and is saved
	 * only when set.
	 */
	private Vec3 arena;
	private int arenaTicks;
	/**
	 * Ticks before another dodge or poke line may be spoken.
	 */
	private int lineCooldown;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(STAGE, 1);
	}

	/** 1..3 — Cid Kagenou, Shadow, Atomic. */
	public int stage() { return entityData.get(STAGE); }

	@Override public String skin() { return stage() == 1 ? "cid" : "shadow"; }

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void awaken(ServerLevel sl, Player who) {
		// Faces the player who woke the boss, if any, and starts INTRO: 70 ticks of immunity, with
		// a spoken line at tick 20.
		Cinematics.intro(sl, this, "entity.eminence.sid_kagenou", "entity.eminence.sid_kagenou.subtitle");
		if (who != null) faceNow(who.position());
		begin(State.INTRO);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage with this tag always reaches super.hurt. Other damage is refused in the three
		// immune states. In stage 1, while not downed, each hit has a 35% chance to be dodged
		// (returns false, no damage); otherwise it is halved, so 10 damage becomes 5.
		boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
		if (!bypass && (state == State.INTRO || state == State.TRANSFORM || state == State.PHASE3)) return false;
		if (!bypass && stage() == 1 && !downed() && level() instanceof ServerLevel sl) {
			if (random.nextFloat() < 0.35f) {
				dodge(sl, source);
				return false;
			}
			amount *= 0.5f;
		}
		return super.hurt(source, amount);
	}

	private void dodge(ServerLevel sl, DamageSource source) {
		// Steps 1.6 blocks sideways, at right angles to the level line from the damage source. For
		// example, a source due west gives away (1,0,0) and side (0,0,±1.6). With no source
		// position, or a source straight above, away falls back to (1,0,0). A blocked step cancels
		// only the teleport; the animation, particles, sound and line still play.
		Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition() : position();
		Vec3 away = position().subtract(from).multiply(1, 0, 1);
		if (away.lengthSqr() < 0.001) away = new Vec3(1, 0, 0);
		Vec3 side = new Vec3(-away.z, 0, away.x).normalize().scale(random.nextBoolean() ? 1.6 : -1.6);
		Vec3 to = position().add(side);
		if (level().noCollision(this, getBoundingBox().move(side))) teleportTo(to.x, to.y, to.z);
		triggerAnim("action", "dodge");
		sl.sendParticles(ParticleTypes.POOF, getX(), getY(0.5), getZ(), 4, 0.2, 0.3, 0.2, 0.01);
		playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1f, 1.2f);
		if (lineCooldown <= 0) {
			say(sl, "entity.eminence.sid_kagenou.line.dodge" + random.nextInt(4));
			lineCooldown = 80;
		}
	}

	private void begin(State s) {
		// Every state change goes through here, so t restarts at 0 and struck empties. Each name
		// sent to the "action" controller must be registered in registerControllers; IDLE sends
		// none.
		state = s;
		t = 0;
		struck.clear();
		String anim = switch (s) {
			case INTRO -> "intro";
			case POKE -> "poke";
			case TRANSFORM -> "transform";
			case SLASH -> "slash";
			case MACH_WIND -> "mach_wind";
			case MACH -> "mach";
			case RAIN -> "rain";
			case DOUBLES -> "doubles";
			case PHASE3 -> "phase3";
			case ATOMIC -> "atomic";
			default -> null;
		};
		if (anim != null) triggerAnim("action", anim);
	}

	private void finish() {
		begin(State.IDLE);
		// New cooldown: stage 1 gives 24 to 43 ticks, stage 2 gives 10 to 19, and stage 3 gives 6
		// to 13.
		cooldown = switch (stage()) {
			case 1 -> 24 + random.nextInt(20);
			case 2 -> 10 + random.nextInt(10);
			default -> 6 + random.nextInt(8);
		};
	}

	@Override
	protected void onDowned(ServerLevel sl) {
		// IDLE cuts off any attack in progress; customServerAiStep returns early while downed, so
		// nothing else runs until onRecovered.
		begin(State.IDLE);
		setPose(Pose.CROUCHING);
		TimeStop.stop(sl.getServer());
		say(sl, "entity.eminence.sid_kagenou.line.downed");
	}

	@Override
	protected void onRecovered(ServerLevel sl) {
		setPose(Pose.STANDING);
		say(sl, "entity.eminence.sid_kagenou.line.recovered");
		// atomicIn counts down only in stage 3 idle, so after recovery in stage 3 the blast comes
		// 40 idle ticks later.
		atomicIn = 40;
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// A dormant or downed boss, or the client side, skips all behaviour; super still runs
		// first.
		if (dormant || downed() || !(level() instanceof ServerLevel sl)) return;
		if (lineCooldown > 0) lineCooldown--;

		LivingEntity target = getTarget();
		// A dead target counts as none; idle and the attack states all handle null.
		if (target != null && !target.isAlive()) target = null;
		stageTicks++;
		float frac = getHealth() / getMaxHealth();

		// Stage 1 turns to Shadow form once health is at most 75%, or after 300 ticks in the stage
		// (15 s at 20 ticks per second). It never interrupts the intro or a transform already
		// running.
		if (stage() == 1 && state != State.INTRO && state != State.TRANSFORM && (frac <= 0.75f || stageTicks > 300)) {
			begin(State.TRANSFORM);
		}

		// Attacks stand still: only idle walks, and mach moves by teleporting.
		if (state != State.IDLE) getNavigation().stop();
		switch (state) {
			case IDLE -> idle(sl, target);
			// The intro line is spoken at tick 20, and the state ends at tick 70.
			case INTRO -> {
				if (t == 20) say(sl, "entity.eminence.sid_kagenou.line.intro");
				if (++t >= 70) finish();
			}
			case POKE -> poke(sl, target);
			case TRANSFORM -> transform(sl);
			case SLASH -> slash(sl, target);
			case MACH_WIND -> machWind(sl, target);
			case MACH -> mach(sl);
			case RAIN -> rain(sl, target);
			case DOUBLES -> doubles(sl, target);
			case PHASE3 -> phase3(sl);
			case ATOMIC -> atomic(sl);
		}

		// The ring runs every tick in stage 3, whatever the state.
		if (stage() == 3) arena(sl);
		if (stage() >= 2 && tickCount % 3 == 0) {
			sl.sendParticles(ModParticles.SHADOW_MOTE.get(), getX(), getY(0.3), getZ(), 1, 0.3, 0.2, 0.3, 0.01);
		}
	}

	private void idle(ServerLevel sl, LivingEntity target) {
		if (target == null) return;
		// Walks toward the target until within 2.5 blocks in stage 1, or 3.2 later, at speed 0.80
		// or 1.15.
		getLookControl().setLookAt(target, 30f, 30f);
		double d = distanceTo(target);
		double keep = stage() == 1 ? 2.5 : 3.2;
		if (d > keep) getNavigation().moveTo(target, stage() == 1 ? 0.80 : 1.15);
		else getNavigation().stop();

		// This is checked before the cooldown, so ATOMIC starts as soon as its timer runs out,
		// even during a cooldown.
		if (stage() == 3 && --atomicIn <= 0) { begin(State.ATOMIC); return; }
		if (--cooldown > 0) return;
		// roll is 0 to 99. From stage 2 on, with fewer than two doubles within 40 blocks, roll <
		// 18 calls more doubles. Otherwise: near (d < 4.5) gives 70% SLASH and 30% MACH_WIND; mid
		// (d < 18) gives 55% MACH_WIND and 45% RAIN; far always gives RAIN. For example, d = 6 and
		// roll = 60 with two doubles alive gives RAIN.
		int roll = random.nextInt(100);

		if (stage() == 1) {
			if (d < 3.5) begin(State.POKE);
			else cooldown = 10;
			return;
		}

		long doubles = sl.getEntitiesOfClass(SidDouble.class, getBoundingBox().inflate(40)).size();
		if (doubles < 2 && roll < 18) begin(State.DOUBLES);
		else if (d < 4.5) begin(roll < 70 ? State.SLASH : State.MACH_WIND);
		else if (d < 18) begin(roll < 55 ? State.MACH_WIND : State.RAIN);
		else begin(State.RAIN);
		faceNow(target.position());
	}

	// =================== Cid Kagenou (stage 1) ===================

	private void poke(ServerLevel sl, LivingEntity target) {
		// One jab on the first tick: 2 damage after clearing the victim's invulnerability ticks.
		// finish follows after 10 ticks, and the line plays at most once per 100 ticks.
		if (t == 0) {
			swing(InteractionHand.MAIN_HAND);
			if (target != null && distanceTo(target) < 3.5) {
				target.invulnerableTime = 0;
				target.hurt(damageSources().mobAttack(this), 2f);
				if (lineCooldown <= 0) {
					say(sl, "entity.eminence.sid_kagenou.line.poke" + random.nextInt(3));
					lineCooldown = 100;
				}
			}
		}
		if (++t >= 10) finish();
	}

	private void transform(ServerLevel sl) {
		if (t == 0) {
			say(sl, "entity.eminence.sid_kagenou.line.decide");
			playSound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 2f, 0.6f);
		}
		// Particles on even ticks for 50 ticks. With count 0, sendParticles treats the offset
		// triple as a direction and the last value as speed, so motes fly inward from a ring whose
		// radius shrinks from 3 at t = 0 to 0.6 at t = 48.
		if (t < 50 && t % 2 == 0) {
			for (int i = 0; i < 6; i++) {
				double a = random.nextDouble() * Math.PI * 2, r = 3.0 - t * 0.05;
				sl.sendParticles(ModParticles.SHADOW_MOTE.get(), getX() + Math.cos(a) * r, getY() + random.nextDouble() * 2,
						getZ() + Math.sin(a) * r, 0, -Math.cos(a), 0.05, -Math.sin(a), 0.25);
			}
		}
		if (t == 50) {
			entityData.set(STAGE, 2);
			for (var slot : new net.minecraft.world.entity.EquipmentSlot[]{net.minecraft.world.entity.EquipmentSlot.HEAD,
					net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
					net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.MAINHAND}) {
				setItemSlot(slot, SlimeGear.display(slot, "shadow"));
				setDropChance(slot, 0f);
			}
			// Health is capped at 70% of max, so a timed-out transform at full health still starts
			// stage 2 at 70%.
			if (getHealth() > getMaxHealth() * 0.7f) setHealth(getMaxHealth() * 0.7f);
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0), 0, 0, 0, 9f, 22, VIOLET);
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 2.5f, 30, VIOLET);
			sl.sendParticles(ModParticles.SHADOW_SPARK.get(), getX(), getY(1), getZ(), 60, 0.6, 1, 0.6, 0.3);
			playSound(ModSounds.TIME_STOP.get(), 1.5f, 1.3f);
			shake(sl, 1f, 30, 40);
			Cinematics.phase(sl, this, "entity.eminence.sid_kagenou.phase2");
			say(sl, "entity.eminence.sid_kagenou.line.shadow");
			stageTicks = 0;
		}
		if (++t >= 80) finish();
	}

	// =================== Shadow form (stage 2) ===================

	private void slash(ServerLevel sl, LivingEntity target) {
		if (target != null) faceNow(target.position());
		// Three swings, at t = 6, 14 and 22. k = (t - 6) / 8 gives 0, 1 and 2, so the arc roll is
		// 20, -20 and 80, and the pitch is 0.95, 1.03 and 1.11.
		if (t == 6 || t == 14 || t == 22) {
			swing(InteractionHand.MAIN_HAND);
			Vec3 look = Vec3.directionFromRotation(0, getYRot());
			int k = (t - 6) / 8;
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, position().add(0, 1.1, 0).add(look.scale(1.2)),
					getYRot(), 0, k == 1 ? -20 : 20 + k * 30, 2.2f, 7, VIOLET);
			playSound(ModSounds.SID_SLASH.get(), 1.4f, 0.95f + k * 0.08f);
			for (LivingEntity e : foesNear(position(), 4.5)) {
				Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
				// Foes within 1 block on the level plane are always hit. Farther ones are hit only
				// when their normalized offset has a dot product of at least 0.2 with the facing,
				// which is about 78 degrees to either side.
				if (to.lengthSqr() > 1 && to.normalize().dot(look) < 0.2) continue;
				// In stage 3, the 11 passed here becomes 14.3 after strike's 1.3 factor.
				strike(e, stage() == 3 ? 11f : 9f);
				Push.push(e, look.x * 0.5, 0.15, look.z * 0.5);
			}
		}
		if (++t >= 32) finish();
	}

	private void machWind(ServerLevel sl, LivingEntity target) {
		// A warning line. It fixes the dash from the current spot to 2.5 blocks past the target,
		// along the level direction to it, and redraws it every tick as dust at steps of 0.06. It
		// lasts 12 ticks (8 in stage 3), then moves to MACH.
		if (target == null) { finish(); return; }
		if (t == 0) {
			machFrom = position();
			Vec3 dir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
			machTo = target.position().add(dir.scale(2.5));
			faceNow(target.position());
			playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 1.6f);
		}
		DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.55f, 0.25f, 1f), 1.6f);
		for (double s = 0; s < 1; s += 0.06) {
			Vec3 p = machFrom.lerp(machTo, s);
			sl.sendParticles(dust, p.x, p.y + 0.15, p.z, 1, 0.05, 0, 0.05, 0);
		}
		if (++t >= (stage() == 3 ? 8 : 12)) begin(State.MACH);
	}

	private void mach(ServerLevel sl) {
		// Crosses the dash in four ticks; tick t covers the fraction t/4 to (t+1)/4, so t = 2
		// spans 0.5 to 0.75. Foes within 3 blocks of that piece's midpoint and within 1.6 of the
		// whole line are hit once each. The boss then teleports to the piece's end unless that
		// spot is blocked.
		Vec3 d = machTo.subtract(machFrom);
		if (t == 0) {
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.DASH, machFrom.add(0, 0.9, 0),
					(float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0, 0, (float) d.length(), 10, VIOLET);
			playSound(ModSounds.SWEEP.get(), 2f, 0.6f);
		}
		double s0 = t / 4.0, s1 = Math.min(1.0, (t + 1) / 4.0);
		Vec3 a = machFrom.add(d.scale(s0)), b = machFrom.add(d.scale(s1));
		for (LivingEntity e : foesNear(a.lerp(b, 0.5), 3.0)) {
			if (struck.contains(e.getUUID()) || distToSegment(e.position(), machFrom, machTo) > 1.6) continue;
			struck.add(e.getUUID());
			strike(e, stage() == 3 ? 14f : 12f);
			sl.sendParticles(ModParticles.SHADOW_SPARK.get(), e.getX(), e.getY(1), e.getZ(), 10, 0.2, 0.3, 0.2, 0.2);
		}
		if (level().noCollision(this, getBoundingBox().move(b.subtract(position())))) teleportTo(b.x, b.y, b.z);
		// Hands over to SLASH with t set to 4 after begin zeroed it, so the first swing lands two
		// ticks later instead of six; begin still triggers the slash animation.
		if (++t >= 4) { begin(State.SLASH); t = 4; }
	}

	private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		// Projects p onto ab and clamps k to [0,1]; a segment of near-zero length measures to a.
		// For example, a = (0,0,0), b = (10,0,0), p = (12,1,0) gives k = 1 and √5 ≈ 2.24.
		double k = ab.lengthSqr() < 1.0e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
		return p.distanceTo(a.add(ab.scale(k)));
	}

	private void rain(ServerLevel sl, LivingEntity target) {
		if (t == 0) {
			say(sl, "entity.eminence.sid_kagenou.line.rain");
			playSound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.5f, 0.7f);
		}
		// On even ticks below 36, 18 times in all, a warning ring appears within ±3.5 blocks of
		// the target. Twelve ticks later a strike at that spot deals 7 to foes within 1.8 blocks.
		if (target != null && t < 36 && t % 2 == 0) {
			Vec3 at = target.position().add((random.nextDouble() - 0.5) * 7, 0, (random.nextDouble() - 0.5) * 7);
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 1.6f, 12, VIOLET);
			Scheduler.after(sl, 12, () -> {
				// The delayed task can run after this state or the boss is gone, so it checks
				// again that the boss is alive and not downed.
				if (!isAlive() || downed()) return;
				ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, at.add(0, 12, 0), 0, 90, 0, 12f, 5, VIOLET);
				sl.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y + 0.2, at.z, 8, 0.4, 0.1, 0.4, 0.2);
				playSound(SoundEvents.TRIDENT_HIT_GROUND, 0.8f, 1.2f);
				for (LivingEntity e : foesNear(at, 1.8)) strike(e, 7f);
			});
		}
		if (++t >= 50) finish();
	}

	private void strike(LivingEntity e, float dmg) {
		// Stage 1 clears the victim's invulnerability ticks and deals plain mob-attack damage.
		// Later stages use hitHard, and stage 3 scales damage by 1.3, so mach's 14 becomes 18.2.
		if (stage() == 1) {
			e.invulnerableTime = 0;
			e.hurt(damageSources().mobAttack(this), dmg);
		} else {
			hitHard(e, stage() == 3 ? dmg * 1.3f : dmg);
		}
	}

	private void doubles(ServerLevel sl, LivingEntity target) {
		if (t == 0) say(sl, "entity.eminence.sid_kagenou.line.doubles");
		if (t == 10) {
			for (int i = 0; i < 2; i++) {
				// At t = 10, two doubles appear 2.5 blocks out, at the yaw in radians ±1.4, each
				// given the current target, which may be null.
				double a = getYRot() * Math.PI / 180 + (i == 0 ? 1.4 : -1.4);
				Vec3 at = position().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
				SidDouble.spawn(sl, at, target);
				sl.sendParticles(ModParticles.SHADOW_MOTE.get(), at.x, at.y + 1, at.z, 30, 0.3, 0.8, 0.3, 0.03);
			}
			playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.5f, 0.8f);
		}
		if (++t >= 26) finish();
	}

	// =================== Atomic form (stage 3) ===================

	private void phase3(ServerLevel sl) {
		if (t == 0) {
			say(sl, "entity.eminence.sid_kagenou.line.atomic_intro");
			playSound(ModSounds.CHARGE_START.get(), 2f, 0.6f);
		}
		// Stage 3 starts at t = 40: the ring centres on the current spot with a fresh timer, and
		// the first ATOMIC follows after 60 idle ticks.
		if (t == 40) {
			entityData.set(STAGE, 3);
			arena = position();
			arenaTicks = 0;
			atomicIn = 60;
			Cinematics.phase(sl, this, "entity.eminence.sid_kagenou.phase3");
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0), 0, 0, 0, 14f, 30, ATOMIC);
			shake(sl, 1.2f, 40, 48);
		}
		if (++t >= 70) finish();
	}

	private void atomic(ServerLevel sl) {
		if (t == 0) {
			// A 100-tick sequence: a local time stop at t = 0, motes gathering until t = 60, the
			// main blast at t = 60, smaller blasts at 74 and 88, and then a new atomicIn of 140 to
			// 199.
			TimeStop.startLocal(sl, position(), 40, 46, getUUID());
			say(sl, "entity.eminence.sid_kagenou.line.i_am");
		}
		// gather
		if (t < 60) {
			// The radius shrinks from 5.5 at t = 0 to 3.0 at t = 30 and about 0.58 at t = 59.
			// Motes move inward at speed r/8, and every 6 ticks the charge sound plays, its pitch
			// rising from 0.5 to 1.4.
			double r = 5.0 * (1 - t / 60.0) + 0.5;
			for (int i = 0; i < 6; i++) {
				Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).normalize();
				Vec3 at = position().add(0, 1.2, 0).add(d.scale(r));
				sl.sendParticles(ModParticles.ATOMIC_MOTE.get(), at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, r / 8.0);
			}
			if (t % 6 == 0) playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.4f, 0.5f + t / 60f);
		}
		// detonate
		if (t == 60) {
			say(sl, "entity.eminence.sid_kagenou.line.atomic");
			AtomicBlastEntity.detonateBoss(this, position().add(0, 1, 0), 9f, 30f);
		}
		// two follow-up blasts on each nearby player
		if (t == 74 || t == 88) {
			for (LivingEntity e : foesNear(position(), 30)) {
				if (!(e instanceof Player)) continue;
				AtomicBlastEntity.detonateBoss(this, e.position().add(0, 0.5, 0), 5f, 18f);
			}
		}
		if (++t >= 100) {
			atomicIn = 140 + random.nextInt(60);
			finish();
		}
	}

	private void arena(ServerLevel sl) {
		// Falls back to the current spot when no centre is set, as after loading a stage 3 boss
		// with no saved centre.
		if (arena == null) arena = position();
		arenaTicks++;
		// The radius shrinks by 18 blocks every 1200 ticks, from 28 down to a floor of 10.
		// arenaTicks = 600 gives 19, and it reaches 10 at 1200.
		double r = Math.max(10, 28 - arenaTicks * 18.0 / (20.0 * 60));
		if (tickCount % 4 == 0) {
			DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.62f, 0.85f, 1f), 1.8f);
			// The point count grows with the radius, 140 at r = 28 and 50 at r = 10, and the ring
			// turns slowly with tickCount.
			int n = (int) (r * 5);
			for (int i = 0; i < n; i++) {
				double a = i * Math.PI * 2 / n + tickCount * 0.01;
				sl.sendParticles(dust, arena.x + Math.cos(a) * r, arena.y + 0.3 + (i % 3) * 0.8, arena.z + Math.sin(a) * r,
						1, 0, 0.1, 0, 0);
			}
		}
		// Every 10 ticks, each player who is not in creative or spectator mode, within 80 blocks
		// of the boss and farther than r from the centre on the level plane, takes 2 magic damage
		// with invulnerability cleared. Push.set is then given 0.6 toward the centre and 0.25
		// upward.
		if (tickCount % 10 != 0) return;
		for (ServerPlayer p : sl.players()) {
			if (p.isCreative() || p.isSpectator() || p.distanceTo(this) > 80) continue;
			Vec3 off = p.position().subtract(arena).multiply(1, 0, 1);
			double d = off.length();
			if (d <= r) continue;
			p.invulnerableTime = 0;
			p.hurt(damageSources().indirectMagic(this, this), 2f);
			Vec3 in = off.normalize().scale(-0.6);
			Push.set(p, in.x, 0.25, in.z);
		}
	}

	// =================== animation ===================

	private static final RawAnimation IDLE_CID = RawAnimation.begin().thenLoop("animation.sid.idle_cid");
	private static final RawAnimation WALK_CID = RawAnimation.begin().thenLoop("animation.sid.walk_cid");
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.sid.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.sid.walk");
	private static final RawAnimation DOWNED = RawAnimation.begin().thenLoop("animation.sid.downed");
	private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.sid.death");

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// "move" blends over 4 ticks: death plays and holds, downed loops, and otherwise walk or
		// idle follows movement, using the Cid variants in stage 1.
		controllers.add(new AnimationController<>(this, "move", 4, s -> {
			if (isDeadOrDying()) return s.setAndContinue(DEATH);
			if (downed()) return s.setAndContinue(DOWNED);
			boolean cid = stage() == 1;
			return s.setAndContinue(s.isMoving() ? (cid ? WALK_CID : WALK) : (cid ? IDLE_CID : IDLE));
		}));
		// "action" returns STOP by itself, so it plays only animations triggered by name from
		// begin and dodge. mach_wind and mach hold their last frame; the rest play once.
		var action = new AnimationController<SidKagenou>(this, "action", 2, s -> PlayState.STOP);
		for (String a : new String[]{"intro", "poke", "dodge", "transform", "slash", "mach_wind", "mach", "rain",
				"doubles", "phase3", "atomic"}) {
			action.triggerableAnim(a, a.equals("mach_wind") || a.equals("mach")
					? RawAnimation.begin().thenPlayAndHold("animation.sid." + a)
					: RawAnimation.begin().thenPlay("animation.sid." + a));
		}
		controllers.add(action);
	}

	// =================== death ===================

	@Override
	protected void tickDeath() {
		// Replaces the default death tick: motes every third tick, then after 50 ticks the server
		// sends entity event 60, as vanilla tickDeath does, and removes the entity.
		if (level() instanceof ServerLevel sl && deathTime % 3 == 0) {
			sl.sendParticles(ModParticles.SHADOW_MOTE.get(), getX(), getY(0.6), getZ(), 6, 0.4, 0.7, 0.4, 0.02);
		}
		if (++deathTime >= 50 && !level().isClientSide() && !isRemoved()) {
			level().broadcastEntityEvent(this, (byte) 60);
			remove(Entity.RemovalReason.KILLED);
		}
	}

	@Override
	public void die(DamageSource source) {
		// Ends the server-wide time stop and discards doubles within 64 blocks before the normal
		// death handling.
		if (level() instanceof ServerLevel sl) {
			TimeStop.stop(sl.getServer());
			for (SidDouble d : sl.getEntitiesOfClass(SidDouble.class, getBoundingBox().inflate(64))) d.discard();
		}
		super.die(source);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("Stage", stage());
		// The centre is written only once phase3 has set it.
		if (arena != null) {
			tag.putDouble("ArenaX", arena.x); tag.putDouble("ArenaY", arena.y); tag.putDouble("ArenaZ", arena.z);
			tag.putInt("ArenaTicks", arenaTicks);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing "Stage" key reads as 0 and is raised to 1.
		entityData.set(STAGE, Math.max(1, tag.getInt("Stage")));
		if (tag.contains("ArenaX")) {
			arena = new Vec3(tag.getDouble("ArenaX"), tag.getDouble("ArenaY"), tag.getDouble("ArenaZ"));
			arenaTicks = tag.getInt("ArenaTicks");
		}
	}

	@Override
	protected List<LivingEntity> foesNear(Vec3 c, double r) {
		// Doubles are filtered out, so slash, mach, rain and the atomic follow-up blasts never
		// pick them; the ring scans players directly.
		return super.foesNear(c, r).stream().filter(e -> !(e instanceof SidDouble)).toList();
	}
}
