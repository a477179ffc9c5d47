// Host stand-in: Minecraft's DimensionType (the parts the stand-in uses: fixed time, skylight, vertical extent).
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime, boolean hasSkylight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, -64, 384);

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** Reads data/<ns>/dimension_type/<name>.json (missing keys take the overworld's values). */
    public static DimensionType fromJson(JsonObject j) {
        OptionalLong fixed = j.has("fixed_time") ? OptionalLong.of(j.get("fixed_time").getAsLong()) : OptionalLong.empty();
        return new DimensionType(fixed,
                !j.has("has_skylight") || j.get("has_skylight").getAsBoolean(),
                j.has("min_y") ? j.get("min_y").getAsInt() : OVERWORLD.minY,
                j.has("height") ? j.get("height").getAsInt() : OVERWORLD.height);
    }
}
