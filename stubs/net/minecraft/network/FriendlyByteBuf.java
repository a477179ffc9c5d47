// Host stand-in: Minecraft's FriendlyByteBuf (a netty ByteBuf wrapper with varint, string, UUID, NBT helpers).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { ByteBufCodecs.writeVarInt(this, v); return this; }
    public int readVarInt() { return ByteBufCodecs.readVarInt(this); }
}
