// Host stand-in: Minecraft's DeltaTracker (the partial tick of the frame being drawn).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer(0F);
    DeltaTracker ONE = new Timer(1F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The client's timer: the launcher draws frames right after ticks, so the partial tick is what it was set to (0 by default). */
    class Timer implements DeltaTracker {
        private float partialTick;
        private boolean paused;

        public Timer(float partialTick) { this.partialTick = partialTick; }

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

        public void setPaused(boolean paused) { this.paused = paused; }

        @Override public float getGameTimeDeltaTicks() { return 1F; }

        /** With {@code runsNormally} false the game time's partial tick is returned even while paused. */
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return runsNormally && paused ? 0F : partialTick; }

        @Override public float getRealtimeDeltaTicks() { return 1F; }
    }
}
