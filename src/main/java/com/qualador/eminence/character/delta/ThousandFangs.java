/*
 * Schedules COUNT slashes three steps apart; each damages every target within RADIUS of a point 1
 * block above the caster's current position and heals the caster 4% of the damage for each
 * connected hit. Each slash draws one claw, either on a struck target chosen by cycling the slash
 * index through the hit list or, when nothing connected, in front of the caster at a yaw advanced
 * 137.5° per slash. Every fourth slash also flashes a circle, and colour, roll, sound pitch and
 * hand alternate by index.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Delta: a storm of claws — a series of slashes, each hitting every target in
 * the radius around the player. Heals a sliver per connect.
 */
public final class ThousandFangs extends Ability {
    public static final String ID = "thousand_fangs";

    public ThousandFangs() {
        super(ID, 40, false);
        anim("delta_crouch", "delta_frenzy_fast");
        scale(Stat.COUNT, Scaling.of(10f, 14.4f)); // slashes total
        scale(Stat.RADIUS, Scaling.of(5f, 7f));
        scale(Stat.DAMAGE, Scaling.of(14f, 30f, 1.1f)); // per slash
        scale(Stat.MANA_COST, Scaling.of(20f, 14f));
        scale(Stat.COOLDOWN, Scaling.of(200f, 140f));
    }

    @Override public int channelTicks(AbilityStats s) {
        return 6;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The stat is floored, so 14.4 gives 14 slashes.
        int n = ctx.stats.floor(Stat.COUNT);
        float r = ctx.stat(Stat.RADIUS);
        float dmg = ctx.stat(Stat.DAMAGE);
        for (int i = 0; i < n; i++) {
            int k = i;
            // Slash i runs at 1 + 3i; each lambda reads the caster's position when it runs, so the
            // slashes follow a moving caster.
            Scheduler.after(ctx.level, 1 + i * 3, () -> {
                if (!p.isAlive()) return;
                Vec3 c = p.position().add(0, 1, 0);
                List<LivingEntity> struck = new ArrayList<>();
                for (LivingEntity e : ctx.targetsInSphere(c, r)) {
                    if (ctx.hit(e, dmg)) {
                        // Heal is per connected target, e.g. dmg 30 heals 1.2 each, or 3.6 for
                        // three hits in one slash.
                        p.heal(dmg * 0.04f);
                        struck.add(e);
                        Vec3 at = e.getBoundingBox().getCenter();
                        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y, at.z,
                                3, 0.2, 0.2, 0.2, 0.15);
                    }
                }
                int col = k % 2 == 0 ? DeltaKit.FRENZY : DeltaKit.COLOR;
                // Roll is 30 + (k × 17) % 50 with alternating sign, e.g. +30, −47, +64 for k = 0,
                // 1, 2.
                float roll = (k % 2 == 0 ? 1 : -1) * (30 + (k * 17) % 50);
                if (!struck.isEmpty()) {
                    // Cycling k through the hit list moves the claw between targets, e.g. three
                    // struck and k = 4 picks index 1.
                    LivingEntity t = struck.get(k % struck.size());
                    Vec3 at = t.getBoundingBox().getCenter();
                    Vec3 d = at.subtract(c);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, at,
                            (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0, roll, 1.4f, 6, col);
                } else { // miss: rip at empty space ahead, fanned around the compass
                    // Each miss turns 137.5° further, so successive claws fan around the caster
                    // instead of stacking.
                    float yaw = p.getYRot() + k * 137.5f;
                    Vec3 dir = Vec3.directionFromRotation(0, yaw);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW,
                            c.add(dir.scale(1.4)), yaw, 0, roll, 1.3f, 6, col);
                }
                // Runs on slashes 0, 4, 8 and so on, with radius 0.8 × RADIUS and the circle
                // turned 40° more per slash.
                if (k % 4 == 0) { // a circle flashes around the feet every fourth slash
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE,
                            c.add(0, -0.3, 0), p.getYRot() + k * 40, 0, 0, r * 0.8f, 7, col);
                }
                // Pitch steps 0.9, 1.0, 1.1, 1.2 over each four slashes.
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_CLAW.get(),
                        SoundSource.PLAYERS, 0.8f, 0.9f + (k % 4) * 0.1f);
                p.swing(k % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            });
        }
    }
}
