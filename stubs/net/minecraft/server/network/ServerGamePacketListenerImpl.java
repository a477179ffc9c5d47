// Host stand-in: Minecraft's ServerGamePacketListenerImpl (a player's connection: title packets print, teleport moves).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.player = player; }

    /** Title and subtitle print one console line each; other packets have nothing to show here. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket t) player.print("title", t.text());
        else if (packet instanceof ClientboundSetSubtitleTextPacket s) player.print("subtitle", s.text());
    }

    /** Moves the player at once (same level) to the place and facing. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        player.setYHeadRot(yRot);
        player.resetFallDistance();
    }
}
