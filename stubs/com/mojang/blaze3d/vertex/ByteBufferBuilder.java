// Host stand-in: Mojang's ByteBufferBuilder (the memory behind a vertex buffer; the stand-in allocates nothing).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {}
}
