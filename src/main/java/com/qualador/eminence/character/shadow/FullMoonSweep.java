/*
 * Performs a charged spin attack centred on the caster. fire resolves an immediate sweep that
 * damages targets near the caster's height and knocks back only those the hit landed on. It then
 * schedules a second sweep 8 ticks later. That sweep re-centres on where the caster stands then,
 * reaches 25% farther at 60% damage, gives no knockback, and breaks blocks.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Charged spinning sweep: damage and outward knockback around the caster, followed by a second,
 * wider sweep that also breaks blocks.
 */
public final class FullMoonSweep extends Ability {

    public static final String ID = "full_moon_sweep";

    public FullMoonSweep() {
        super(ID, 12, false);
        anim("charge_low", "spin");
        scale(Stat.RADIUS, Scaling.of(4, 11));
        scale(Stat.DAMAGE, Scaling.of(14, 75, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(30, 22));
        scale(Stat.COOLDOWN, Scaling.of(200, 100));
    }

    /**
     * The charge window is fixed at 8 to 32 ticks whatever the rank.
     */
    @Override
    public int chargeMin(AbilityStats stats) {
        return 8;
    }

    @Override
    public int chargeMax(AbilityStats stats) {
        return 32;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        float dmg = ctx.stat(Stat.DAMAGE);
        Vec3 c = p.position().add(0, 1, 0);
        for (LivingEntity e : ctx.targetsInSphere(c, r)) {
            // Drops targets more than 3 blocks above or below the caster's feet, so the sphere
            // acts like a flat disc.
            if (Math.abs(e.getY() - p.getY()) > 3) continue;
            if (!ctx.hit(e, dmg)) continue;
            // Gives the horizontal direction away from the caster. A target directly above or
            // below normalizes to zero and gets only the 0.75 upward push.
            Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            Push.push(e, out.x * 0.9, 0.75, out.z * 0.9);
            e.hurtMarked = true;
        }
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE, c, p.getYRot(), 0, 0, r, 9,
                ctx.character.color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0,
                r * 1.15f, 14, ctx.character.color);
        // 48 motes, 7.5 degrees apart, outline the radius at chest height.
        for (int i = 0; i < 48; i++) {
            double a = Math.PI * 2 * i / 48.0;
            ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r,
                    1, 0, 0.1, 0, 0.02);
        }
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.2f, 0.8f);
        Scheduler.after(ctx.level, 8, () -> { // 0.4s later: the sweep comes back around
            if (!p.isAlive()) return;
            // Reads the caster's position when the task runs, so moving during the 8 ticks moves
            // the second sweep.
            Vec3 c2 = p.position().add(0, 1, 0);
            for (LivingEntity e : ctx.targetsInSphere(c2, r * 1.25f)) {
                // The vertical tolerance doubles to 6 blocks. ctx.hit's result is ignored because
                // this sweep has no knockback.
                if (Math.abs(e.getY() - p.getY()) > 6) continue;
                ctx.hit(e, dmg * 0.6f);
            }
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE, c2.add(0, 0.6, 0), p.getYRot() + 90, 0, 0,
                    r * 1.25f, 9, ctx.character.color);
            BlockBreaker.sweep(ctx, c2, r * 1.25f, 2.2f);
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.2f, 1.1f);
        });
        p.swing(InteractionHand.MAIN_HAND, true);
    }
}
