/*
 * Wraps a vanilla jigsaw structure. The wrapped structure proposes a placement with its pieces,
 * and this class then checks or adjusts that proposal before returning it. After an optional
 * upward shift, it samples terrain heights on a grid around the pieces' bounding box. It rejects
 * the placement at the first failing sample; otherwise it returns a new stub at the same position
 * with the same pieces builder.
 */
package com.qualador.eminence.worldgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.qualador.eminence.registry.ModStructures;

import java.util.Optional;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * A jigsaw structure that refuses to spawn where water rises above its street level
 * or where the ground drops away more than {@code max_drop} blocks below it.
 * If the structure sits slightly below sea level, it is lifted up to sea level.
 */
public final class DryJigsawStructure extends Structure {

    /**
     * The codec inlines the jigsaw's own fields next to max_drop, which defaults to 10 and must
     * lie in 0 to 32.
     */
    public static final MapCodec<DryJigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    JigsawStructure.CODEC.forGetter(structure -> structure.inner),
                    Codec.intRange(0, 32).optionalFieldOf("max_drop", 10).forGetter(structure -> structure.maxDrop)
            )
            .apply(instance, DryJigsawStructure::new));

    /**
     * Largest allowed upward shift; a box whose bottom sits 4 or more blocks under sea level is
     * rejected rather than lifted.
     */
    private static final int MAX_LIFT = 3;

    private final JigsawStructure inner;
    private final int maxDrop;

    public DryJigsawStructure(JigsawStructure inner, int maxDrop) {
        // Copies the wrapped structure's settings so that biomes, spawn overrides, step and
        // terrain adaptation match the inner jigsaw.
        super(new StructureSettings(inner.biomes(), inner.spawnOverrides(), inner.step(), inner.terrainAdaptation()));
        this.inner = inner;
        this.maxDrop = maxDrop;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        Optional<GenerationStub> stub = inner.findGenerationPoint(context);
        if (stub.isEmpty()) {
            return stub;
        }

        StructurePiecesBuilder pieces = stub.get().getPiecesBuilder();
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        BoundingBox box = pieces.getBoundingBox();
        ChunkGenerator generator = context.chunkGenerator();
        int seaLevel = generator.getSeaLevel();

        if (box.minY() < seaLevel) {
            if (seaLevel - box.minY() > MAX_LIFT) {
                return Optional.empty();
            }
            // With sea level 63 and minY 61, the pieces move up 2. The box is then re-read because
            // the shift changes its Y bounds.
            pieces.offsetPiecesVertically(seaLevel - box.minY());
            box = pieces.getBoundingBox();
        }

        int street = box.minY() + 1;
        int step = 8;
        int margin = 3;
        // Samples every 8 blocks, starting 3 blocks outside the box; the far edge is hit only when
        // the span is a multiple of 8.
        for (int x = box.minX() - margin; x <= box.maxX() + margin; x += step) {
            for (int z = box.minZ() - margin; z <= box.maxZ() + margin; z += step) {
                int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
                int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
                // A surface above the ocean floor means liquid stands over the ground, and the
                // column fails only if that liquid top is above street level.
                if (surface != floor && surface > street) {
                    return Optional.empty();
                }
                // With maxDrop 10 and street 65, any floor below 55 rejects the placement.
                if (floor < street - maxDrop) {
                    return Optional.empty();
                }
            }
        }

        return Optional.of(new GenerationStub(stub.get().position(), Either.right(pieces)));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.DRY_JIGSAW.get();
    }
}
