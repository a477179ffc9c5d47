// Host stand-in: Minecraft's StructureSpawnOverride (a value only).
package net.minecraft.world.level.levelgen.structure;

public record StructureSpawnOverride(BoundingBoxType boundingBox) {
    public enum BoundingBoxType { PIECE, STRUCTURE }
}
