/*
 * Fires a volley of spears whose size grows with charge, launching one every three ticks, each
 * aimed from the player's look at the moment it launches. The count is fixed at fire time, but
 * position, aim and stats are read per spear inside scheduled tasks, and a spear is skipped if the
 * player has died by then. With SPLIT owned, each spear's onHit hands off to EtaKit.split.
 */
package com.qualador.eminence.character.eta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Eta fires a stream of slime spears; charging adds more spears.
 * With the split skill, each spear bursts into smaller spears on hit.
 */
public final class SlimeSpears extends Ability {

    public static final String ID = "slime_spears";

    public SlimeSpears() {
        super(ID, 1, false);
        anim("spears_ready", "spears_cast");
        scale(Stat.COUNT,     Scaling.of(1, 2.4f));
        scale(Stat.DAMAGE,    Scaling.of(4, 13, 1.10f));
        scale(Stat.RANGE,     Scaling.of(20, 36));
        scale(Stat.MANA_COST, Scaling.of(8, 6));
        scale(Stat.COOLDOWN,  Scaling.of(26, 14));
    }

    @Override public int chargeMin(AbilityStats r) { return 3; }
    @Override public int chargeMax(AbilityStats r) { return 22; }

    @Override
    public void fire(CastContext ctx) {
        var p = ctx.player;
        // Base count plus twice the charge, rounded: COUNT 2.4 floors to 2, and a charge of 1.0
        // adds 2, giving 4 spears.
        int n = ctx.stats.floor(Stat.COUNT) + Math.round(ctx.charge * 2);
        for (int i = 0; i < n; i++) {
            final int k = i;
            // Delays of 1, 4, 7 and so on, so four spears span ticks 1 to 10.
            Scheduler.after(ctx.level, 1 + i * 3, () -> {
                if (!p.isAlive()) return;
                var dir = p.getLookAngle();
                // Alternate left/right launch offsets, widening with each pair.
                var side = new Vec3(-dir.z, 0, dir.x).normalize().scale(((k % 2 == 0) ? 1 : -1) * (0.5 + 0.3 * (k / 2)));
                // For k = 0, 1, 2 and 3 the sideways offset is +0.5, -0.5, +0.8 and -0.8 blocks,
                // and the spawn point is then lifted 0.5 above the eyes.
                var from = p.getEyePosition().add(side).add(0, 0.5, 0);
                var aim = Aim.toward(p, from, ctx.stat(Stat.RANGE));
                var s = ShadowBladeEntity.launch(p, from, aim.scale(2.0), ctx.stat(Stat.DAMAGE),
                        ctx.stat(Stat.RANGE), 1.0f, 0, EtaKit.COLOR, false, id).style(2);
                s.pierce = false;
                s.breakPower = BlockBreaker.power(ctx);
                // Each split spear carries 40% of the damage, so DAMAGE 10 gives three spears of
                // 4.
                if (ctx.has(EtaKit.SPLIT)) s.onHit = e -> EtaKit.split(ctx, e, ctx.stat(Stat.DAMAGE) * 0.4f);
                // Pitch rises by 0.1 per spear, so the volley plays as an ascending run.
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.8f, 1.2f + k * 0.1f);
            });
        }
    }
}
