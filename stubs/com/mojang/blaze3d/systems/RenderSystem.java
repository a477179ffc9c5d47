// Host stand-in: Mojang's RenderSystem (GL state calls; nothing is drawn, so they do nothing).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void depthMask(boolean flag) {}

    public static void enableBlend() {}

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}

    public static void setShaderTexture(int unit, ResourceLocation texture) {}
}
