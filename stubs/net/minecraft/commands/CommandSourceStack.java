// Host stand-in: Minecraft's CommandSourceStack (who runs a command: entity, level, position, permission; feedback to the console).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ConsoleText;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;

    /** entity is null for the server console. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel,
                              String textName, Component displayName) {
        this.server = server; this.level = level; this.position = position; this.entity = entity;
        this.permissionLevel = permissionLevel; this.textName = textName; this.displayName = displayName;
    }

    public CommandSourceStack withPermission(int level) {
        return level == permissionLevel ? this : new CommandSourceStack(server, this.level, position, entity, level, textName, displayName);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public MinecraftServer getServer() { return server; }
    public Component getDisplayName() { return displayName; }

    /** To the source: a player gets it as a system message (one console line), the console source prints it. */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else System.out.println("[" + textName + "] " + ConsoleText.render(message));
    }
    /**
     * broadcastToAdmins is ignored in this stub, whereas in Minecraft a true value also sends the
     * message to the other operators online.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
}
