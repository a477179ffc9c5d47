/*
 * Registers two artifact blocks that differ only in the boolean passed to ArtifactBlock, and
 * builds the same properties for both.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.block.ArtifactBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister.Blocks REGISTER = DeferredRegister.createBlocks("eminence");

    /**
     * Returns a new Properties on each call, so the two blocks never share a mutable builder. It
     * sets hardness 6, explosion resistance 1200 and a light level of 9 in every state, and
     * noOcclusion keeps the faces of neighbouring blocks drawn.
     */
    private static BlockBehaviour.Properties artifact() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(6.0f, 1200.0f)
                .sound(SoundType.AMETHYST)
                .lightLevel(state -> 9)
                .noOcclusion();
    }

    public static final DeferredBlock<ArtifactBlock> EYE_OF_GREED =
            REGISTER.register("eye_of_greed", () -> new ArtifactBlock(true, artifact()));

    public static final DeferredBlock<ArtifactBlock> FRAGMENT_OF_GREED =
            REGISTER.register("fragment_of_greed", () -> new ArtifactBlock(false, artifact()));
}
