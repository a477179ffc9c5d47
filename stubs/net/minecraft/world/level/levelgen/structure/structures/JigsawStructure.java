// Host stand-in: Minecraft's JigsawStructure (settings and codec; no jigsaw assembly, so it never finds a place).
package net.minecraft.world.level.levelgen.structure.structures;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

public final class JigsawStructure extends Structure {
    /** Reads and writes "step" and "terrain_adaptation"; biomes, spawn overrides and the pool fields are not modelled. */
    public static final MapCodec<JigsawStructure> CODEC = new MapCodec<>() {
        @Override
        public JigsawStructure decode(JsonObject obj) {
            GenerationStep.Decoration step = obj.has("step")
                    ? GenerationStep.Decoration.valueOf(obj.get("step").getAsString().toUpperCase(Locale.ROOT))
                    : GenerationStep.Decoration.SURFACE_STRUCTURES;
            TerrainAdjustment terrain = obj.has("terrain_adaptation")
                    ? TerrainAdjustment.valueOf(obj.get("terrain_adaptation").getAsString().toUpperCase(Locale.ROOT))
                    : TerrainAdjustment.NONE;
            return new JigsawStructure(new StructureSettings(HolderSet.empty(), Map.of(), step, terrain));
        }

        @Override
        public void encode(JigsawStructure value, JsonObject obj) {
            obj.addProperty("step", value.step().name().toLowerCase(Locale.ROOT));
            obj.addProperty("terrain_adaptation", value.terrainAdaptation().name().toLowerCase(Locale.ROOT));
        }
    };
    private static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    public JigsawStructure(StructureSettings settings) { super(settings); }

    /**
     * Always empty here, whereas Minecraft's version assembles pieces from the start pool and
     * returns a stub when they fit.
     */
    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) { return Optional.empty(); }

    @Override
    public StructureType<?> type() { return TYPE; }
}
