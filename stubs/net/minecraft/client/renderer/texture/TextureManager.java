// Host stand-in: Minecraft's TextureManager (loads and binds textures; the stand-in loads none).
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
