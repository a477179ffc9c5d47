// Host stand-in: Minecraft's SoundManager (plays nothing; keeps the sounds asked for and the events of the sounds.json files).
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;

public class SoundManager {
    private static final int KEEP = 32;

    private final ResourceManager resources;
    private final Map<String, Map<ResourceLocation, WeighedSoundEvents>> byNamespace = new HashMap<>();
    private final Deque<SoundInstance> recent = new ArrayDeque<>();

    public SoundManager(ResourceManager resources) { this.resources = resources; }

    public void play(SoundInstance sound) {
        if (recent.size() == KEEP) recent.removeFirst();
        recent.addLast(sound);
    }

    /**
     * Does nothing here; Minecraft stops the playing instance.
     */
    public void stop(SoundInstance sound) {}

    /** The event of that id in its namespace's assets/<ns>/sounds.json, or null when none defines it. */
    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return byNamespace.computeIfAbsent(id.getNamespace(), this::load).get(id);
    }

    /** Stand-in: the last sounds played, oldest first. */
    public List<SoundInstance> recent() { return new ArrayList<>(recent); }

    private Map<ResourceLocation, WeighedSoundEvents> load(String namespace) {
        Map<ResourceLocation, WeighedSoundEvents> out = new HashMap<>();
        // Only one sounds.json per namespace is read; Minecraft merges those of every resource
        // pack and loads each event's sound entries.
        Optional<Resource> file = resources.getResource(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"));
        if (file.isEmpty()) return out;
        try (Reader r = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
            for (String name : JsonParser.parseReader(r).getAsJsonObject().keySet()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
                out.put(id, new WeighedSoundEvents(id));
            }
        } catch (Exception ex) {
            System.err.println("[sounds] assets/" + namespace + "/sounds.json failed to load: " + ex);
        }
        return out;
    }
}
