// Host stand-in: Minecraft's TerrainAdjustment (how terrain fits a structure; a value only).
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment { NONE, BURY, BEARD_THIN, BEARD_BOX, ENCAPSULATE }
