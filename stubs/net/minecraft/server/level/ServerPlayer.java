// Host stand-in: Minecraft's ServerPlayer (game mode, permission level, advancements, messages printed to the console, teleports, respawn copy).
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameType = GameType.SURVIVAL;
    private int permissionLevel;

    /** Launcher entry: a player with this profile standing at the level's spawn; it is not added to the level. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /** A player with the offline-mode UUID of the name, as a server without authentication gives. */
    public static ServerPlayer named(MinecraftServer server, ServerLevel level, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(server, level, new GameProfile(id, name));
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // ---- game mode, permissions ----
    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        var a = getAbilities();
        boolean free = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayfly = a.invulnerable = free;
        a.instabuild = type == GameType.CREATIVE;
        a.mayBuild = !type.isBlockPlacingRestricted();
        a.flying = type == GameType.SPECTATOR || (a.flying && free);
        return true;
    }

    public GameType gameType() { return gameType; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    /** 0 for a plain player, 4 for the console's operator. */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, permissionLevel, getName().getString(), getDisplayName());
    }

    // ---- messages: one console line each ----
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        print(overlay ? "action bar" : "chat", message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /** Prints "[name channel] text" with translatable text translated (or as its key and args). */
    public void print(String channel, Component message) {
        System.out.println("[" + getGameProfile().getName() + " " + channel + "] " + net.minecraft.network.chat.ConsoleText.render(message));
    }

    /** The living death, then (unless a listener cancelled it) the death message to every player. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead) return;
        String key = "death.attack." + source.getMsgId();
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        Component msg = killer != null ? Component.translatable(key, getDisplayName(), killer.getDisplayName())
                : credit != null ? Component.translatable(key + ".player", getDisplayName(), credit.getDisplayName())
                : Component.translatable(key, getDisplayName());
        server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    // ---- moving ----
    /** Moves to the level and place; a change of level posts PlayerChangedDimensionEvent. */
    public boolean teleportTo(ServerLevel dest, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        teleportTo(dest, x, y, z, Set.of(), yRot, xRot);
        setYHeadRot(yRot);
        resetFallDistance();
        if (from != dest) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), dest.dimension()));
        return true;
    }

    // ---- respawn ----
    /**
     * Copies what survives from the old player (the new one is the respawned or returned copy):
     * copyOnDeath attachments, the persisted NBT, game mode and permission; on keepEverything (or
     * the keepInventory rule) inventory and food too.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        boolean keepInv = keepEverything || old.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        if (keepInv) getInventory().replaceWith(old.getInventory());
        if (keepEverything) {
            foodData = old.getFoodData();
            setHealth(old.getHealth());
        }
        copyAttachmentsFrom(old, !keepEverything);
        CompoundTag kept = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!kept.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, kept.copy());
        setGameMode(old.gameType);
        permissionLevel = old.permissionLevel;
    }

    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
}
