/*
 * Performs two or three timed melee sweeps, and each sweep re-reads the caster's eye and look so
 * the cone follows any turning between cuts. A sweep damages targets within RADIUS inside a cone
 * ahead, knocks back those it hits, marks them when the Steadfast node is owned, breaks blocks in
 * a cone, and plays an arc effect whose roll changes per cut.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Marks;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Steadfast Cut. A charged melee combo that sweeps a wide cone ahead: two cuts,
 * or three at full charge. With the Steadfast node, every landed cut also marks
 * the target.
 */
public final class SteadfastCut extends Ability {
    public static final String ID = "steadfast_cut";

    /**
     * Cosine of 65 degrees. A target more than 65 degrees off the look vector fails the dot test,
     * which gives a cone 130 degrees wide.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(65));

    public SteadfastCut() {
        super(ID, 1, false);
        anim("charge_overhead", "slash");
        scale(Stat.DAMAGE, Scaling.of(3.5f, 13f, 1.10f));
        scale(Stat.RADIUS, Scaling.of(3f, 5f));
        scale(Stat.MANA_COST, Scaling.of(8, 6));
        scale(Stat.COOLDOWN, Scaling.of(26, 14));
    }

    @Override public int chargeMin(AbilityStats stats) { return 3; }
    @Override public int chargeMax(AbilityStats stats) { return 20; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // A charge of 0.99 or more adds a third cut.
        int cuts = ctx.charge >= 0.99f ? 3 : 2;
        for (int k = 0; k < cuts; k++) {
            // k changes on every pass of the loop, so the lambda captures an effectively final
            // copy instead.
            int i = k;
            // Cuts land 1, 5 and 9 ticks after release.
            Scheduler.after(ctx.level, 1 + i * 4, () -> {
                if (!p.isAlive()) return;
                Vec3 eye = p.getEyePosition();
                Vec3 look = p.getLookAngle();
                float r = ctx.stat(Stat.RADIUS);
                // The box query is only a coarse filter. The distance and cone checks below narrow
                // it to a sphere and a cone.
                for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(r))) {
                    Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                    // Reach is extended by half the target's width. With radius 3, a target 1.4
                    // wide is still hit when its centre is 3.7 from the eye.
                    if (to.length() > r + e.getBbWidth() * 0.5) continue;
                    // Targets within 1.2 blocks of the eye skip the cone test, so they are cut
                    // from any direction.
                    if (to.length() > 1.2 && to.normalize().dot(look) < CONE_COS) continue;
                    // With the Steadfast node, landed cuts also mark the target.
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                        Push.knockback(e, 0.25, -look.x, -look.z);
                        // Steadfast marks use fixed values of 60 ticks and 0.15 strength and are
                        // applied only when ctx.hit reports a landed hit.
                        if (ctx.has(BetaKit.STEADFAST)) Marks.mark(e, p.getUUID(), 60, 0.15f);
                    }
                }
                BlockBreaker.cone(ctx, eye, look, r, 55);
                // The arc is rolled 35 degrees for the first cut, -35 for the second and 90 for
                // the third.
                float roll = i == 0 ? 35f : (i == 1 ? -35f : 90f);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC,
                        eye.add(look.scale(1.5)).add(0, -0.2, 0),
                        p.getYRot(), p.getXRot(), roll, 1.1f + r * 0.14f, 7, BetaKit.COLOR);
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SLASH.get(),
                        SoundSource.PLAYERS, 0.9f, 1.15f + i * 0.1f);
                p.swing(InteractionHand.MAIN_HAND, true);
            });
        }
    }
}
