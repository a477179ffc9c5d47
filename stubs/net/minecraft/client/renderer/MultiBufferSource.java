// Host stand-in: Minecraft's MultiBufferSource (hands out a vertex buffer per render type; nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.SequencedMap;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Batches per render type (fixed types have their own buffers); ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        private final VertexConsumer sink = new BufferBuilder();

        public BufferSource(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) { this.fixedBuffers = fixedBuffers; }

        @Override public VertexConsumer getBuffer(RenderType type) { return sink; }

        public void endBatch(RenderType type) {}

        public void endBatch() {}
    }
}
