package com.qualador.eminence.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Collision-safe placement for short-range movement moves. */
public final class SafeBlink {
    private SafeBlink() {}

    /** True if no colliding block lies on the straight line between two points. */
    public static boolean sight(ServerLevel level, Entity self, Vec3 a, Vec3 b) {
        // Only collision shapes count and fluids are ignored, so water and grass do not block
        // sight.
        BlockHitResult hit = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** True if there is a clear line from eye level to an entity's center. */
    public static boolean sees(ServerLevel level, Entity self, Vec3 feet, net.minecraft.world.entity.LivingEntity target) {
        Vec3 eye = feet.add(0, self.getEyeHeight(), 0);
        return sight(level, self, eye, target.getBoundingBox().getCenter());
    }

    /** True if the entity's body fits at this position with no collision. */
    public static boolean fits(ServerLevel level, Entity self, Vec3 feet) {
        AABB box = self.getBoundingBox().move(feet.subtract(self.position()));
        return level.noCollision(self, box);
    }

    /**
     * A position near {@code preferred} that fits the body and keeps line of sight to the target's
     * center. Fans around the target if the preferred spot is unusable, so a blink never dies in a wall.
     */
    public static Vec3 spotNear(ServerLevel level, Entity self, net.minecraft.world.entity.LivingEntity target, Vec3 preferred) {
        Vec3 center = target.getBoundingBox().getCenter();
        if (ok(level, self, preferred, center)) return preferred;

        Vec3 base = target.position();
        // The bodies' half widths plus a 0.6 gap: two 0.6-wide mobs give 1.2.
        double radius = target.getBbWidth() * 0.5 + self.getBbWidth() * 0.5 + 0.6;
        // fan angles around the target starting from the preferred direction, alternating sides
        Vec3 pd = preferred.subtract(base).multiply(1, 0, 1);
        // With no horizontal direction, the fan starts at angle 0, along +x.
        double start = pd.lengthSqr() > 1.0e-4 ? Math.atan2(pd.z, pd.x) : 0.0;
        for (int i = 0; i < 12; i++) {
            // Offsets run 0, −30, +30, −60, +60 … ±150, −180, covering all twelve 30° directions.
            double a = start + Math.toRadians(30 * ((i + 1) / 2) * (i % 2 == 0 ? 1 : -1));
            // Same height first, then one up, then one down.
            for (double dy : new double[] {0, 1, -1}) {
                Vec3 cand = base.add(Math.cos(a) * radius, dy, Math.sin(a) * radius);
                if (ok(level, self, cand, center)) return cand;
            }
        }
        // Callers must handle null.
        return null; // no safe spot
    }

    private static boolean ok(ServerLevel level, Entity self, Vec3 feet, Vec3 targetCenter) {
        // Sight is tested from 0.8 of eye height, lower than the full eye height used by sees.
        return fits(level, self, feet) && sight(level, self, feet.add(0, self.getEyeHeight() * 0.8, 0), targetCenter);
    }
}
