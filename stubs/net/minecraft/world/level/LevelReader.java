// Host stand-in: Minecraft's LevelReader (read access to blocks, heights and light).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

public interface LevelReader extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    @Nullable BlockEntity getBlockEntity(BlockPos pos);
    int getHeight(Heightmap.Types type, int x, int z);
    BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos);
    /** Light at pos: sky light (15 under open sky, less by the time of day) or 0 below cover; blocks give no light. */
    int getMaxLocalRawBrightness(BlockPos pos);
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
