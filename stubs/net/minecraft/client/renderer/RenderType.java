// Host stand-in: Minecraft's RenderType (a named draw setup; vanilla kinds are cached per texture, as in the game).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String name, ResourceLocation texture) {
        // Every kind here gets the same format, mode and buffer size and only a texture shard; the
        // game gives each kind its own shader, transparency and other shards.
        return CACHE.computeIfAbsent(name + "|" + texture, k -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, true, false, CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true)));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return cached("entity_cutout_no_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return cached("entity_translucent", texture); }

    public static RenderType eyes(ResourceLocation texture) { return cached("eyes", texture); }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }

        @Override public String toString() {
            return "RenderType[" + name + (state.textureState == null ? "" : ":" + state.textureState.texture) + "]";
        }
    }

    public static final class CompositeState {
        @Nullable final TextureStateShard textureState;

        private CompositeState(@Nullable TextureStateShard textureState) { this.textureState = textureState; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            @Nullable private TextureStateShard texture;

            private Builder() {}

            public Builder setTextureState(TextureStateShard texture) { this.texture = texture; return this; }
            /**
             * This builder keeps only the texture shard and ignores the outline flag; the game's
             * builder also stores the shader, transparency, cull, write mask and overlay.
             */
            public Builder setShaderState(ShaderStateShard shader) { return this; }
            public Builder setTransparencyState(TransparencyStateShard transparency) { return this; }
            public Builder setCullState(CullStateShard cull) { return this; }
            public Builder setWriteMaskState(WriteMaskStateShard writeMask) { return this; }
            public Builder setOverlayState(OverlayStateShard overlay) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(texture); }
        }
    }
}
