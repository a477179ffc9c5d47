// Host stand-in: Minecraft's Advancement (parent, criteria names and requirement groups; no display, rewards or triggers).
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, List<String> criteria, List<List<String>> requirements) {
    /** Reads data/<ns>/advancement/<path>.json; without "requirements" every criterion is required. */
    public static Advancement fromJson(JsonObject j) {
        Optional<ResourceLocation> parent = j.has("parent") ? Optional.of(ResourceLocation.parse(j.get("parent").getAsString())) : Optional.empty();
        List<String> criteria = new ArrayList<>(j.has("criteria") ? j.getAsJsonObject("criteria").keySet() : List.of());
        List<List<String>> req = new ArrayList<>();
        // No check that the groups name only listed criteria, unlike Minecraft, which rejects
        // unknown or unused criteria when loading.
        if (j.has("requirements")) {
            for (JsonElement g : j.getAsJsonArray("requirements")) {
                List<String> group = new ArrayList<>();
                for (JsonElement c : g.getAsJsonArray()) group.add(c.getAsString());
                req.add(List.copyOf(group));
            }
        } else {
            for (String c : criteria) req.add(List.of(c));
        }
        return new Advancement(parent, List.copyOf(criteria), List.copyOf(req));
    }
}
