// Host stand-in: Minecraft's DeltaTracker (the partial tick of the frame being drawn).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The client's timer: the launcher draws frames right after ticks, so the partial tick is what it was set to (0 by default). */
    class Timer implements DeltaTracker {
        private float partialTick;

        public Timer(float partialTick) { this.partialTick = partialTick; }

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

        @Override public float getGameTimeDeltaTicks() { return 1F; }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }

        @Override public float getRealtimeDeltaTicks() { return 1F; }
    }
}
