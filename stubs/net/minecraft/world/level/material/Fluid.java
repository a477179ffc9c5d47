// Host stand-in: Minecraft's Fluid (a fluid kind; only the empty fluid flows in the stand-in).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isEmpty() { return this == Fluids.EMPTY; }

    /** The block a source of this fluid stands as in the world. */
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    BlockState legacyBlock(FluidState state) { return createLegacyBlock(state); }
}
