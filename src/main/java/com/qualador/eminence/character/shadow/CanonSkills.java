/*
 * Defines fifteen Shadow abilities as nested Ability subclasses and groups them into three
 * five-entry lists that the slot lookup maps onto consecutive slot numbers. Each constructor
 * registers an ID, an animation pair and per-stat Scaling values. Each fire method reads those
 * stats back through CastContext.stat, picks victims with ctx.targetsIn or ctx.targetsInSphere,
 * and deals damage through ctx.hit or ctx.hitTrue. Later phases run through Scheduler.after
 * lambdas that capture the context, and most of them first check that the caster is still alive.
 * The shared helpers distToSegment, shake and flash handle line hit-tests, distance-scaled screen
 * shake and a caster-only flash.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The canonical Shadow skill set. Slots 40-44 hold {@link #ALL}, 45-49 the SHIFT set and
 * 50-54 the CTRL set.
 */
public final class CanonSkills {

	private CanonSkills() {}

	/**
	 * Lowest slot of the whole span: isSlot uses it as the lower bound, and slot uses it as the
	 * base for indexing ALL.
	 */
	public static final int FIRST_SLOT = 40;

	/**
	 * A horizontal dash along the caster's yaw that ignores pitch. Everyone on the path is marked
	 * before the teleport and cut nine ticks later.
	 */
	public final static class Mach extends Ability {
		public static final String ID = "ts_mach";

		public Mach() {
			super(ID, 1, false);
			anim("iaido_stance", "iaido_draw");
            scale(Stat.DAMAGE,    Scaling.of(150, 150));
            scale(Stat.RANGE,     Scaling.of(24,  24));
            scale(Stat.MANA_COST, Scaling.of(8,   8));
            scale(Stat.COOLDOWN,  Scaling.of(20,  20));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
			Vec3 dir = Vec3.directionFromRotation(0, p.getYRot());
			Vec3 from = p.position();
			// The intended end point. For example, RANGE 24 facing due south (yaw 0) gives want =
			// from + (0, 0, 24).
			Vec3 want = from.add(dir.scale(ctx.stat(Stat.RANGE)));
            // clip to the nearest solid block so the dash never teleports the player into a wall
            BlockHitResult clip = ctx.level.clip(new net.minecraft.world.level.ClipContext(
                    from.add(0, 0.5, 0), want.add(0, 0.5, 0),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p));
            // On a miss, the clip location is the ray's end, so with nothing in the way `to` lies
            // RANGE minus 0.8 blocks ahead (23.2 for 24). On a hit, it lies 0.8 short of the wall
            // face. The 0.5 lift applied for the clip is removed again here.
            Vec3 to = clip.getLocation().subtract(0, 0.5, 0).subtract(dir.scale(0.8));
			// collect everyone along the path before the player moves
			List<LivingEntity> cut = new java.util.ArrayList<>();
			// The AABB is only a coarse prefilter. Feet positions must lie within 2 blocks of the
			// actual from→to segment, so a target 2.5 blocks to the side of the path is dropped.
			for (LivingEntity e : ctx.targetsIn(new AABB(from, to).inflate(2.0)))
				if (distToSegment(e.position(), from, to) <= 2.0) cut.add(e);
            // the slash-line: a ring where you stood + a trail from→to, drawn before the teleport
            Vec3 d = to.subtract(from);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, from.add(0, 1.0, 0).add(dir.scale(0.6)),
                    p.getYRot(), 90, 0, 2.6f, 9, 0xFFFFFFFF);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH, from.add(0, 0.9, 0),
                    (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0, 0, (float) d.length(), 14, 0xFFC8A8FF);
            // One mote burst every 1.5 blocks along the path, so a 23.2-block dash gives 16
            // bursts. A zero-length path runs no iterations.
            for (double k = 0; k < d.length(); k += 1.5) {
                Vec3 m = from.add(d.normalize().scale(k));
                ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), m.x, m.y + 1.0, m.z, 2, 0.2, 0.4, 0.2, 0.01);
            }
			// the line cleaves the world too
			BlockBreaker.line(p, ctx.level, from.add(0, 1, 0), to.add(0, 1, 0), 1.6f, 60);
			// Blocks are broken and effects spawned before this teleport, so everything is
			// anchored at the starting position.
			p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot());
			p.resetFallDistance();
			ShadowService.grantIframes(p, 12); // the iaido window: the arrival is a blink of gone-ness
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.6f, 1.6f);
			CanonSkills.shake(ctx.level, from, 14, 0.35f, 6);
			// the guard leaves the sword: the draw, a breath later, and then the cut
			float dmg = ctx.stat(Stat.DAMAGE);
			Scheduler.after(ctx.level, 7, () -> ctx.level.playSound(null, p.blockPosition(),
					SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 1.2f, 1.8f));
			// The cut uses the list gathered at cast time. Marked targets are hit wherever they
			// have moved in the meantime, and anyone who walked into the path after the cast is
			// never hit.
			Scheduler.after(ctx.level, 9, () -> {
				if (!p.isAlive()) return;
				boolean any = false;
				for (LivingEntity e : cut) {
					// Targets that died during the delay are skipped, and `any` stays false if
					// none are left, so the closing sound and shake only play when something was
					// cut.
					if (!e.isAlive()) continue;
					any = true;
					Vec3 c = e.getBoundingBox().getCenter();
					ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, c, p.getYRot(), 0, 30 + ctx.level.random.nextInt(60), 2.4f, 8, 0xFFC8A8FF);
					ctx.level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 2, 0.3, 0.3, 0.3, 0);
					ctx.hit(e, dmg);
					// the cut launches a survivor into the air
					if (e.isAlive()) {
						// Only targets that survive the hit are sent upward and handed to
						// AirCombo.
						Push.set(e, 0, 0.9, 0);
						AirCombo.launch(e, p, false);
					}
				}
				if (any) {
					ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.4f, 1.5f);
					CanonSkills.shake(ctx.level, p.position(), 20, 0.4f, 8);
				}
			});
		}
	}

	/**
	 * A full turn of eight timed slices around the caster. Each target is hit at most once.
	 */
	public final static class LongBlade extends Ability {
		public static final String ID = "ts_long_blade";

		public LongBlade() {
			super(ID, 1, false);
			anim("guard_sword", "pirouette");
            scale(Stat.DAMAGE,    Scaling.of(100, 100));
            scale(Stat.RADIUS,    Scaling.of(14,  14));
            scale(Stat.MANA_COST, Scaling.of(10,  10));
            scale(Stat.COOLDOWN,  Scaling.of(30,  30));
		}

		@Override
		public void fire(CastContext ctx) {
			// a full-circle sweep around the player; the angle gate below is horizontal
			ServerPlayer p = ctx.player;
            float r = ctx.stat(Stat.RADIUS);                 // the area reach
            float dmg = ctx.stat(Stat.DAMAGE);
            float yaw0 = p.getYRot();
            // Entity ids of targets already struck. Every slice lambda shares this set, so a
            // target inside several slice wedges takes damage only from the first slice that
            // reaches it.
            Set<Integer> done = new HashSet<>();
            BlockBreaker.sweep(ctx, p.position().add(0, 1, 0), r, 2.0f); // the ground given way
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, r, 14, 0xFF7B3CFF);
			// eight slices, 45° apart, one per tick
			for (int k = 0; k < 8; k++) {
				int kk = k;
				// Slice k runs k ticks after the cast, so the sweep takes ticks 0 through 7.
				Scheduler.after(ctx.level, k, () -> {
					if (!p.isAlive()) return;
					// The slice angles are fixed from the yaw at cast time. Turning during the
					// sweep does not rotate the remaining slices.
					float a = yaw0 + kk * 45;
					// The centre is re-read on every tick, so the sweep follows the caster if they
					// move.
					Vec3 c = p.position().add(0, 1, 0);
					for (LivingEntity e : ctx.targetsInSphere(c, r)) {
						if (done.contains(e.getId())) continue;
						Vec3 to = e.position().subtract(p.position());
						float ey = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
						// A target is skipped only if it is both more than 27° off the slice angle
						// and more than 2 blocks away horizontally (squared distance 4). Anyone
						// within 2 blocks is taken by slice 0. The wedges are 54° wide at 45°
						// spacing, so they overlap and leave no gap. Example: an entity 5 blocks
						// to the −X side has angle atan2(5, 0) = 90°, so with yaw0 = 0 it is
						// caught at slice k = 2.
						if (Math.abs(Mth.wrapDegrees(ey - a)) > 27 && to.horizontalDistanceSqr() > 4) continue;
						done.add(e.getId());
						ctx.hit(e, dmg);
						// The knockback is outward on the horizontal plane. A target directly
						// above or below normalises to zero and only gets the 0.35 upward part.
						Vec3 out = to.multiply(1, 0, 1).normalize();
						Push.push(e, out.x * 0.9, 0.35, out.z * 0.9);
						ctx.level.sendParticles(ParticleTypes.SWEEP_ATTACK, e.getX(), e.getY(0.6), e.getZ(), 1, 0, 0, 0, 0);
					}
					// the SWING, not the ring: a crescent where the blade IS, plus its streak behind
					Vec3 dir = Vec3.directionFromRotation(0, a);
					ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, c.add(dir.scale(r * 0.5)), a, 0, 0, r * 0.42f, 6, 0xFFC8A8FF);
					ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, c.add(0, 0.1, 0), a, 0, 0, r, 3, 0xFF3A2A5A);
					// Only even slices play the sweep sound, with pitches 0.6, 0.76, 0.92 and
					// 1.08.
					if (kk % 2 == 0) ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.2f, 0.6f + kk * 0.08f);
				});
			}
		}
	}

	/**
	 * Random blades fall inside a ground circle for DURATION ticks, then a ring of twelve blades
	 * lands together with one heavy centre blade.
	 */
	public final static class BladeRain extends Ability {
		public static final String ID = "ts_blade_rain";

		public BladeRain() {
			super(ID, 1, false);
			anim("raise_hand", "rain_down");
            scale(Stat.DAMAGE,   Scaling.of(50, 50));
            scale(Stat.RADIUS,   Scaling.of(8,  8));
            scale(Stat.DURATION, Scaling.of(60, 60));
            scale(Stat.MANA_COST, Scaling.of(30, 30));
            scale(Stat.COOLDOWN, Scaling.of(100,100));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
			// The centre point is fixed once at cast time. Every blade and the finale use it, even
			// if the caster moves.
			Vec3 c = Aim.ground(p, 40.0);
            float r = ctx.stat(Stat.RADIUS);
            float dmg = ctx.stat(Stat.DAMAGE);
            int dur = Math.round(ctx.stat(Stat.DURATION));
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PORTAL, c.add(0, 12, 0), 0, 0, 0, r * 0.6f, dur + 10, 0xFF7B3CFF);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c.add(0, 0.1, 0), 0, 0, 0, r, dur, 0xFF3A2A5A);
			// Blades start at tick 4 and fall every 2 ticks while t < dur. DURATION 60 gives ticks
			// 4 to 58, which is 28 blades. A DURATION of 4 or less schedules no rain, only the
			// finale.
			for (int t = 4; t < dur; t += 2) {
				final int tt = t;
				Scheduler.after(ctx.level, t, () -> {
					if (!p.isAlive()) return;
					// Taking the square root of a uniform number for the distance spreads samples
					// evenly over the disk's area. Without it, blades would crowd the centre.
					double a = ctx.level.random.nextDouble() * Math.PI * 2;
					double d = Math.sqrt(ctx.level.random.nextDouble()) * r;
					// Every third blade (t divisible by 6) is loud. With DURATION 60 that is ticks
					// 6, 12 … 54, so nine of the 28 blades.
					blade(ctx, p, c.add(Math.cos(a) * d, 0, Math.sin(a) * d), dmg, tt % 6 == 0);
				});
			}
			// when the rain ends: a ring of twelve blades, then one heavy blade at the centre
			Scheduler.after(ctx.level, dur, () -> {
				if (!p.isAlive()) return;
				// Twelve blades at 30° steps on a ring of 0.55 r. With RADIUS 8 and DAMAGE 50, the
				// ring radius is 4.4 and each blade deals 75.
				for (int k = 0; k < 12; k++) {
					double a = k * Math.PI * 2 / 12;
					blade(ctx, p, c.add(Math.cos(a) * r * 0.55, 0, Math.sin(a) * r * 0.55), dmg * 1.5f, false);
				}
				// The centre blade deals three times the damage (150 for DAMAGE 50) and is always
				// loud.
				blade(ctx, p, c, dmg * 3.0f, true);
				ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, c.add(0, 0.1, 0), 0, 0, 0, r * 1.2f, 14, 0xFFC8A8FF);
				ctx.level.playSound(null, BlockPos.containing(c), ModSounds.IMPACT_EXPLOSION.get(), SoundSource.PLAYERS, 1.8f, 1.05f);
				CanonSkills.shake(ctx.level, c, 24, 0.5f, 10);
			});
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.4f, 0.7f);
		}

		/**
		 * Resolves one strike. It drops the sample point onto the ground, damages, shows debris,
		 * carves a small sphere and may play a sound.
		 */
		private static void blade(CastContext ctx, ServerPlayer p, Vec3 sample, float dmg, boolean loud) {
			// the blade falls onto the GROUND under the circle's sample, not onto its raw y
			BlockHitResult col = ctx.level.clip(new net.minecraft.world.level.ClipContext(
					sample.add(0, 6, 0), sample.add(0, -6, 0),
					net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, p));
			// The downward ray spans 6 blocks above and below. If it finds no collider, the blade
			// lands at the sample's own height.
			Vec3 at = col.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? sample : col.getLocation();
			// a vertical streak dropping onto the strike point
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, at.add(0, 12, 0), 0, 90, 0, 12f, 4, 0xFFC8A8FF);
            // The hit sphere sits 0.8 above the strike point with radius 1.9. Nothing records
            // earlier hits, so a target under several blades takes every one of them.
            for (LivingEntity e : ctx.targetsInSphere(at.add(0, 0.8, 0), 1.9))
                ctx.hit(e, dmg);
			// the contact gouges the world the steel landed on
			BlockState ground = ctx.level.getBlockState(
					net.minecraft.core.BlockPos.containing(at.x, at.y - 0.3, at.z));
			// Debris particles use the state of the block 0.3 below the strike and are skipped
			// when that block is air.
			if (!ground.isAir())
				ctx.level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
						ParticleTypes.BLOCK, ground), at.x, at.y + 0.1, at.z, 8, 0.25, 0.05, 0.25, 0.2);
			ctx.level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.3, at.z, 4, 0.2, 0.1, 0.2, 0.3);
			// subsurface clear where it landed
			BlockBreaker.sphere(p, ctx.level, at, 1.2f, 60);
			// only loud blades make a sound, with a random pitch
			if (loud) ctx.level.playSound(null, BlockPos.containing(at),
					ModSounds.SLASH.get(), SoundSource.PLAYERS, 0.9f, 0.8f + ctx.level.random.nextFloat() * 0.5f);
		}
	}

	/**
	 * Hides the caster, speeds them up, boosts their damage for DURATION ticks, and makes nearby
	 * mobs drop them as a target.
	 */
	public final static class Lurk extends Ability {
		public static final String ID = "ts_lurk";

		public Lurk() {
			super(ID, 1, false);
			anim("crouch", "crouch");
            scale(Stat.DURATION,  Scaling.of(400, 400));
            scale(Stat.MANA_COST, Scaling.of(20,  20));
            scale(Stat.COOLDOWN,  Scaling.of(200, 200));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            int dur = Math.round(ctx.stat(Stat.DURATION));
			// The arguments are duration, amplifier 0, not ambient, particles hidden and icon
			// shown. The same pattern is used for the speed effect below.
			p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, dur, 0, false, false, true));
			// Amplifier 1 is Speed II.
			p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 1, false, false, true));
			// Uses the same DURATION as the two effects, so all three end together.
			ShadowService.grantDamageBuff(p, 2.0f, dur);
			ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX(), p.getY(1.0), p.getZ(), 40, 0.4, 0.8, 0.4, 0.03);
			ctx.level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY(0.5), p.getZ(), 30, 0.6, 0.5, 0.6, 0.02);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, 3.0f, 10, 0xFF3A2A5A);
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 0.6f);
			// mobs hunting the player lose their target
			for (Mob m : ctx.level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(32), m -> m.getTarget() == p))
				m.setTarget(null);
		}
	}

	/**
	 * A channelled thrust. Everyone near a straight ray along the full look direction, pitch
	 * included, takes true damage, and a secondary blast fires where the ray meets a block.
	 */
	public final static class AtomicRay extends Ability {
		public static final String ID = "ts_atomic_ray";

		public AtomicRay() {
			// The third argument is true here and for MoonCleaver only. These are the two
			// abilities that override channelTicks and the channel hooks.
			super(ID, 1, true);
			anim("charge_thrust", "thrust");
            scale(Stat.DAMAGE,    Scaling.of(1500, 1500));
            scale(Stat.RANGE,     Scaling.of(80,   80));
            scale(Stat.MANA_COST, Scaling.of(80,   80));
            scale(Stat.COOLDOWN,  Scaling.of(160,  160));
		}

		@Override
		public int channelTicks(AbilityStats stats) {
			// A fixed 16-tick channel, independent of the stats passed in.
			return 16;
		}

		@Override
		public void onChannelStart(CastContext ctx, int total) {
			ServerPlayer p = ctx.player;
			// The aura is given the channel total plus 4 and attached to the caster, so it follows
			// them through the wind-up.
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(), 0, 0, 0, 1.4f, total + 4, 0xFF9FD8FF)
					.attachTo(p);
			ctx.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_START.get(), SoundSource.PLAYERS, 1.5f, 1.4f);
		}

		@Override
		public void onChannelTick(CastContext ctx, int tick, int total) {
			// motes drawn INTO the cast point
			ServerPlayer p = ctx.player;
			// The gather point is one block along the look vector from the eye, dropped 0.3.
			Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(1.0)).add(0, -0.3, 0);
			net.minecraft.util.RandomSource r = ctx.level.random;
			for (int i = 0; i < 4; i++) {
				Vec3 from = hand.add((r.nextDouble() - 0.5) * 5, (r.nextDouble() - 0.5) * 4, (r.nextDouble() - 0.5) * 5);
				Vec3 v = hand.subtract(from);
				// With a count of 0, sendParticles treats the three offsets as a motion vector
				// scaled by the last argument. Each mote spawns up to 2.5 blocks away and moves
				// toward the hand.
				ctx.level.sendParticles(ModParticles.ATOMIC_MOTE.get(), from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.12);
			}
			// The "full" cue plays once, four ticks before the channel total.
			if (tick == total - 4)
				ctx.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_FULL.get(), SoundSource.PLAYERS, 1.2f, 1.5f);
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            float range = ctx.stat(Stat.RANGE);
			Vec3 eye = p.getEyePosition();
			Vec3 look = p.getLookAngle();
			// The end point uses the full look vector, so aiming up or down tilts the whole ray.
			Vec3 end = eye.add(look.scale(range));
			// the ray: every target within 2 blocks of the line takes true damage
            for (LivingEntity e : ctx.targetsIn(new AABB(eye, end).inflate(2.0)))
				if (distToSegment(e.getBoundingBox().getCenter(), eye, end) <= 2.0) ctx.hitTrue(e, ctx.stat(Stat.DAMAGE));
			// This clip only decides where the secondary blast lands. The damage loop above
			// ignores blocks, so targets behind walls within 2 blocks of the line are still
			// struck.
			BlockHitResult first = ctx.level.clip(new net.minecraft.world.level.ClipContext(eye, end,
					net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, p));
			// the line carves the world; the impact point bursts
			BlockBreaker.line(p, ctx.level, eye.add(look.scale(2)), end, 2.0f, 60);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.2, 0),
					p.getYRot(), p.getXRot(), 0, range, 18, 0xFF9FD8FF);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.2, 0),
					p.getYRot(), p.getXRot(), 0, range, 10, 0xFFFFFFFF);
			// a ring flash at the muzzle, facing along the ray
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, eye.add(look.scale(1.5)),
					p.getYRot(), 90 + p.getXRot(), 0, 3f, 10, 0xFF9FD8FF);
			// Motes every 2 blocks from 2 up to RANGE. With 80 that is 39 bursts.
			for (double d = 2; d < range; d += 2) {
				Vec3 m = eye.add(look.scale(d));
				ctx.level.sendParticles(ModParticles.ATOMIC_MOTE.get(), m.x, m.y, m.z, 2, 0.2, 0.2, 0.2, 0.02);
			}
			// The blast needs a block hit more than 6 blocks from the eye, so a wall at
			// point-blank range gets no detonation. It deals a quarter of DAMAGE (375 for 1500) in
			// radius 5.
			if (first.getType() != net.minecraft.world.phys.HitResult.Type.MISS
					&& first.getLocation().distanceTo(eye) > 6)
				AtomicBlastEntity.detonate(p, first.getLocation(), 5.0f, ctx.stat(Stat.DAMAGE) * 0.25f, false, ID);
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5f, 0.7f);
			CanonSkills.shake(ctx.level, p.position(), 40, 0.7f, 12);
			CanonSkills.flash(p, 0.3f, 6);
			ShadowService.grantIframes(p, 10);
		}
	}

	/**
	 * Detonations are chained over the nearest targets in range, one every five ticks.
	 */
	public final static class Recursion extends Ability {
		public static final String ID = "ts_recursion";

		public Recursion() {
			super(ID, 1, false);
			anim("order_ready", "order_point");
            scale(Stat.DAMAGE,    Scaling.of(400, 400));
            scale(Stat.RADIUS,    Scaling.of(40,  40));
            scale(Stat.COUNT,     Scaling.of(8,   8));
            scale(Stat.MANA_COST, Scaling.of(60,  60));
            scale(Stat.COOLDOWN,  Scaling.of(80,  80));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
			List<LivingEntity> prey = new java.util.ArrayList<>(ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS)));
			// Sorted by squared distance to the caster, so blast order runs nearest first.
			prey.sort(Comparator.comparingDouble(p::distanceToSqr));
            // The count is at least 1 but never more than the targets found. COUNT 8 with three
            // targets gives 3. With no targets the loop does nothing and only the sound plays.
            int n = Math.min(prey.size(), Math.max(1, Math.round(ctx.stat(Stat.COUNT))));
            // Unlike most abilities here, this multiplies in ShadowService.damageMultiplier. It is
            // taken once at cast time.
            float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
			ctx.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_START.get(), SoundSource.PLAYERS, 1.5f, 1.2f);
			// nearest first, one blast every 5 ticks
			for (int i = 0; i < n; i++) {
				final LivingEntity t = prey.get(i);
				ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, t.position().add(0, 0.1, 0), 0, 0, 0, 2.2f, 6 + i * 5, 0xFF9FD8FF);
				ctx.level.sendParticles(ModParticles.ATOMIC_MOTE.get(), t.getX(), t.getY(1.2), t.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
				// Blast i fires at tick 4 + 5i, so the default eight land at ticks 4, 9 … 39.
				Scheduler.after(ctx.level, 4 + i * 5, () -> {
					// Each blast rechecks both caster and target. A target killed by an earlier
					// blast's area is skipped, and its position is read when the blast fires, so
					// it follows a moving target.
					if (p.isAlive() && t.isAlive())
						AtomicBlastEntity.detonate(p, t.position().add(0, 1, 0), 4.5f, dmg, false, ID);
				});
			}
		}
	}

	/**
	 * A wire cast along the look direction. It either yanks and launches the first hittable
	 * entity, or tells the client where to anchor on a block.
	 */
	public final static class SlimeWire extends Ability {
		public static final String ID = "ts_slime_wire";

		public SlimeWire() {
			super(ID, 1, false);
			anim("throw_ready", "throw");
            scale(Stat.DAMAGE,   Scaling.of(60, 60));
            scale(Stat.RANGE,    Scaling.of(40, 40));
            scale(Stat.MANA_COST, Scaling.of(5,  5));
            scale(Stat.COOLDOWN,  Scaling.of(12, 12));
		}

		@Override
		public void fire(CastContext ctx) {
			// a hit target is pulled to you; otherwise the wire latches onto the block it hit
			ServerPlayer p = ctx.player;
			Vec3 eye = p.getEyePosition();
			Vec3 end = eye.add(p.getLookAngle().scale(ctx.stat(Stat.RANGE)));
			BlockHitResult block = ctx.level.clip(new net.minecraft.world.level.ClipContext(eye, end,
					net.minecraft.world.level.ClipContext.Block.COLLIDER,
					net.minecraft.world.level.ClipContext.Fluid.NONE, p));
			// On a miss this is the ray's end point, so `stop` always bounds the entity search
			// below.
			Vec3 stop = block.getLocation();
			// Entities are searched only between the eye and `stop`, so nobody behind the blocking
			// wall can be hooked. The filter keeps living entities that CastContext.canHit allows.
			EntityHitResult ent = ProjectileUtil.getEntityHitResult(ctx.level, p, eye, stop,
					p.getBoundingBox().expandTowards(stop.subtract(eye)).inflate(1.5),
					e -> e instanceof LivingEntity le && CastContext.canHit(p, le));
			Vec3 to = ent != null ? ent.getLocation() : stop;
			// the wire: a streak of slime from the hand to the strike point
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0),
					p.getYRot(), p.getXRot(), 0, (float) to.distanceTo(eye), 6, 0xFF3A2A5A);
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.2f, 0.6f);
			if (ent != null && ent.getEntity() instanceof LivingEntity t) {
				// The pull target is 2.2 blocks ahead of the eye on the horizontal plane.
				Vec3 dest = p.getEyePosition().add(Vec3.directionFromRotation(0, p.getYRot()).scale(2.2));
				// The horizontal velocity is 0.24 of the offset, and the vertical part is 0.22 of
				// it plus 0.55, floored at 0.5. A target level with the destination gets 0.55
				// upward, and one 3 blocks above it gets max(0.5, −0.11) = 0.5.
				Vec3 pull = dest.subtract(t.position());
				// pull toward a point in front of you, always with some lift
				Push.set(t, pull.x * 0.24, Math.max(0.5, pull.y * 0.22 + 0.55), pull.z * 0.24);
				ctx.hit(t, ctx.stat(Stat.DAMAGE));
				if (t.isAlive()) AirCombo.launch(t, p, false);
				ctx.level.sendParticles(ParticleTypes.ITEM_SLIME, t.getX(), t.getY(0.6), t.getZ(), 12, 0.3, 0.4, 0.3, 0.1);
			} else if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
				// the latch: tell the client the anchor point and the wire length
				float len = (float) stop.distanceTo(p.position().add(0, 1, 0));
				net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
						new Payloads.WireAnchor((float) stop.x, (float) stop.y, (float) stop.z, len));
				// Fall distance is cleared only on a successful latch.
				p.resetFallDistance();
			} else {
				// nothing hit: a negative length clears the anchor
				net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
						new Payloads.WireAnchor(0, 0, 0, -1));
			}
		}
	}

	/**
	 * Fully heals the caster and allied players in range, then strips their non-beneficial effects
	 * and fire.
	 */
	public final static class Healing extends Ability {
		public static final String ID = "ts_healing";

		public Healing() {
			super(ID, 1, false);
			anim("raise_both", "atomic_release");
            scale(Stat.RADIUS,   Scaling.of(16,  16));
            scale(Stat.MANA_COST, Scaling.of(30,  30));
            scale(Stat.COOLDOWN,  Scaling.of(200, 200));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player; // mend yourself and your allies, burn the poison off them
            // The radius inflates a box, so players in the box corners, up to about 1.7·r away,
            // are still included.
            float r = ctx.stat(Stat.RADIUS);
			for (Player o : ctx.level.getEntitiesOfClass(Player.class, p.getBoundingBox().inflate(r)))
				if (o == p || Factions.sameSide(p, o) || o.isAlliedTo(p)) {
					// Health is set straight to max. The cleanse below collects the matching
					// effects into a list before removing them, so removeEffect never changes the
					// effect collection while it is being streamed.
					o.setHealth(o.getMaxHealth());
					// the cleanse strips ONLY harmful effects — beneficial ones stay
                    o.getActiveEffects().stream()
                            .filter(ef -> !ef.getEffect().value().isBeneficial())
							.map(net.minecraft.world.effect.MobEffectInstance::getEffect)
							.toList().forEach(o::removeEffect);
					o.clearFire();
					ctx.level.sendParticles(ParticleTypes.HEART, o.getX(), o.getY(1.2), o.getZ(), 6, 0.4, 0.4, 0.4, 0.02);
					ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), o.getX(), o.getY(1.0), o.getZ(), 20, 0.4, 0.6, 0.4, 0.1);
				}
			// The ring is drawn at the caster even when nobody else qualified.
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, r, 20, 0xFF9FE8C0);
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 1.4f);
		}
	}

	/**
	 * Summons COUNT shadow-soldier clones, spaced evenly on a circle of radius 2 around the
	 * caster.
	 */
	public final static class Doubles extends Ability {
		public static final String ID = "ts_doubles";

		public Doubles() {
			super(ID, 1, false);
			anim("mist_spread", "mist_spread");
            scale(Stat.DAMAGE,    Scaling.of(40,  40));
            scale(Stat.COUNT,     Scaling.of(4,   4));
            scale(Stat.DURATION,  Scaling.of(600, 600));
            scale(Stat.MANA_COST, Scaling.of(40,  40));
            scale(Stat.COOLDOWN,  Scaling.of(300, 300));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            // clones summoned in a circle around the player
            int n = Math.max(1, Math.round(ctx.stat(Stat.COUNT)));
            float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
			for (int i = 0; i < n; i++) {
				// Clone i sits at angle 2πi/n. With n = 4, the offsets are (2, 0), (0, 2), (−2, 0)
				// and (0, −2).
				double a = Math.PI * 2 * i / n;
				Vec3 at = p.position().add(Math.cos(a) * 2, 0, Math.sin(a) * 2);
                // Damage includes the caster's multiplier, read once, and the lifetime is the
                // rounded DURATION.
                ShadowSoldier s = ShadowSoldier.summon(p, at, dmg, 200, Math.round(ctx.stat(Stat.DURATION)));
				// summon may return null. In that case no clone is marked, but the particles for
				// that spot still spawn.
				if (s != null) s.makeClone();
				ctx.level.sendParticles(ParticleTypes.ITEM_SLIME, at.x, at.y + 1, at.z, 16, 0.3, 0.6, 0.3, 0.05);
				ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), at.x, at.y + 1, at.z, 20, 0.3, 0.8, 0.3, 0.02);
			}
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.5f, 0.8f);
		}
	}

	/**
	 * Damage, speed and jump buffs plus visuals for DURATION ticks, with sparks that keep
	 * following the caster.
	 */
	public final static class Overflow extends Ability {
		public static final String ID = "ts_overflow";

		public Overflow() {
			super(ID, 1, false);
			anim("dawn_raise", "dawn_raise");
            scale(Stat.DURATION,  Scaling.of(600, 600));
            scale(Stat.MANA_COST, Scaling.of(50, 50));
            scale(Stat.COOLDOWN,  Scaling.of(900, 900));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            int dur = Math.round(ctx.stat(Stat.DURATION));
			// damage surge + speed + jump, and the pillar of light
			ShadowService.grantDamageBuff(p, 1.0f, dur);
			// Amplifier 2 is Speed III. The jump effect below uses amplifier 1, which is level II.
			p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 2, false, false, true));
			p.addEffect(new MobEffectInstance(MobEffects.JUMP, dur, 1, false, false, true));
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(), 0, 0, 0, 2.0f, 30, 0xFFC8A8FF);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, 9.0f, 16, 0xFFC8A8FF);
			// The attached aura is capped at 200 even when the buff runs longer.
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(), 0, 0, 0, 1.2f,
					Math.min(dur, 200), 0xFFC8A8FF).attachTo(p);
			CanonSkills.shake(ctx.level, p.position(), 16, 0.35f, 10);
			ctx.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_FULL.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
			// motes ride you the whole window
			for (int t = 0; t < dur; t += 10)
				Scheduler.after(ctx.level, t, () -> {
					// All spark tasks are queued at cast time, one every 10 ticks. DURATION 600
					// puts 60 tasks in the scheduler. Each one skips if the caster has died.
					if (p.isAlive())
						ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), p.getX(), p.getY(1.0), p.getZ(), 4, 0.3, 0.6, 0.3, 0.05);
				});
		}
	}

	/**
	 * Shortest distance from point p to segment ab, used by the line-shaped hit tests in Mach,
	 * AtomicRay and MoonCleaver.
	 */
	static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		// The projection parameter is clamped to [0, 1] so points beyond either end measure to
		// that endpoint. A near-zero segment uses t = 0, the distance to a. Example: a = (0,0,0),
		// b = (10,0,0), p = (4,3,0) gives t = 0.4 and distance 3, while p = (−2,0,0) clamps to t =
		// 0 and gives 2.
		double t = ab.lengthSqr() < 1.0E-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
		return p.distanceTo(a.add(ab.scale(t)));
	}

	// ---- screen shake, scaled by closeness ----

	static void shake(ServerLevel sl, Vec3 at, double range, float strength, int ticks) {
		// Every player in the level within `range` gets a shake that falls off linearly with
		// distance. With range 14 and strength 0.35, a player 7 blocks away gets 0.175, and one at
		// 14 or more gets nothing.
		for (ServerPlayer pl : sl.players()) {
			double d = pl.position().distanceTo(at);
			if (d < range)
				net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pl,
						new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, (float) (strength * (1 - d / range)), ticks));
		}
	}

	/**
	 * Sent to the one given player only, at full strength with no falloff.
	 */
	static void flash(ServerPlayer p, float strength, int ticks) {
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
				new Payloads.ScreenFx(Payloads.ScreenFx.FLASH, strength, ticks));
	}

	/**
	 * Starts right after the five ALL slots, so the SHIFT and ALL ranges touch without overlap.
	 */
	public static final int SHIFT_SLOT = 45; // 45-49 = the SHIFT set
	/**
	 * These static lists are built in declaration order: SHIFT, then CTRL, then ALL further down.
	 * Every ability here is a single shared instance.
	 */
	public static final List<Ability> SHIFT = List.of(
			new Mach(), new LongBlade(), new BladeRain(), new Lurk(), new AtomicRay());

	/**
	 * Starts right after the five SHIFT slots. Its end, CTRL_SLOT + CTRL.size(), is the upper
	 * bound that isSlot uses.
	 */
	public static final int CTRL_SLOT = 50; // 50-54 = the CTRL set
	public static final java.util.List<Ability> CTRL = java.util.List.of(
			new Scythe(), new SlimeArmour(), new Assemble(), new Sense(), new MoonCleaver());

	/** whether the slot belongs to any of the three sets */
	public static boolean isSlot(int slot) {
		// Checks only the overall span from FIRST_SLOT to the end of CTRL. This assumes the three
		// ranges are contiguous, so a number inside the span that no list covers would pass here
		// while slot returns null.
		return slot >= FIRST_SLOT && slot < CTRL_SLOT + CTRL.size();
	}

	public static Ability slot(int slot) {
		// Ranges are tested CTRL first, then SHIFT, then ALL. Example: 52 → CTRL index 2
		// (Assemble), 47 → SHIFT index 2 (BladeRain), 41 → ALL index 1 (SlimeWire). Anything
		// outside all three ranges returns null.
		if (slot >= CTRL_SLOT && slot < CTRL_SLOT + CTRL.size()) return CTRL.get(slot - CTRL_SLOT);
		if (slot >= SHIFT_SLOT && slot < SHIFT_SLOT + SHIFT.size()) return SHIFT.get(slot - SHIFT_SLOT);
		if (slot >= FIRST_SLOT && slot < FIRST_SLOT + ALL.size()) return ALL.get(slot - FIRST_SLOT);
		return null;
	}

	/**
	 * Declared last, so it is built after SHIFT and CTRL. slot and isSlot read the lists only when
	 * called.
	 */
	public static final java.util.List<Ability> ALL = java.util.List.of(
			new Recursion(), new SlimeWire(), new Healing(), new Doubles(), new Overflow());

	/**
	 * A horizontal 140° cone sweep that drags victims toward a point in front of the caster,
	 * followed six ticks later by a second swing that launches the survivors.
	 */
	public final static class Scythe extends Ability {
		public static final String ID = "ts_scythe";

		public Scythe() {
			super(ID, 1, false);
			anim("slash_big", "slash_big");
            scale(Stat.DAMAGE,    Scaling.of(120, 120));
            scale(Stat.RADIUS,    Scaling.of(10,  10));
            scale(Stat.MANA_COST, Scaling.of(10,  10));
            scale(Stat.COOLDOWN,  Scaling.of(24,  24));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            float r = ctx.stat(Stat.RADIUS);
            float dmg = ctx.stat(Stat.DAMAGE);
			Vec3 eye = p.getEyePosition();
			// Yaw only, so the cone and the pull point stay level whatever the pitch.
			Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
			// the REAP cone: every soul before you takes the first sweep; the scythe also drags the
			// crowd IN toward the blade
			List<LivingEntity> reaped = new java.util.ArrayList<>();
			for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 1, 0), r)) {
				Vec3 to = e.position().subtract(p.position()).multiply(1, 0, 1);
				// A target is skipped only if it is farther than √2 horizontally and its direction
				// is more than 70° off the look (dot < cos 70° ≈ 0.342). Anyone hugging the caster
				// is always reaped.
				if (to.lengthSqr() > 2 && to.normalize().dot(look) < Math.cos(Math.toRadians(70))) continue;
				ctx.hit(e, dmg);
				reaped.add(e);
				// Each target gets a quarter of its offset to the point 2 blocks ahead as
				// horizontal velocity. A target 6 blocks straight ahead gets 1.0 back toward the
				// caster, and one 1 block ahead gets 0.25 forward.
				Vec3 in = p.position().add(look.scale(2)).subtract(e.position()).multiply(0.25, 0, 0.25);
				Push.set(e, in.x, 0.25, in.z);
			}
			// the arc out front + the counter-arc, both lowered below eye height
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(2)).add(0, -0.4, 0),
					p.getYRot(), 0, 15, r * 0.45f, 9, 0xFF7B3CFF);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, eye.add(look.scale(2.4)).add(0, -0.4, 0),
					p.getYRot(), 0, -15, r * 0.4f, 9, 0xFFC8A8FF);
			// the ground is reaped along with the men
			BlockBreaker.cone(ctx, eye, look, r, 70);
			ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.6f, 0.5f);
			// the follow-up swing: hits the reaped targets still close by and launches them
			Scheduler.after(ctx.level, 6, () -> {
				if (!p.isAlive()) return;
				ShadowService.playAnim(p, "slash");
				// Heading is re-read at the follow-up, so the second arc faces wherever the caster
				// turned.
				Vec3 f = Vec3.directionFromRotation(0, p.getYRot());
				ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC,
						p.getEyePosition().add(f.scale(1.6)).add(0, -0.7, 0),
						p.getYRot(), 0, 165, r * 0.3f, 8, 0xFFC8A8FF);
				boolean first = true;
				for (LivingEntity e : reaped) {
					// Only reaped targets still alive within 0.6 r + 2 (8 blocks for RADIUS 10)
					// take the 60% follow-up (72 for DAMAGE 120).
					if (!e.isAlive() || e.distanceTo(p) > r * 0.6f + 2) continue;
					ctx.hit(e, dmg * 0.6f);
					if (e.isAlive()) {
						Push.set(e, 0, 0.95, 0);
						// Only the first launched target can get true, and only if the caster is
						// not sneaking at that moment. Everyone after it gets false.
						AirCombo.launch(e, p, first && !p.isShiftKeyDown());
						first = false;
					}
				}
				ctx.level.playSound(null, p.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.3f, 0.9f);
			});
		}
	}

	/**
	 * DURATION ticks of invulnerability frames and resistance, plus a damaging aura that pulses
	 * around the caster.
	 */
	public final static class SlimeArmour extends Ability {
		public static final String ID = "ts_slime_armour";

		public SlimeArmour() {
			super(ID, 1, false);
			anim("arms_cross", "arms_cross");
            scale(Stat.DURATION,  Scaling.of(100, 100));
            scale(Stat.MANA_COST, Scaling.of(20,  20));
            scale(Stat.COOLDOWN,  Scaling.of(240, 240));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            int dur = Math.round(ctx.stat(Stat.DURATION));
			// The iframes use the same `dur` as the resistance and the pulses.
			ShadowService.grantIframes(p, dur);
			// Amplifier 4 is Resistance V, 20% per level, which cancels ordinary damage entirely
			// while it lasts.
			p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 4, false, false, true));
			// every 5 ticks the armour hits everyone within 2.2 blocks
			for (int t = 0; t < dur; t += 5)
				Scheduler.after(ctx.level, t, () -> {
					// Pulses run every 5 ticks from 0 to below `dur`, so DURATION 100 gives 20
					// pulses.
					if (!p.isAlive()) return;
					ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX(), p.getY(1.0),
							p.getZ(), 6, 0.4, 0.7, 0.4, 0.01);
					// The fixed 20 damage ignores the stat table. A target that stays within 2.2
					// blocks of the caster's chest takes all 20 pulses.
					for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 1, 0), 2.2))
						ctx.hit(e, 20f);
				});
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.4f, 0.6f);
		}
	}

	/**
	 * Summons the seven named soldiers in an arc in front of the caster and announces it to every
	 * player on the server.
	 */
	public final static class Assemble extends Ability {
		public static final String ID = "ts_assemble";

		public Assemble() {
			super(ID, 1, false);
			anim("command_ready", "command_sweep");
            scale(Stat.DAMAGE,    Scaling.of(60,   60));
            scale(Stat.DURATION,  Scaling.of(1200, 1200));
            scale(Stat.MANA_COST, Scaling.of(60,   60));
            scale(Stat.COOLDOWN,  Scaling.of(1200, 1200));
		}

		@Override
		public void fire(CastContext ctx) {
			// the seven are summoned in an arc in front of the player, each geared and named
            ServerPlayer p = ctx.player;
            // Damage includes the caster's multiplier and is taken once for all seven.
            float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
			for (int i = 0; i < SEVEN.length; i++) {
				// Offsets run (i − 3)·0.35 rad, from −1.05 to +1.05 rad (about ±60°) around the
				// yaw, so index 3 stands straight ahead.
				double a = (i - 3) * 0.35 + Math.toRadians(p.getYRot());
				// (sin(−a), cos(a)) is the game's forward vector for yaw a, at a distance of 3
				// blocks.
				Vec3 at = p.position().add(Math.sin(-a) * 3, 0, Math.cos(a) * 3);
                ShadowSoldier s = ShadowSoldier.summon(p, at, dmg, 300, Math.round(ctx.stat(Stat.DURATION)));
				if (s != null) {
                    for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET,
                            net.minecraft.world.entity.EquipmentSlot.MAINHAND}) {
                        // Gear is looked up per slot and name key, and drop chance 0 keeps it from
                        // dropping.
                        s.setItemSlot(slot, SlimeGear.display(slot, SEVEN[i]));
                        s.setDropChance(slot, 0.0f);
                    }
					// The translation key is built from the same name key used for the gear.
					s.setCustomName(net.minecraft.network.chat.Component.translatable(
							"character.eminence." + SEVEN[i]));
					s.setCustomNameVisible(true);
					ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), at.x, at.y + 1, at.z, 30, 0.3, 0.8, 0.3, 0.03);
				}
			}
			// The true flag shows the announcement on every player's action bar instead of in
			// chat.
			p.serverLevel().getServer().getPlayerList().broadcastSystemMessage(
					net.minecraft.network.chat.Component.translatable("ts.eminence.assemble")
							.withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
			ctx.level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_SUMMON, net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.7f);
		}

		/** name keys of the seven summons, in summon order */
        private static final String[] SEVEN = {"alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta"};
    }

	/**
	 * Makes every living entity in range glow for DURATION ticks and reports the count to the
	 * caster.
	 */
	public final static class Sense extends Ability {
		public static final String ID = "ts_sense";

		public Sense() {
			super(ID, 1, false);
			anim("conduct", "conduct");
            scale(Stat.RADIUS,    Scaling.of(64,  64));
            scale(Stat.DURATION,  Scaling.of(600, 600));
            scale(Stat.MANA_COST, Scaling.of(5,   5));
            scale(Stat.COOLDOWN,  Scaling.of(100, 100));
		}

		@Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            float r = ctx.stat(Stat.RADIUS);
            int n = 0;
            // every living thing in range glows; the count is shown to the caster
            for (LivingEntity e : ctx.level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r), e -> e != p)) {
                // The box inflated by RADIUS covers every living entity except the caster, players
                // and allies included, with no canHit filter.
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, Math.round(ctx.stat(Stat.DURATION)), 0, false, false));
				// The count shown to the caster is every entity that was given the effect.
				n++;
			}
			// The ring is capped at 40 so a large RADIUS such as 64 does not draw an oversized
			// ring.
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.2, 0), 0, 0, 0, Math.min(r, 40), 30, 0xFFC8A8FF);
			p.displayClientMessage(net.minecraft.network.chat.Component.translatable("ts.eminence.sense", n)
					.withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
			ctx.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.5f, 1.6f);
		}
	}

	/**
	 * A channelled greatsword slam along a horizontal line, followed by staggered shockwave rings
	 * that toss targets upward.
	 */
	public final static class MoonCleaver extends Ability {
		public static final String ID = "ts_moon_cleaver";

		public MoonCleaver() {
			super(ID, 1, true);
			anim("charge_overhead", "slash_big");
            scale(Stat.DAMAGE,    Scaling.of(800, 800));
            scale(Stat.RANGE,     Scaling.of(40,  40));
            scale(Stat.MANA_COST, Scaling.of(60,  60));
            scale(Stat.COOLDOWN,  Scaling.of(140, 140));
		}

		@Override
		public int channelTicks(AbilityStats stats) {
			// A fixed 14-tick channel.
			return 14;
		}

		@Override
		public void onChannelStart(CastContext ctx, int total) {
			ServerPlayer p = ctx.player;
			// the greatsword rises over the wind-up
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_RISE,
					p.position(), p.getYRot(), 0, 0, ctx.stat(Stat.RANGE) * 0.4f, total + 4, 0xFF7B3CFF);
		}

        @Override
		public void fire(CastContext ctx) {
			ServerPlayer p = ctx.player;
            float len = ctx.stat(Stat.RANGE);
            float dmg = ctx.stat(Stat.DAMAGE);
			Vec3 dir = Vec3.directionFromRotation(0, p.getYRot());
			Vec3 from = p.position();
			// Yaw only, so the line runs level from the feet for RANGE blocks.
			Vec3 to = from.add(dir.scale(len));
			// the slam along the whole line
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_SLAM, from, p.getYRot(), 0, 0,
					len, 26, 0xFF7B3CFF);
			// The box is widened 3 horizontally and 4 vertically. Targets then need their feet
			// within 3 blocks of the segment.
			for (LivingEntity e : ctx.targetsIn(new AABB(from, to).inflate(3, 4, 3)))
				if (distToSegment(e.position(), from, to) <= 3) ctx.hit(e, dmg);
			// Carving starts 2 blocks ahead, leaving the ground at the caster's feet intact.
			BlockBreaker.line(p, ctx.level, from.add(dir.scale(2)), to, 2.5f, 60);
			ctx.level.playSound(null, p.blockPosition(), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 2.2f, 0.9f);
			shake(ctx.level, from, 48, 1.0f, 18);
			flash(p, 0.25f, 5);
			// shockwaves along the struck line, one every 4 blocks
			for (int k = 1; k * 4 <= len; k++) {
				// Shockwave k sits 4k blocks out while 4k ≤ RANGE. RANGE 40 gives ten points at 4,
				// 8 … 40.
				final Vec3 at = from.add(dir.scale(k * 4));
				// Wave k fires at tick 2 + k, so they roll outward one per tick from tick 3.
				// Unlike most deferred steps, these do not check that the caster is alive.
				Scheduler.after(ctx.level, 2 + k, () -> {
					ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 4.5f, 10, 0xFFC8A8FF);
					BlockState ground = ctx.level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
					if (!ground.isAir()) ctx.level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
							ParticleTypes.BLOCK, ground), at.x, at.y + 0.2, at.z, 20, 1.2, 0.1, 1.2, 0.35);
					ctx.level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
					// The shockwaves only push targets upward and deal no damage. The slam above
					// is the only hit.
					for (LivingEntity e : ctx.targetsInSphere(at, 4.0)) Push.push(e, 0, 0.6, 0);
				});
			}
		}
	}
}
