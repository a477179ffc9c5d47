/*
 * Blinks the caster behind the living target they aim at most directly, then strikes it. fire
 * scans targets within RANGE that are in line of sight and keeps the one whose direction best
 * matches the look vector. It then asks SafeBlink for a safe spot behind that target, teleports
 * there and deals DAMAGE. The damage is multiplied when ZetaKit reports the caster hidden by Mist
 * Form.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.SafeBlink;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Blink behind the aimed target and strike; hits harder while hidden by Mist Form. */
public final class Ambush extends Ability {
    public static final String ID = "ambush";

    public Ambush() {
        super(ID, 23, false);
        anim("crouch", "pounce_cut");
        scale(Stat.RANGE, Scaling.of(10, 20));
        scale(Stat.DAMAGE, Scaling.of(14, 45, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(25, 18));
        scale(Stat.COOLDOWN, Scaling.of(240, 140));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        // Fixed channel of 3 ticks, whatever the stats.
        return 3;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Aimed target only.
        LivingEntity best = null;
        // Minimum cosine between the look vector and the target's direction, about a 26 degree
        // cone. A target dead ahead scores 1.0, and each better score raises the bar, so the
        // best-aimed target wins.
        double bestDot = 0.9;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // The inflated box is a cube, so the distance test below trims it to a sphere of RANGE,
        // measured from the eye to the target's centre.
        for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(ctx.stat(Stat.RANGE)))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.length() <= ctx.stat(Stat.RANGE) && SafeBlink.sight(ctx.level, p, eye, e.getBoundingBox().getCenter())) {
                double d = to.normalize().dot(look);
                if (d > bestDot) {
                    bestDot = d;
                    best = e;
                }
            }
        }
        if (best == null) {
            p.displayClientMessage(Component.translatable("ability.eminence.ambush.no_target"), true);
            return;
        }
        // Read before the teleport and the strike, so the bonus reflects the state at cast time.
        boolean hidden = ZetaKit.hidden(p);
        // Behind the target, safely.
        Vec3 want = best.position().add(Vec3.directionFromRotation(0, best.getYRot()).scale(-1.4));
        Vec3 behind = SafeBlink.spotNear(ctx.level, p, best, new Vec3(want.x, best.getY(), want.z));
        // With no safe spot there is no blink and no strike, and the player sees the same message
        // as for no target.
        if (behind == null) {
            p.displayClientMessage(Component.translatable("ability.eminence.ambush.no_target"), true);
            return;
        }
        // Cloud at the departure point, sent before the teleport moves the player.
        ctx.level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(0.5), p.getZ(), 16, 0.3, 0.5, 0.3, 0.02);
        p.teleportTo(behind.x, behind.y, behind.z);
        // Clears fall distance so the blink does not end in fall damage.
        p.resetFallDistance();
        p.lookAt(EntityAnchorArgument.Anchor.EYES, best.getEyePosition());
        ShadowService.grantIframes(p, 6);

        // Stronger strike while the fade held; the strike breaks it.
        float dmg = ctx.stat(Stat.DAMAGE) * (hidden ? 2.2f : 1f);
        // Example: DAMAGE 20 gives 44 when hidden and 20 otherwise.
        ctx.hit(best, dmg);
        BlockBreaker.sphere(p, ctx.level, best.position().add(0, 0.8, 0), 1.6f, BlockBreaker.power(ctx));
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, best.getBoundingBox().getCenter(),
            p.getYRot(), 0, 70, 1.6f, 7, ZetaKit.COLOR);
        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), best.getX(), best.getY(0.6), best.getZ(),
            16, 0.3, 0.3, 0.3, 0.3);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
            SoundSource.PLAYERS, 1.2f, 0.8f);
        // Only the effect is removed here; the mark read by ZetaKit.hidden runs out at its own
        // stored time.
        if (hidden) p.removeEffect(MobEffects.INVISIBILITY);
    }
}
