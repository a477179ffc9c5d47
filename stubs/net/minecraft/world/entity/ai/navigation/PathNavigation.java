// Host stand-in: Minecraft's PathNavigation (no pathfinding: walks straight toward its goal, stepping up one block).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    /** Vanilla walking covers about this many blocks per tick per point of movement speed. */
    private static final double BLOCKS_PER_SPEED = 0.45;

    protected final Mob mob;
    protected final Level level;
    @Nullable private Entity targetEntity;
    @Nullable private Vec3 targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity; targetPos = null; speedModifier = speed;
        // Always reports success; vanilla returns false when no path to the entity can be built.
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null; targetPos = new Vec3(x, y, z); speedModifier = speed;
        return true;
    }

    public void stop() { targetEntity = null; targetPos = null; }
    public boolean isDone() { return targetEntity == null && targetPos == null; }

    @Nullable private Vec3 goal() { return targetEntity != null ? targetEntity.position() : targetPos; }

    /** One tick: a straight step toward the goal at the mob's speed, or stop once there. */
    public void tick() {
        if (targetEntity != null && (targetEntity.isRemoved() || targetEntity.level() != mob.level())) stop();
        Vec3 to = goal();
        if (to == null) return;
        double dx = to.x - mob.getX(), dz = to.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = targetEntity != null ? (mob.getBbWidth() + targetEntity.getBbWidth()) / 2 + 0.1 : 0.3;
        if (dist <= reach) {
            if (targetEntity == null) stop();
            return;
        }
        double step = Math.min(dist - reach + 0.01, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * BLOCKS_PER_SPEED);
        if (step <= 0) return;
        double mx = dx / dist * step, mz = dz / dist * step;
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90F;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        AABB box = mob.getBoundingBox();
        // The mob is placed with setPos instead of through vanilla's move control and physics, so
        // the step ignores friction and collisions along the way.
        if (level.noCollision(mob, box.move(mx, 0, mz))) mob.setPos(mob.getX() + mx, mob.getY(), mob.getZ() + mz);
        else if (level.noCollision(mob, box.move(mx, 1.0, mz))) mob.setPos(mob.getX() + mx, mob.getY() + 1.0, mob.getZ() + mz);
        else if (targetEntity == null) stop();
    }
}
