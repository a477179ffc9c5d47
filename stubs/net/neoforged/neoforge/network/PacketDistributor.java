// Host stand-in: NeoForge's PacketDistributor (sends payloads: each is encoded, decoded again, and the copy handled on the other side).
package net.neoforged.neoforge.network;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        LocalNetwork.toServer(payload);
        for (CustomPacketPayload p : more) LocalNetwork.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        LocalNetwork.toClient(player, payload);
        for (CustomPacketPayload p : more) LocalNetwork.toClient(player, p);
    }

    /** The players tracking the entity, and the entity itself if it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        Set<ServerPlayer> targets = new LinkedHashSet<>();
        if (entity instanceof ServerPlayer self) targets.add(self);
        if (entity.level() instanceof ServerLevel level) targets.addAll(level.getPlayersTracking(entity));
        for (ServerPlayer t : targets) sendToPlayer(t, payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer t : LocalNetwork.onlinePlayers()) sendToPlayer(t, payload, more);
    }
}
