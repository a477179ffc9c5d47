/*
 * Firing aims once at the ground, shows a ring there, and schedules COUNT falling coins over about
 * 30 ticks. Each coin drops from 10 blocks above a random point within RADIUS. Every coin carries
 * the caster's block-breaking power and a landing sound, and with the DIVIDENDS upgrade each hit
 * restores mana to the caster.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** γ Nino Mitsugoshi — rains gold coins down on the aimed ground area. */
public final class MitsugoshiCoins extends Ability {
    public static final String ID = "mitsugoshi_coins";

    public MitsugoshiCoins() {
        super(ID, 13, false);
        anim("coins_ready", "coins_fling");
        scale(Stat.COUNT, Scaling.of(10, 28));
        scale(Stat.RADIUS, Scaling.of(3.5f, 7));
        scale(Stat.DAMAGE, Scaling.of(3, 10, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(35, 25));
        scale(Stat.COOLDOWN, Scaling.of(320, 200));
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        return 10;
    }

    static Vec3 aim(ServerPlayer p, double range) {
        return Aim.ground(p, range);
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 ground = aim(p, 36);
        int n = ctx.stats.floor(Stat.COUNT);
        float r = ctx.stat(Stat.RADIUS);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, ground.add(0, 0.1, 0), 0, 0, 0, r, 40,
                0xFFFFD24A);
        for (int i = 0; i < n; i++) {
            // Integer division spaces the coins evenly. With 10 coins, coin i falls at tick 4 +
            // 3i, so from tick 4 to tick 31; with 28 coins the last one falls at tick 33.
            Scheduler.after(ctx.level, 4 + i * 30 / Math.max(1, n), () -> {
                // A caster who has died since casting gets no further coins.
                if (!p.isAlive()) return;
                // The ground point was fixed at cast, so moving the aim afterwards does not move
                // the rain.
                Vec3 at = Aim.scatter(ctx, ground, r, 0.5).add(0, 10, 0);
                ShadowBladeEntity c = ShadowBladeEntity
                        .launch(p, at, new Vec3(0, -0.6, 0), ctx.stat(Stat.DAMAGE), 14, 1f, 0, 0xFFFFD24A, false, ID)
                        .style(3);
                c.gravity = 0.12f;
                c.breakPower = BlockBreaker.power(ctx);
                // This sound plays when each coin ends, at the position passed to onEnd.
                c.onEnd = pos -> ctx.level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.CHAIN_PLACE,
                        SoundSource.PLAYERS, 0.5f, 1.8f);
                if (ctx.has(GammaKit.DIVIDENDS))
                    c.onHit = e -> {
                        ShadowData data = ShadowService.data(p);
                        data.setMana(data.mana() + 1.5f);
                    };
            });
        }
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 1.2f, 0.7f);
    }
}
