// Host stand-in: Minecraft's ByteBufCodecs (the basic wire codecs: bool, int, varint, float, UTF-8 string, NBT, lists).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public interface ByteBufCodecs {
    int MAX_STRING_CHARS = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_CHARS);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> {
                // This codec puts no size quota on decoded NBT, unlike the game's, and its
                // failures throw IllegalArgumentException or IllegalStateException rather than
                // Netty's EncoderException or DecoderException.
                try { NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf)); }
                catch (IOException e) { throw new IllegalArgumentException("Failed to encode NBT", e); }
            },
            buf -> {
                try {
                    Tag t = NbtIo.readAnyTag(new ByteBufInputStream(buf));
                    if (t instanceof CompoundTag c) return c;
                    throw new IllegalStateException("Not a compound tag: " + t);
                } catch (IOException e) { throw new IllegalStateException("Failed to decode NBT", e); }
            });

    /** Strings as a varint byte length followed by UTF-8 bytes, at most maxChars characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> {
            // The game's string codec reports these length failures with Netty's EncoderException
            // and DecoderException; this stub throws IllegalArgumentException when writing and
            // IllegalStateException when reading.
            if (s.length() > maxChars) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxChars + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int len = readVarInt(buf);
            if (len < 0 || len > maxChars * 3) throw new IllegalStateException("The received encoded string buffer length is not valid: " + len);
            if (len > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + len + ", but got " + buf.readableBytes());
            String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
            buf.skipBytes(len);
            if (s.length() > maxChars) throw new IllegalStateException("The received string is too long: " + s.length());
            return s;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return list(Integer.MAX_VALUE); }

    /** Lists as a varint count then the elements; more than max elements fails both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > max) throw new IllegalArgumentException("List too long: " + list.size() + " > " + max);
            writeVarInt(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = readVarInt(buf);
            if (n < 0 || n > max) throw new IllegalStateException("List too long: " + n + " > " + max);
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }

    /** Seven bits per byte, low bits first, high bit set while more bytes follow (at most five). */
    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            // An input that ends mid-varint fails here with IllegalStateException; the game's
            // reader just calls readByte, so Netty's IndexOutOfBoundsException surfaces instead.
            if (!buf.isReadable()) throw new IllegalStateException("VarInt cut short");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
