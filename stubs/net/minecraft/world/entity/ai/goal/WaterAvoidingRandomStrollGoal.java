// Host stand-in: Minecraft's WaterAvoidingRandomStrollGoal (now and then walks to a random dry spot within 10 blocks).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    private double wantedX, wantedY, wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(120) != 0) return false;
        // Ten flat offsets at the mob's own height are tried with no ground or path check and no
        // idle-time gate, unlike vanilla's land random positions.
        for (int tries = 0; tries < 10; tries++) {
            double x = mob.getX() + mob.getRandom().nextInt(21) - 10, z = mob.getZ() + mob.getRandom().nextInt(21) - 10;
            if (mob.level().getFluidState(BlockPos.containing(x, mob.getY(), z)).isEmpty()) {
                wantedX = x; wantedY = mob.getY(); wantedZ = z;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
