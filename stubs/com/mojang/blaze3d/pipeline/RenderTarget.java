// Host stand-in: Mojang's RenderTarget (a framebuffer of a given size; binding does nothing).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width, height;

    public RenderTarget(int width, int height) { resize(width, height); }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {}
}
