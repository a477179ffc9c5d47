// Host stand-in: Mojang's DefaultVertexFormat (the vertex layouts the mod names).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat PARTICLE = new VertexFormat("particle");

    private DefaultVertexFormat() {}
}
