// Host stand-in: PlayerAnimator's PlayerAnimationRegistry (animations from assets/<ns>/player_animation[s]/*.json on the classpath).
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

public final class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {}

    private static Map<ResourceLocation, IPlayable> animations;

    /** The animation named by its file: {@code ns:name} is assets/ns/player_animation[s]/name.json. */
    @Nullable
    public static IPlayable getAnimation(ResourceLocation id) {
        return all().get(id);
    }

    /** Stand-in: every loaded animation (loaded once, on first use). */
    public static synchronized Map<ResourceLocation, IPlayable> all() {
        // Animations load once from the classpath and are never reloaded, unlike the library,
        // which reloads them along with the game's resources.
        if (animations != null) return animations;
        Map<ResourceLocation, IPlayable> out = new HashMap<>();
        ClasspathResourceManager assets = new ClasspathResourceManager("assets");
        for (String dir : new String[]{"player_animation", "player_animations"}) {
            for (Map.Entry<ResourceLocation, Resource> e : assets.listResources(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
                String path = e.getKey().getPath();
                String name = path.substring(dir.length() + 1, path.length() - ".json".length());
                try (Reader r = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                    out.put(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), name), read(name, JsonParser.parseReader(r)));
                } catch (Exception ex) {
                    System.err.println("[playerAnimator] " + e.getKey() + " failed to load: " + ex);
                }
            }
        }
        animations = out;
        return out;
    }

    /** Reads the length and looping of an emote-format ({@code emote.endTick}) or Bedrock-format ({@code animation_length}) file. */
    private static KeyframeAnimation read(String name, JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        if (o.has("emote")) {
            JsonObject em = o.getAsJsonObject("emote");
            int end = em.has("endTick") ? em.get("endTick").getAsInt() : 20;
            boolean loop = em.has("isLoop") && em.get("isLoop").getAsBoolean();
            return new KeyframeAnimation(name, end, loop);
        }
        if (o.has("animations")) {
            // Only the first animation of a Bedrock-format file is kept; the library registers
            // each animation in the file.
            for (Map.Entry<String, JsonElement> a : o.getAsJsonObject("animations").entrySet()) {
                JsonObject an = a.getValue().getAsJsonObject();
                int end = an.has("animation_length") ? Math.round(an.get("animation_length").getAsFloat() * 20) : 20;
                boolean loop = an.has("loop") && an.get("loop").isJsonPrimitive() && an.get("loop").getAsJsonPrimitive().isBoolean()
                        && an.get("loop").getAsBoolean();
                return new KeyframeAnimation(name, end, loop);
            }
        }
        return new KeyframeAnimation(name, 20, false);
    }
}
