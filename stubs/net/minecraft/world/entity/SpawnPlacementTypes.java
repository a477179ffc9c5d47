// Host stand-in: Minecraft's SpawnPlacementTypes (ground, water, lava, anywhere).
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    /**
     * Either fluid type accepts any fluid; real ones check which.
     */
    SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    SpawnPlacementType IN_LAVA = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    SpawnPlacementType ON_GROUND = (level, pos, type) ->
            !level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
}
