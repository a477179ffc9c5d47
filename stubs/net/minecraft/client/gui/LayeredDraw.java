// Host stand-in: Minecraft's LayeredDraw (the HUD drawn as named layers, bottom first).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer { void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker); }
}
