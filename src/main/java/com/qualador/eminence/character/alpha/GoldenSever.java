package com.qualador.eminence.character.alpha;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * GOLDEN SEVER — a charged cleave that launches blade projectile(s) along the
 * look direction. Charge grows the blade's size; the blades break terrain.
 *
 *  - TWIN BLADE upgrade: launches two crossed blades at reduced damage instead of one.
 */
public final class GoldenSever extends Ability {
	public static final String ID = "golden_sever";

	public GoldenSever() {
		super(ID, 24, false);
		anim("cleave_charge", "cleave");
		scale(Stat.DAMAGE, Scaling.of(20, 90, 1.1f));
		scale(Stat.RANGE, Scaling.of(16, 40));          // blade launch range
		scale(Stat.MANA_COST, Scaling.of(40, 30));
		scale(Stat.COOLDOWN, Scaling.of(300, 160));     // 15s → 8s
	}

	@Override public int chargeMin(AbilityStats stats) { return 8; }   // minimum charge ticks
	@Override public int chargeMax(AbilityStats stats) { return 34; }  // maximum charge ticks
	@Override public float chargeBonus() { return 1.0f; }

	@Override
	public void fire(CastContext ctx) {
		ServerPlayer p = ctx.player;
		Vec3 eye = p.getEyePosition();
		Vec3 dir = p.getLookAngle();
		float range = ctx.stat(Stat.RANGE);
		float dmg = ctx.stat(Stat.DAMAGE);
		// Charge scales the blade's size too.
		float scale = (2.6f + range * 0.05f) * (1f + 0.6f * ctx.charge);

		// Blades start 1.8 blocks ahead of the eyes and 0.4 below them.
		Vec3 start = eye.add(dir.scale(1.8)).add(0, -0.4, 0);
		// Each blade breaks the terrain it sweeps, with power based on the player's level.
		float cut = BlockBreaker.power(ctx.progress.level() + 10);
		// Each twin blade deals 0.75 of the damage, so one target struck by both takes 1.5 times a
		// single blade. The twins are tilted ±50 degrees, while a single blade is tilted 90.
		if (ctx.has("gold_twin")) {
			// Two crossed blades, tilted to opposite sides.
			ShadowBladeEntity.launch(p, start, dir.scale(1.2), dmg * 0.75f, range, scale, 50f, AlphaKit.COLOR, true, id).breakPower = cut;
			ShadowBladeEntity.launch(p, start, dir.scale(1.2), dmg * 0.75f, range, scale, -50f, AlphaKit.COLOR, true, id).breakPower = cut;
		} else {
			ShadowBladeEntity.launch(p, start, dir.scale(1.2), dmg, range, scale, 90f, AlphaKit.COLOR, true, id).breakPower = cut;
		}

		ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SWEEP.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.3f, 1.3f);
		ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLADE_FLY.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.7f);
		p.swing(InteractionHand.MAIN_HAND, true);
	}
}
