// Host stand-in: Minecraft's Language (the English translations, read from assets/<namespace>/lang/en_us.json on the classpath).
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

/**
 * Here a concrete class filled lazily from every namespace's en_us.json, while Minecraft's
 * Language is abstract.
 */
public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    /** Every namespace's en_us.json, read once on first use. */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            new ClasspathResourceManager("assets").listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values().forEach(r -> {
                try (Reader in = r.openAsReader()) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> instance.entries.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        return instance;
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
