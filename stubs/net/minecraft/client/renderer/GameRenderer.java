// Host stand-in: Minecraft's GameRenderer (only the screen-effect slot; nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    @Nullable private ResourceLocation effect;

    public void loadEffect(ResourceLocation location) { effect = location; }

    public void shutdownEffect() { effect = null; }

    /** The id of the post effect now loaded, or null (for the console). */
    @Nullable public ResourceLocation currentEffectId() { return effect; }
}
