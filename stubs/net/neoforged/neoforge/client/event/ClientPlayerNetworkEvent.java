// Host stand-in: NeoForge's ClientPlayerNetworkEvent (the client leaving the world).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {}

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /**
         * The player argument is dropped here; NeoForge's LoggingOut keeps it for getPlayer().
         */
        public LoggingOut(@Nullable LocalPlayer player) {}
    }
}
