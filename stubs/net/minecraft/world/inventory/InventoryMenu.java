// Host stand-in: Minecraft's InventoryMenu (the player's own container view; nothing to sync here).
package net.minecraft.world.inventory;

public class InventoryMenu {
    public void broadcastChanges() { }
}
