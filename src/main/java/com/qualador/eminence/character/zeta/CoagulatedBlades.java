/*
 * Keeps blades orbiting the caster and shoots them at nearby enemies over the duration. fire
 * queues one task per 2 ticks across DURATION, and every task draws the orbit for the blades still
 * held. Tasks on multiples of 8 ticks launch one blade, or two with the swarm upgrade, homing on
 * the nearest target. All tasks share one counter, so the rest do nothing once it reaches zero or
 * the caster dies.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blades orbit the caster for the duration; every 8 ticks one (two with SWARM) flies at the
 * nearest enemy, homing.
 */
public final class CoagulatedBlades extends Ability {
    public static final String ID = "coagulated_blades";

    public CoagulatedBlades() {
        super(ID, 13, false);
        anim("arms_cross", "mist_spread");
        scale(Stat.COUNT, Scaling.of(3, 8.4f));
        scale(Stat.DAMAGE, Scaling.of(5, 16, 1.1f));
        scale(Stat.RANGE, Scaling.of(10, 16));
        scale(Stat.DURATION, Scaling.of(120, 240));
        scale(Stat.MANA_COST, Scaling.of(35, 25));
        scale(Stat.COOLDOWN, Scaling.of(360, 220));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        return 8;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // One-element array so every scheduled lambda can read and decrement the same count; a
        // plain local would have to be effectively final.
        int[] left = {ctx.stats.floor(Stat.COUNT)};
        int dur = Math.round(ctx.stat(Stat.DURATION));
        boolean twin = ctx.has("zeta_swarm");
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TRIDENT_RETURN,
            SoundSource.PLAYERS, 1f, 1.3f);
        // Example: DURATION 120 queues 60 tasks with delays 1 to 119. Of these, ticks 0, 8, … 112
        // give 15 chances to fire.
        for (int t = 0; t < dur; t += 2) {
            final int tick = t;
            Scheduler.after(ctx.level, t + 1, () -> {
                if (!p.isAlive() || left[0] <= 0) return;
                // The orbit — particles circling the caster, one per remaining blade.
                for (int i = 0; i < left[0]; i++) {
                    // The ring turns 0.15 radians per tick, with the held blades evenly spaced.
                    // With 4 held, they sit a quarter turn apart on a 1.4 block radius.
                    double a = tick * 0.15 + Math.PI * 2 * i / left[0];
                    ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), p.getX() + Math.cos(a) * 1.4,
                        p.getY() + 1.6, p.getZ() + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
                }
                if (tick % 8 != 0) return;
                // Fire the next blade(s).
                LivingEntity best = null;
                // Starting at RANGE squared and comparing squared distances keeps the nearest
                // target without square roots.
                double d = ctx.stat(Stat.RANGE) * ctx.stat(Stat.RANGE);
                for (LivingEntity e : ctx.targetsInSphere(p.position(), ctx.stat(Stat.RANGE))) {
                    double dd = e.distanceToSqr(p);
                    if (dd < d) {
                        d = dd;
                        best = e;
                    }
                }
                // With no target no blade is spent, so the blades keep orbiting for the next
                // chance.
                if (best == null) return;
                // The left check stops a twin shot from going below zero when only one blade
                // remains.
                for (int v = 0; v < (twin ? 2 : 1) && left[0] > 0; v++) {
                    left[0]--;
                    Vec3 from = p.position().add(0, 1.6, 0);
                    // Unit direction toward the target's centre, so the launch velocity has length
                    // 1.6.
                    Vec3 dir = best.getBoundingBox().getCenter().subtract(from).normalize();
                    ShadowBladeEntity b = ShadowBladeEntity.launch(p, from, dir.scale(1.6), ctx.stat(Stat.DAMAGE),
                        ctx.stat(Stat.RANGE) + 6, 0.9f, p.getRandom().nextFloat() * 360f, ZetaKit.COLOR, false, id);
                    b.homing = best;
                    b.pierce = false;
                    b.breakPower = BlockBreaker.power(ctx);
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLADE_FLY.get(),
                        SoundSource.PLAYERS, 0.6f, 1.6f);
                }
            });
        }
    }
}
