// Host stand-in: Minecraft's VoxelShape (a block's solid region: a full cube or nothing here).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final AABB bounds; // null: empty

    VoxelShape(AABB bounds) { this.bounds = bounds; }

    public boolean isEmpty() { return bounds == null; }

    public AABB bounds() {
        if (bounds == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return bounds;
    }
}
