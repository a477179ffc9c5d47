// Host stand-in: Minecraft's EntityArgument (a player argument: a name or a simple selector).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only a name or '@' followed by name characters is read here, so bracketed selector
        // arguments, which Minecraft accepts, are left unread.
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        reader.readUnquotedString();
        if (reader.getCursor() == start) throw CommandSyntaxException.at(reader, "Expected a player name or selector");
        return new EntitySelector(reader.getString().substring(start, reader.getCursor()));
    }
}
