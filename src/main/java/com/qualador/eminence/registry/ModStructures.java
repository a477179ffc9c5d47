/*
 * Registers one structure type, dry_jigsaw, whose data-driven definitions are decoded with
 * DryJigsawStructure's codec.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.worldgen.DryJigsawStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Structure-type registrations. */
public final class ModStructures {
    private ModStructures() {}

    /**
     * In DRY_JIGSAW, the outer lambda is the supplier this register calls during registration. The
     * inner lambda is the StructureType itself, whose single method returns the codec for this
     * structure type.
     */
    public static final DeferredRegister<StructureType<?>> REGISTER =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "eminence");

    /** Jigsaw variant backed by {@link DryJigsawStructure#CODEC}. */
    public static final DeferredHolder<StructureType<?>, StructureType<DryJigsawStructure>> DRY_JIGSAW =
            REGISTER.register("dry_jigsaw", () -> () -> DryJigsawStructure.CODEC);
}
