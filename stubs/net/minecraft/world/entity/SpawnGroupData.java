// Host stand-in: Minecraft's SpawnGroupData (marker for data shared by a spawn group).
package net.minecraft.world.entity;

public interface SpawnGroupData {}
