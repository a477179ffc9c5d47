// Host stand-in: Minecraft's ChunkGenerator (a flat generator: ground layers from the bottom of the level, sea level).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final int minY;
    private final List<BlockState> layers;
    private final int seaLevel;

    /** Ground made of {@code layers}, one block state per y from {@code minY} upward; air above. */
    public ChunkGenerator(int minY, List<BlockState> layers, int seaLevel) {
        this.minY = minY;
        this.layers = List.copyOf(layers);
        this.seaLevel = seaLevel;
    }

    public int getSeaLevel() { return seaLevel; }

    /** The generated (unedited) block at height y. */
    public BlockState groundAt(int y) {
        int i = y - minY;
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
    }

    /** Highest y holding a non-air ground layer, or minY - 1 when there is none. */
    public int groundTop() {
        for (int i = layers.size() - 1; i >= 0; i--) if (!layers.get(i).isAir()) return minY + i;
        return minY - 1;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Math.min(groundTop() + 1, level.getMaxBuildHeight());
    }
}
