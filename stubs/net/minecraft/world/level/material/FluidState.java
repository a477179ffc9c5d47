// Host stand-in: Minecraft's FluidState (the fluid in a block space).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public BlockState createLegacyBlock() { return fluid.legacyBlock(this); }
}
