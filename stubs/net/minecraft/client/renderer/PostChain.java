// Host stand-in: Minecraft's PostChain (a post-processing shader chain; nothing is drawn, so its calls do nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location) throws IOException {}

    public void resize(int width, int height) {}

    public void setUniform(String name, float value) {}

    public void process(float partialTick) {}

    @Override public void close() {}
}
