// Host stand-in: Minecraft's Biome (named only; no climate or features).
package net.minecraft.world.level.biome;

public class Biome {
}
