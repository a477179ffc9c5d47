// Host stand-in: Minecraft's Packet (a message for a packet listener; here only carried, never serialised).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
