/*
 * Declares two block entity types that share the ArtifactBlockEntity class, each bound to exactly
 * one block from ModBlocks.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.block.ArtifactBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "eminence");

    /**
     * The block is fetched inside the supplier, so it must already be registered when this runs;
     * block entity types register after blocks, which satisfies that order. Passing null to build
     * attaches no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArtifactBlockEntity>> EYE_OF_GREED =
            REGISTER.register("eye_of_greed", () ->
                    BlockEntityType.Builder.of(ArtifactBlockEntity::new, new Block[]{ModBlocks.EYE_OF_GREED.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArtifactBlockEntity>> FRAGMENT_OF_GREED =
            REGISTER.register("fragment_of_greed", () ->
                    BlockEntityType.Builder.of(ArtifactBlockEntity::new, new Block[]{ModBlocks.FRAGMENT_OF_GREED.get()}).build(null));
}
