// Host stand-in: Minecraft's ClientGamePacketListener (marker for client-bound game packets).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
