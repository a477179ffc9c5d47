package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The FX render types, drawn full-bright with FxDraw's vertices. One instance of each kind per
 * texture, so the fixed buffers registered in ClientEvents are found and flushed by identity.
 */
public final class ModRenderTypes extends RenderType {
    private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> SHADE = new HashMap<>();

    private ModRenderTypes() {
        super("eminence", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /** Additive: the colour, scaled by its alpha, is added to what is behind. */
    public static RenderType glow(ResourceLocation texture) {
        return GLOW.computeIfAbsent(texture, t -> fx("eminence_glow", t, LIGHTNING_TRANSPARENCY));
    }

    /** Alpha-blended, for the dark underlays beneath the glows. */
    public static RenderType shade(ResourceLocation texture) {
        return SHADE.computeIfAbsent(texture, t -> fx("eminence_shade", t, TRANSLUCENT_TRANSPARENCY));
    }

    // No culling (FxDraw emits both windings where needed) and no depth writes, so layered FX
    // don't hide each other.
    private static RenderType fx(String name, ResourceLocation texture, TransparencyStateShard blend) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(blend)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(false));
    }
}
