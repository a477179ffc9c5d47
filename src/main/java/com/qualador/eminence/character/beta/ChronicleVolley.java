/*
 * Channels for 10 ticks, then drops a timed rain of blades onto a ground point aimed up to 36
 * blocks away, and each blade that hits marks its target for Beta. Blade count, zone radius, mark
 * duration and mark strength are read once when the volley fires and captured by every scheduled
 * drop. Damage is read again inside each drop.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Marks;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A rain of blades over the aimed ground zone. Every blade MARKS what it hits;
 * The Footnote makes each mark stronger. Short channel before release.
 */
public final class ChronicleVolley extends Ability {
    public static final String ID = "chronicle_volley";

    public ChronicleVolley() {
        super(ID, 13, false);
        anim("bow_sky_draw", "bow_sky_release");
        scale(Stat.COUNT, Scaling.of(8, 22));
        scale(Stat.RADIUS, Scaling.of(3.5f, 7f));
        scale(Stat.DAMAGE, Scaling.of(4, 12, 1.10f));
        scale(Stat.DURATION, Scaling.of(100, 220));
        scale(Stat.MANA_COST, Scaling.of(35, 25));
        scale(Stat.COOLDOWN, Scaling.of(320, 200));
    }

    @Override public int channelTicks(AbilityStats stats) { return 10; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 ground = Aim.ground(p, 36.0);
        int n = ctx.stats.floor(Stat.COUNT);
        float r = ctx.stat(Stat.RADIUS);
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Mark strength is 0.35 with the Footnote node and 0.2 without it, and every blade's onHit
        // uses the same value.
        float bonus = ctx.has(BetaKit.FOOTNOTE) ? 0.35f : 0.2f;

        // Ring marking the rain zone.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING,
                ground.add(0, 0.1, 0), 0, 0, 0, r, 30, BetaKit.COLOR);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        for (int i = 0; i < n; i++) {
            // Drops start after a 6-tick lead and spread over about 20 ticks using integer
            // division. With n = 8 the delays are 6, 8, 11, 13, 16, 18, 21 and 23 ticks.
            Scheduler.after(ctx.level, 6 + i * 20 / Math.max(1, n), () -> {
                // Each pending drop checks that the caster is alive when it runs, so a death
                // mid-volley cancels only the drops that have not yet launched.
                if (!p.isAlive()) return;
                // Each blade drops straight down from 12 blocks above a scattered point in the zone.
                Vec3 at = Aim.scatter(ctx, ground, r, 0.5).add(0, 12, 0);
                ShadowBladeEntity blade = ShadowBladeEntity.launch(p, at,
                        new Vec3(0, -2.2, 0), ctx.stat(Stat.DAMAGE),
                        16f, 1.0f, 0f, BetaKit.COLOR, false, id).style(1);
                blade.onHit = target -> Marks.mark(target, p.getUUID(), dur, bonus);
                // Blades break blocks at 60% of the cast's normal break power.
                blade.breakPower = BlockBreaker.power(ctx) * 0.6f;
            });
        }
    }
}
