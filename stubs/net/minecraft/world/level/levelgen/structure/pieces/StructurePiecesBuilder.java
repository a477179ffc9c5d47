// Host stand-in: Minecraft's StructurePiecesBuilder (collects piece boxes; no generation).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePiecesBuilder {
    private final List<BoundingBox> pieces = new ArrayList<>();

    /** Stand-in for adding a piece: the piece is its box. */
    public void addPiece(BoundingBox box) { pieces.add(box); }

    public boolean isEmpty() { return pieces.isEmpty(); }

    public BoundingBox getBoundingBox() {
        if (pieces.isEmpty()) throw new IllegalStateException("no pieces");
        BoundingBox first = pieces.get(0);
        BoundingBox out = new BoundingBox(first.minX(), first.minY(), first.minZ(), first.maxX(), first.maxY(), first.maxZ());
        for (BoundingBox b : pieces) out.encapsulate(b);
        return out;
    }

    public void offsetPiecesVertically(int dy) {
        for (BoundingBox b : pieces) b.move(0, dy, 0);
    }
}
