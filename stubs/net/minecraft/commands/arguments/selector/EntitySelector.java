// Host stand-in: Minecraft's EntitySelector (here: @s, @p, @r, @a's first player, or a player name).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        ServerPlayer found = switch (text) {
            case "@s" -> source.getPlayer();
            case "@p" -> players.stream().min(java.util.Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).orElse(null);
            // For @a this stub takes the first player, while Minecraft's single-player argument
            // rejects @a for matching more than one player.
            case "@r", "@a" -> players.isEmpty() ? null : players.get(text.equals("@r") ? (int) (Math.random() * players.size()) : 0);
            default -> source.getServer().getPlayerList().getPlayerByName(text);
        };
        if (found == null) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        return found;
    }

    @Override public String toString() { return text; }
}
