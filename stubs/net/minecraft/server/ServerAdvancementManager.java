// Host stand-in: Minecraft's ServerAdvancementManager (the advancements loaded from data/<ns>/advancement).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/**
 * No parent-child tree is built here, unlike the game's manager.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(Collection<AdvancementHolder> loaded) {
        for (AdvancementHolder h : loaded) advancements.put(h.id(), h);
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
