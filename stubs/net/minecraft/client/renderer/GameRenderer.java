// Host stand-in: Minecraft's GameRenderer (only the screen-effect calls; nothing is drawn, so they do nothing).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    public void loadEffect(ResourceLocation location) {}

    public void shutdownEffect() {}
}
