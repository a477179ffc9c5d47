package com.qualador.eminence.character.alpha;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * ELEGANT THRUST — a chargeable rapid lunge. Each cast fires a series of
 * thrusts along the look direction, staggered in time; charging adds up to two
 * more thrusts. Each thrust hits targets close to its line.
 */
public final class ElegantThrust extends Ability {
	public static final String ID = "elegant_thrust";

	public ElegantThrust() {
		super(ID, 1, false);
		anim("en_garde", "fencing_lunge");
		scale(Stat.DAMAGE, Scaling.of(7, 15, 1.1f));   // per thrust
		scale(Stat.RANGE, Scaling.of(4.5f, 9.0f));     // reach
		scale(Stat.COUNT, Scaling.of(2, 3.6f));        // thrusts per press
		scale(Stat.MANA_COST, Scaling.of(8, 5));
		scale(Stat.COOLDOWN, Scaling.of(18, 12));      // 0.9s → 0.6s base
	}

	/**
	 * The COUNT row is shown only once it floors above 1.
	 */
	@Override public boolean shows(Stat stat, AbilityStats stats) { return stat != Stat.COUNT || stats.floor(Stat.COUNT) > 1; }

	@Override public int chargeMin(AbilityStats stats) { return 3; }
	@Override public int chargeMax(AbilityStats stats) { return 20; }
	@Override public float chargeBonus() { return 1.0f; }

	@Override
	public void fire(CastContext ctx) {
		ServerPlayer p = ctx.player;
		// Base count + up to 2 more from the charge.
		int n = Math.max(1, ctx.stats.floor(Stat.COUNT)) + Math.round(ctx.charge * 2);
		float range = ctx.stat(Stat.RANGE);
		// Multi-thrust presses deal reduced damage per thrust.
		float dmg = ctx.stat(Stat.DAMAGE) * (n == 1 ? 1.0f : 0.6f);

		for (int i = 0; i < n; i++) {
			final int k = i;
			Runnable thrust = () -> {
				if (!p.isAlive()) return;
				// Eye position and look are read each time a thrust runs, so staggered thrusts
				// follow the current aim.
				Vec3 eye = p.getEyePosition();
				Vec3 look = p.getLookAngle();
				// The sideways offset for k = 0, 1, 2, 3 is 0, -0.15, +0.3, -0.3, alternating
				// sides and capped at 0.3. Looking straight up or down normalizes a zero vector,
				// which gives no offset.
				Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale((k % 2 == 0 ? 1 : -1) * 0.15 * Math.min(k, 2));
				Vec3 from = eye.add(side).add(0, -0.15, 0);
				Vec3 to = from.add(look.scale(range));
				int hits = 0;
				for (LivingEntity e : ctx.targetsIn(new AABB(from, to).inflate(1.0))) {
					// The inflated box only pre-filters. A target is hit only if its centre is
					// within 0.8 plus half its width of the thrust line.
					if (distToSegment(e.getBoundingBox().getCenter(), from, to) > 0.8 + e.getBbWidth() * 0.5) continue;
					if (ctx.hit(e, dmg)) {
						hits++;
						ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), e.getX(), e.getY(0.6), e.getZ(), 4, 0.15, 0.15, 0.15, 0.2);
					}
				}
				// Brief, precise streak at the blade — not a wide swing arc.
				Vec3 fxPos = from.add(look.scale(0.6)).add(new Vec3(-look.z, 0, look.x).normalize().scale(0.35));
				ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, fxPos, p.getYRot(), p.getXRot(), 0, range, 5, AlphaKit.COLOR);
				ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SLASH.get(),
						net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.5f + k * 0.08f);
				p.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
				// A thrust that hits shortens the Blade Dance cooldown.
				if (hits > 0 && ctx.has("fencer_perfect")) refundDance(p);
			};
			// Stagger by 1/4 s so the combo reads as a flurry, not one blob.
			if (i == 0) thrust.run(); else Scheduler.after(ctx.level, i * 5, thrust);
		}
	}

	/** Take 10 off the Blade Dance cooldown and sync it to the client. */
	private static void refundDance(ServerPlayer p) {
		ShadowData d = ShadowService.data(p);
		int cd = d.cooldown("blade_dance");
		// The refund applies only while Blade Dance is cooling down. It clamps at 0 and keeps the
		// original total.
		if (cd <= 0) return;
		d.setCooldown("blade_dance", Math.max(0, cd - 10), d.cooldownTotal("blade_dance"));
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Payloads.Cooldown("blade_dance", d.cooldown("blade_dance")));
	}

	/** Distance from point p to the segment a→b. */
	static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		double l2 = ab.lengthSqr();
		// A segment of near-zero length would divide by almost zero, so it is treated as a point.
		if (l2 < 1e-6) return p.distanceTo(a);
		// Clamping t to [0, 1] measures points beyond either end to the nearer endpoint.
		double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / l2));
		return p.distanceTo(a.add(ab.scale(t)));
	}
}
