// Host stand-in: Minecraft's PlayerList (the online players, log-in/out, respawn, advancements per player, broadcast).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new LinkedHashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** The live list of online players, in joining order. */
    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) { return byUuid.get(id); }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message, overlay);
    }

    /** A player logs in: joins the list and its level (EntityJoinLevelEvent), then PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.getUUID(), player);
        getPlayerAdvancements(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player logs out: PlayerLoggedOutEvent, then it leaves its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        byUuid.remove(player.getUUID(), player);
    }

    /**
     * Replaces a (dead) player with a fresh copy at the overworld spawn: the old one leaves its level, the new one
     * takes what survives through restoreFrom (which posts PlayerEvent.Clone), joins, and PlayerRespawnEvent is posted.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel dest = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, dest, old.getGameProfile());
        fresh.restoreFrom(old, keepAllPlayerData);
        fresh.setId(old.getId());
        dest.addRespawnedPlayer(fresh);
        players.add(fresh);
        byUuid.put(fresh.getUUID(), fresh);
        getPlayerAdvancements(fresh).setPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** Advancement progress belongs to the player's UUID and survives respawns. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player));
    }

    /** Everyone logs out (server stop). */
    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }
}
