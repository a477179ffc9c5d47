// Host stand-in: Minecraft's Structure (settings, generation stub and context types; no world generation runs).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() { return settings.spawnOverrides(); }
    public GenerationStep.Decoration step() { return settings.step(); }
    public TerrainAdjustment terrainAdaptation() { return settings.terrainAdaptation(); }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides,
                                    GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
    }

    /**
     * This context holds only the generator, noise state and height accessor; Minecraft's also
     * carries registry access, biome source, template manager, random, seed, chunk position and a
     * biome filter.
     */
    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder b = new StructurePiecesBuilder();
            return generator.map(c -> { c.accept(b); return b; }, p -> p);
        }
    }
}
