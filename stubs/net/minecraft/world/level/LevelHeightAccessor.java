// Host stand-in: Minecraft's LevelHeightAccessor (vertical extent of a level).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinBuildHeight();
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
}
