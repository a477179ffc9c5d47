package com.qualador.eminence.character.alpha;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * GARDEN COMMAND — summons a group of Shadow Soldiers in an arc beside the
 * player. Count, damage, health and lifetime scale with the ability. With the
 * "cmd_aura" upgrade the player also gains Resistance for the soldiers'
 * lifetime.
 */
public final class GardenCommand extends Ability {
	public static final String ID = "garden_command";

	public GardenCommand() {
		super(ID, 14, false);
		anim("command_ready", "command_sweep");
		scale(Stat.COUNT, Scaling.of(2, 5.4f));        // soldiers
		scale(Stat.DAMAGE, Scaling.of(6, 18));         // per soldier
		scale(Stat.HEALTH, Scaling.of(30, 80));        // per soldier
		scale(Stat.DURATION, Scaling.of(300, 600));    // 15s → 30s
		scale(Stat.MANA_COST, Scaling.of(50, 35));
		scale(Stat.COOLDOWN, Scaling.of(800, 500));    // 40s → 25s base
	}

	/**
	 * The channel is a fixed 20 ticks and does not depend on stats.
	 */
	@Override public int channelTicks(com.qualador.eminence.ability.AbilityStats stats) { return 20; }

	@Override
	public void fire(CastContext ctx) {
		ServerPlayer p = ctx.player;
		// COUNT scales from 2 to 5.4, so 2 to 5 soldiers are summoned, never fewer than 1.
		int n = Math.max(1, ctx.stats.floor(Stat.COUNT));
		// Lifetime is in ticks, rounded from the DURATION stat. It is shared by the soldiers and
		// the Resistance effect.
		int life = Math.round(ctx.stat(Stat.DURATION));
		// Soldiers emerge in an arc beside the player.
		for (int i = 0; i < n; i++) {
			// Soldiers are spaced 50 degrees apart on a 2.2-block circle, centred 90 degrees off
			// the player's facing. For n = 3 the offsets are -50, 0 and +50 degrees.
			double a = Math.toRadians(p.getYRot() + 90 + (i - (n - 1) / 2.0) * 50);
			Vec3 at = p.position().add(-Math.sin(a) * 2.2, 0, Math.cos(a) * 2.2);
			com.qualador.eminence.entity.mob.ShadowSoldier.summon(p, at, ctx.stat(Stat.DAMAGE), ctx.stat(Stat.HEALTH), life);
			ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0), 0, 0, 0, 1.4f, 14, AlphaKit.COLOR);
		}
		// Resistance for as long as the soldiers last.
		if (ctx.has("cmd_aura")) p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, life, 0, false, false, true));
		ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.RAIN.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.4f);
	}
}
