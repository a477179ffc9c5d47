// Host stand-in: Minecraft's RenderStateShard (named pieces of GL state a render type is made of; applying them does nothing).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    private static final Runnable NOTHING = () -> {};

    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", NOTHING, NOTHING);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);

    protected final String name;

    /**
     * The setup and clear actions are dropped in this stub; the game keeps them and runs them when
     * a render type is set up and cleared.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.name = name; }

    @Override public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String shader) { super("shader[" + shader + "]", NOTHING, NOTHING); }
    }

    public static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are ignored here; the game sets the texture's filtering from them
            // when the shard is applied.
            super("texture[" + texture + "]", NOTHING, NOTHING);
            this.texture = texture;
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super(cull ? "cull" : "no_cull", NOTHING, NOTHING); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask[color=" + writeColor + ",depth=" + writeDepth + "]", NOTHING, NOTHING);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) { super(overlay ? "overlay" : "no_overlay", NOTHING, NOTHING); }
    }
}
