// Host stand-in: Minecraft's ParticleRenderType (how a group of particles is drawn; nothing is drawn).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;
import org.jetbrains.annotations.Nullable;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tess, TextureManager textures) {
            // This stub only opens a quad buffer; the game's translucent sheet also binds the
            // particle atlas and turns on blending first.
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override public String toString() { return "PARTICLE_SHEET_TRANSLUCENT"; }
    };

    @Nullable
    BufferBuilder begin(Tesselator tess, TextureManager textures);

    default boolean isTranslucent() { return true; }
}
