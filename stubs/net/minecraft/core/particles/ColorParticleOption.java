// Host stand-in: Minecraft's ColorParticleOption (a particle tinted by an ARGB colour).
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return new ColorParticleOption(type, 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b));
    }

    /**
     * Each channel is clamped to 0..1 and rounded, so 0.5 gives 128; the game floors value times
     * 255 without clamping, so 0.5 gives 127 there.
     */
    private static int channel(float f) { return Math.round(Math.max(0f, Math.min(1f, f)) * 255f); }

    public static MapCodec<ColorParticleOption> codec(ParticleType<ColorParticleOption> type) {
        return Codec.INT.xmap(c -> new ColorParticleOption(type, c), o -> o.color).fieldOf("color");
    }

    public static StreamCodec<? super ByteBuf, ColorParticleOption> streamCodec(ParticleType<ColorParticleOption> type) {
        return new StreamCodec<ByteBuf, ColorParticleOption>() {
            @Override public ColorParticleOption decode(ByteBuf buf) { return new ColorParticleOption(type, buf.readInt()); }
            @Override public void encode(ByteBuf buf, ColorParticleOption o) { buf.writeInt(o.color); }
        };
    }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }

    public int getColor() { return color; }
    public float getRed() { return (color >> 16 & 255) / 255f; }
    public float getGreen() { return (color >> 8 & 255) / 255f; }
    public float getBlue() { return (color & 255) / 255f; }
    public float getAlpha() { return (color >>> 24) / 255f; }
}
