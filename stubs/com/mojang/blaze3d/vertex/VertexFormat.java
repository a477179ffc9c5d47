// Host stand-in: Mojang's VertexFormat (names a vertex layout; the stand-in uploads nothing).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return "VertexFormat[" + name + "]"; }

    public enum Mode { LINES, TRIANGLES, QUADS }
}
