package com.qualador.eminence.character.eta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Throws a flask that arcs and shatters into a lingering cloud applying a
 * random debuff (poison / slowness / weakness / levitation), breaking blocks
 * where it lands. The catalyst skill strengthens the cloud.
 */
public final class ExperimentFlask extends Ability {

    public static final String ID = "experiment_flask";

    public ExperimentFlask() {
        super(ID, 13, false);
        anim("throw_ready", "throw");
        scale(Stat.RADIUS,    Scaling.of(3, 6));
        scale(Stat.DAMAGE,    Scaling.of(3, 9, 1.10f));
        scale(Stat.DURATION,  Scaling.of(60, 140));
        scale(Stat.MANA_COST, Scaling.of(30, 22));
        scale(Stat.COOLDOWN,  Scaling.of(260, 160));
    }

    /**
     * Fixed 6-tick wind-up that ignores the stats.
     */
    @Override public int channelTicks(AbilityStats r) { return 6; }

    @Override
    public void fire(CastContext ctx) {
        var p = ctx.player;
        var dir = p.getLookAngle();
        // Gravity-lobbed flask — launched with an upward bias so it arcs.
        var flask = ShadowBladeEntity.launch(p, p.getEyePosition().add(dir),
                dir.scale(1.2).add(0, 0.25, 0), 0, 40, 0.8f, 0, EtaKit.COLOR, false, id).style(3);
        // The flask launches with 0 damage, so all harm comes from the cloud. Gravity, together
        // with the 0.25 upward bias, gives the lob its arc.
        flask.gravity = 0.06f;
        flask.pierce = false;
        // Rolled once at throw time and captured by the landing callback; the values 0–3 map to
        // the cloud's four debuffs.
        int variant = p.getRandom().nextInt(4);
        // Runs at the landing position. The cloud is spawned first, then blocks within 1.6 are
        // broken.
        flask.onEnd = pos -> {
            EtaKit.cloud(ctx, pos, variant);
            BlockBreaker.sphere(p, ctx.level, pos, 1.6f, BlockBreaker.power(ctx));
        };
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SPLASH_POTION_THROW, SoundSource.PLAYERS, 1f, 0.8f);
    }
}
