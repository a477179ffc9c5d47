// Host stand-in: Minecraft's Explosion (centre, radius, source; blocks within the radius and entities within twice it).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x; this.y = y; this.z = z;
        this.radius = radius;
        this.blockInteraction = interaction;
    }

    public List<BlockPos> getToBlow() { return toBlow; }
    @Nullable public Entity getDirectSourceEntity() { return source; }

    @Nullable public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity le) return le;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity le) return le;
        return null;
    }

    /** Collects the blocks to remove (every non-air block within the radius) and returns the entities in reach. */
    List<Entity> collect() {
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                // Every non-air block within the sphere is taken, whatever its blast resistance;
                // Minecraft instead casts rays from the centre that lose strength through
                // resistant blocks.
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                BlockPos p = c.offset(dx, dy, dz);
                if (!level.getBlockState(p).isAir()) toBlow.add(p);
            }
        }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        return level.getEntities(source, box);
    }

    /** Hurts and pushes the given entities by their distance from the centre, then removes the blocks to blow. */
    void finish(List<Entity> affected) {
        double reach = radius * 2.0;
        for (Entity e : affected) {
            double dx = e.getX() - x, dy = e.getEyeY() - y, dz = e.getZ() - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double near = 1.0 - dist / reach;
            if (near <= 0) continue;
            // Every entity counts as fully exposed here; Minecraft also scales near by how much of
            // the entity the centre can see.
            float damage = (float) ((near * near + near) / 2.0 * 7.0 * reach + 1.0);
            e.hurt(level.damageSources().explosion(source, getIndirectSourceEntity()), damage);
            if (dist > 1.0E-4) e.setDeltaMovement(e.getDeltaMovement().add(dx / dist * near, dy / dist * near, dz / dist * near));
        }
        for (BlockPos p : toBlow) level.removeBlock(p, false);
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
