// Host stand-in: Minecraft's TickRateManager (the frozen state of the game clock).
package net.minecraft.world;

public class TickRateManager {
    protected boolean isFrozen;

    public boolean isFrozen() { return isFrozen; }
    public void setFrozen(boolean frozen) { this.isFrozen = frozen; }
    /** Whether game time and entities advance this tick. */
    public boolean runsNormally() { return !isFrozen; }
}
