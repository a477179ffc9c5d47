// Host stand-in: Minecraft's ProjectileUtil (the nearest entity a segment passes through).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, area, filter, 0.3F);
    }

    /** The entity whose box (grown by margin) the segment from-to enters first, among those in area. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = box.clip(from, to);
            Vec3 p = box.contains(from) ? from : clip.orElse(null);
            if (p == null) continue;
            double d = from.distanceToSqr(p);
            if (d < best) { best = d; hit = e; at = p; }
        }
        // The hit point is where the segment enters the box; Minecraft's Level-based overload
        // reports the entity's own position instead.
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
