/*
 * Defines an ability that, on fire, schedules a series of strikes three ticks apart around the
 * caster. Each strike damages living targets in a sphere and pushes each target it hits. It also
 * spawns an arc effect, plays a slash sound and swings alternating hands. Radius, strike count,
 * damage, mana cost and cooldown come from the scaling curves registered in the constructor.
 * Skill-tree modifiers such as fencer_dance target the ability through its "blade_dance" id.
 */
package com.qualador.eminence.character.alpha;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Blade Dance: a pirouette of repeated strikes hitting everything in a sphere around the player. */
public final class BladeDance extends Ability {

    public static final String ID = "blade_dance";

    public BladeDance() {
        super(ID, 6, false);
        anim("charge_low", "pirouette");
        // Radius, count and damage declared here are read back in fire through ctx.stat and
        // ctx.stats.floor.
        scale(Stat.RADIUS, Scaling.of(2.5F, 5.5F));
        scale(Stat.COUNT, Scaling.of(3, 8.4F));
        scale(Stat.DAMAGE, Scaling.of(3, 14, 1.1F));
        scale(Stat.MANA_COST, Scaling.of(18, 12));
        scale(Stat.COOLDOWN, Scaling.of(140, 70));
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        return 8;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Guarantees at least one strike even when the floored count drops below one.
        int n = Math.max(1, ctx.stats.floor(Stat.COUNT));
        // Radius and damage are read once at cast time, so every scheduled strike uses the same
        // values.
        float r = ctx.stat(Stat.RADIUS);
        float dmg = ctx.stat(Stat.DAMAGE);
        for (int i = 0; i < n; i++) {
            // A final copy of i for the lambda, which sets each strike's yaw, arc direction, sound
            // pitch and hand.
            final int k = i;
            // Strike i runs 1 + 3i ticks later, so a count of 3 fires at ticks 1, 4 and 7.
            Scheduler.after(ctx.level, 1 + i * 3, () -> {
                // A strike due while the player is dead is skipped; later strikes still run their
                // own check.
                if (!p.isAlive()) {
                    return;
                }
                // Recomputed on each strike, so the sphere follows the player as they move.
                Vec3 c = p.position().add(0, 1.0, 0);
                for (LivingEntity e : ctx.targetsInSphere(c, r)) {
                    // Push only applies to targets for which dealDamage reports a hit.
                    if (CastContext.dealDamage(p, e, dmg, null, ID)) {
                        // multiply(1, 0, 1) drops the height difference, leaving a horizontal unit
                        // vector, or Vec3's zero vector when the target is right above or below
                        // the player.
                        Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                        Push.knockback(e, 0.15, -out.x, -out.z);
                    }
                }
                // A fan of crescents sweeping around the body as the dance turns.
                float yaw = p.getYRot() + k * 137.5F;
                // Each strike turns 137.5 degrees further, e.g. strike 2 faces the player's yaw
                // plus 275.
                Vec3 dir = Vec3.directionFromRotation(0, yaw);
                // The arc sits 0.55 × r out from the center, 2.2 blocks at r = 4, with size 1 +
                // 0.18r. The sixth argument alternates sign by strike and its magnitude stays
                // between 25 and 64.
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, c.add(dir.scale(r * 0.55)), yaw, 0,
                        (k % 2 == 0 ? 1 : -1) * (25 + (k * 9) % 40), 1.0F + r * 0.18F, 6, AlphaKit.COLOR);
                // Pitch rises by 0.05 per strike, from 1.1 on the first.
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SLASH.get(), SoundSource.PLAYERS, 0.8F, 1.1F + k * 0.05F);
                // Even strikes swing the main hand and odd strikes the off hand.
                p.swing(k % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            });
        }
    }
}
