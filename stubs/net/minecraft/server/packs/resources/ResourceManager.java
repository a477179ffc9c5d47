// Host stand-in: Minecraft's ResourceManager (finds pack files by id).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The file {@code <root>/<namespace>/<path>}. */
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under {@code <root>/<any namespace>/<dir>/}, keyed by namespace and path from dir on, that passes the filter. */
    Map<ResourceLocation, Resource> listResources(String dir, Predicate<ResourceLocation> filter);
}
