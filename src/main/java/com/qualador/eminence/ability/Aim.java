package com.qualador.eminence.ability;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Visee commune : le point regarde, avec collage d'entite. */
public final class Aim {

    /**
     * Each candidate's hitbox is grown by this much, so a near miss still sticks to the entity.
     */
    private static final float MARGIN = 0.6f;
    /** Hauteur maximale de la descente vers le sol quand la visee tombe dans le vide. */
    private static final double DROP = 32.0;

    private Aim() {}

    /**
     * Dissemine un point dans un disque de {@code radius} autour de {@code center}.
     * Avec probabilite {@code guided} (et si une cible est a portee), le point se pose
     * pres d'une cible au hasard ; sinon tirage uniforme dans le disque.
     */
    public static Vec3 scatter(CastContext ctx, Vec3 center, double radius, double guided) {
        RandomSource rnd = ctx.player.getRandom();
        // With guided 0 this never aims at a target; with 1 it always does when one is in range.
        if (rnd.nextDouble() < guided) {
            // The sphere centre is raised one block so that a ground-level centre still reaches
            // mob bodies.
            List<LivingEntity> targets = ctx.targetsInSphere(center.add(0, 1, 0), radius);
            if (!targets.isEmpty()) {
                LivingEntity t = targets.get(rnd.nextInt(targets.size()));
                // Lands within ±0.4 blocks of the target's feet on X and Z.
                return t.position().add((rnd.nextDouble() - 0.5) * 0.8, 0, (rnd.nextDouble() - 0.5) * 0.8);
            }
        }
        // The square root spreads points evenly over the disc's area; without it they would bunch
        // near the centre.
        double a = rnd.nextDouble() * Math.PI * 2, d = Math.sqrt(rnd.nextDouble()) * radius;
        return center.add(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    /**
     * Clips against blocks first so that entities behind a wall are not picked. Returns the centre
     * of the entity hit, otherwise the block hit, otherwise the point at full range.
     */
    public static Vec3 point(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 far = eye.add(look.scale(range));
        BlockHitResult block = p.level().clip(new ClipContext(
                eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        // The sweep box is widened by 1.5 so entities near the ray are still tested.
        AABB sweep = p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        EntityHitResult ent = ProjectileUtil.getEntityHitResult(p.level(),
                p, eye, end, sweep, e -> e instanceof LivingEntity le
                        && le.isAlive() && !e.isSpectator() && e != p && CastContext.canHit(p, le), MARGIN);
        return ent != null ? ent.getEntity().getBoundingBox().getCenter() : end;
    }

    public static Vec3 toward(ServerPlayer p, Vec3 from, double range) {
        Vec3 d = point(p, range).subtract(from);
        // When the aimed point sits on from (length under 0.01), normalizing is meaningless, so
        // the look direction is used instead.
        return d.lengthSqr() < 1.0E-4 ? p.getLookAngle() : d.normalize();
    }

    /** Point vise POSE AU SOL : entite > face > rayon descendant. */
    public static Vec3 ground(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 far = eye.add(look.scale(range));
        BlockHitResult block = p.level().clip(new ClipContext(
                eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        AABB sweep = p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        EntityHitResult ent = ProjectileUtil.getEntityHitResult(p.level(),
                p, eye, end, sweep, e -> e instanceof LivingEntity le
                        && le.isAlive() && !e.isSpectator() && e != p && CastContext.canHit(p, le), MARGIN);
        // Uses the entity's feet rather than its centre, so the point stays on the ground.
        if (ent != null) return ent.getEntity().position();
        if (block.getType() != HitResult.Type.MISS) return end;
        // Visee dans le vide : descend vers le sol au lieu de rester en l'air.
        BlockHitResult down = p.level().clip(new ClipContext(
                end, end.add(0, -DROP, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // If there is no floor within 32 blocks below, the point stays in the air.
        return down.getType() == HitResult.Type.MISS ? end : down.getLocation();
    }
}
