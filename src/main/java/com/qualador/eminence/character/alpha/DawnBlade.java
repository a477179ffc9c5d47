package com.qualador.eminence.character.alpha;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * DAWN BLADE — a channelled greatsword summon. While channelling, the blade
 * rises and sparks stream upward; on release it slams down along a forward
 * column, dealing true damage, knocking targets up, breaking blocks along the
 * line and sending a screen effect to players within 64 blocks.
 */
public final class DawnBlade extends Ability {
	public static final String ID = "dawn_blade";

	public DawnBlade() {
		super(ID, 40, true);
		anim("dawn_raise", "cleave");
		scale(Stat.DAMAGE, Scaling.of(600, 1500, 1.1f));
		scale(Stat.RANGE, Scaling.of(18, 40));        // forward slam column
		scale(Stat.RADIUS, Scaling.of(3, 6));         // column half-width
		scale(Stat.CHANNEL, Scaling.of(60, 40));      // 3.0s → 2.0s
		scale(Stat.MANA_COST, Scaling.of(220, 170));
		scale(Stat.COOLDOWN, Scaling.of(3000, 1500)); // 150s → 75s
	}

	/**
	 * The channel never drops below 8 ticks, even if CHANNEL stat modifiers push it lower than its
	 * 60 to 40 range.
	 */
	@Override public int channelTicks(AbilityStats stats) { return Math.max(8, stats.getInt(Stat.CHANNEL)); }

	@Override
	public void onChannelTick(CastContext ctx, int tick, int total) {
		ServerPlayer p = ctx.player;
		if (tick == 1) { // the blade rises once, at the start of the channel
			// The rising blade lives for total + 2 ticks, so it is still showing when the channel
			// ends and the slam fires.
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_RISE, p.position(), p.getYRot(), 0, 0,
					ctx.stat(Stat.RANGE), total + 2, AlphaKit.COLOR);
			ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.ATOMIC_CHARGE.get(),
					net.minecraft.sounds.SoundSource.PLAYERS, 2f, 1.5f);
		}
		// Sparks scattered up the height of the blade.
		RandomSource rnd = p.getRandom();
		for (int i = 0; i < 6; i++) {
			// Sparks spawn at a random height up to RANGE above waist level and within 1.5 blocks
			// sideways, so the spark column grows with range.
			double h = rnd.nextDouble() * ctx.stat(Stat.RANGE);
			Vec3 at = p.position().add((rnd.nextDouble() - 0.5) * 3.0, 1.5 + h, (rnd.nextDouble() - 0.5) * 3.0);
			ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y, at.z, 1, 0, 0, 0, 0.0);
		}
	}

	@Override
	public void fire(CastContext ctx) {
		slam(ctx, ctx.stat(Stat.DAMAGE), 1.0f);
		// A second, weaker slam one second later.
		if (ctx.has("dawn_eternal")) {
			// The delayed slam re-reads the player's position and facing when it runs, so it lands
			// wherever the player stands a second later. It is skipped if the player has died.
			Scheduler.after(ctx.level, 20, () -> {
				if (ctx.player.isAlive()) slam(ctx, ctx.stat(Stat.DAMAGE) * 0.6f, 1.15f);
			});
		}
	}

	private void slam(CastContext ctx, float dmg, float pitch) {
		ServerPlayer p = ctx.player;
		float len = ctx.stat(Stat.RANGE), half = ctx.stat(Stat.RADIUS);
		Vec3 origin = p.position();
		// Pitch 0 keeps the column flat whatever the player's look pitch. side is fwd turned 90
		// degrees in the horizontal plane.
		Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
		ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_SLAM, origin, p.getYRot(), 0, 0, len, 26, AlphaKit.COLOR);

		// origin, fwd and len were captured before this delay, so the impact 4 ticks later hits
		// the column where the cast began.
		Scheduler.after(ctx.level, 4, () -> {  // impact
			AABB box = new AABB(origin, origin.add(fwd.scale(len))).inflate(half, 3, half);
			int hit = 0;
			for (net.minecraft.world.entity.LivingEntity e : ctx.targetsIn(box)) {
				Vec3 rel = e.position().subtract(origin);
				double along = rel.dot(fwd), across = Math.abs(rel.dot(side));
				// The box is only a coarse pre-filter. This keeps targets from 1 block behind to
				// len + 1 ahead, and within half plus half their width sideways. For example, half
				// 3 and width 0.6 allow 3.3.
				if (along < -1 || along > len + 1 || across > half + e.getBbWidth() * 0.5) continue;
				// Only hits that dealt damage count, get knocked up, and have hurtMarked set so
				// the new velocity reaches the client.
				if (CastContext.dealTrueDamage(p, e, dmg, null, ID)) {
					hit++;
					Push.push(e, 0, 0.6, 0);
					e.hurtMarked = true;
				}
			}
			// Block breaking starts 2 blocks ahead of the caster, at 0.9 of the column half-width.
			BlockBreaker.line(p, ctx.level, origin.add(fwd.scale(2)), origin.add(fwd.scale(len)),
					half * 0.9f, BlockBreaker.signaturePower(ctx));
			// Rings go every 4 blocks from 2 up to len. For len 18 that is 2, 6, 10, 14, 18.
			for (float d = 2; d <= len; d += 4) { // rings and sparks along the column
				Vec3 at = origin.add(fwd.scale(d));
				ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, half * 1.4f, 16, AlphaKit.COLOR);
				ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y + 0.5, at.z, 8, half * 0.5, 0.3, half * 0.5, 0.2);
			}
			// impact sounds, plus a screen effect for players within 64 blocks, fading with distance
			ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.IMPACT_SLAM.get(),
					net.minecraft.sounds.SoundSource.PLAYERS, 3f, 0.9f * pitch);
			ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.ATOMIC_BLAST.get(),
					net.minecraft.sounds.SoundSource.PLAYERS, 2.5f, 1.4f * pitch);
			for (ServerPlayer near : ctx.level.players()) {
				// Distance is measured from the caster's current position, not from origin.
				// Intensity is 1.1 at 0 blocks, 0.6 at 32, and about 0.1 near 64.
				double dist = near.distanceTo(p);
				if (dist < 64)
					net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(near,
							new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, (float) (1.1 - dist / 64.0), 18));
			}
			// Mastery counts at most 15 targets per slam.
			if (hit > 0) ShadowService.awardMastery(p, id, Math.min(hit, 15));
		});
		ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SWEEP.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 2f, 0.6f * pitch);
	}
}
