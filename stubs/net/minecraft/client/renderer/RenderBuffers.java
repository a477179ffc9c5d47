// Host stand-in: Minecraft's RenderBuffers (the buffer source, with the fixed buffers registered at start-up).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.LinkedHashMap;
import java.util.SequencedMap;

public class RenderBuffers {
    private final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers = new LinkedHashMap<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(fixedBuffers);

    /** The fixed buffers by render type, in registration order; RegisterRenderBuffersEvent fills it. */
    public SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers() { return fixedBuffers; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
