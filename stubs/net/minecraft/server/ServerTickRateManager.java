// Host stand-in: Minecraft's ServerTickRateManager (the server's tick rate manager).
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
}
