// Host stand-in: Minecraft's RandomState (world-generation noise state; empty here).
package net.minecraft.world.level.levelgen;

public final class RandomState {
    public RandomState() {}
}
