// Host stand-in: Mojang's Window (a fixed 854x480 frame at GUI scale 2, so the GUI is 427x240; no real window).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width, height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
