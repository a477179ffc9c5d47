// Host stand-in: Minecraft's ServerBossEvent (a boss bar with the players who see it).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    /** Every bar that has players, so a client stand-in can list the bars a player sees. */
    private static final Set<ServerBossEvent> SHOWN = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override public void setProgress(float progress) { super.setProgress(Math.max(0F, Math.min(1F, progress))); }

    public void addPlayer(ServerPlayer p) { if (players.add(p)) SHOWN.add(this); }
    public void removePlayer(ServerPlayer p) { if (players.remove(p) && players.isEmpty()) SHOWN.remove(this); }
    public void removeAllPlayers() { players.clear(); SHOWN.remove(this); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** Stand-in: the visible bars the player has been added to, in the order they were first shown. */
    public static List<ServerBossEvent> shownTo(ServerPlayer p) {
        List<ServerBossEvent> out = new ArrayList<>();
        synchronized (SHOWN) {
            for (ServerBossEvent e : SHOWN) if (e.visible && e.players.contains(p)) out.add(e);
        }
        return out;
    }
}
