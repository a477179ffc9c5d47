// Host stand-in: Minecraft's TextureAtlasSprite (one named sprite of an atlas; no pixels in the stand-in).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

    @Override public String toString() { return "Sprite[" + name + "]"; }
}
