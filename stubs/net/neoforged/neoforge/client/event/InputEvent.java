// Host stand-in: NeoForge's InputEvent (the attack/use key hook: cancelling stops the action, swinging is separate).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private boolean swingHand = true;

        /** {@code button} 0 attack, 1 use, 2 pick block. */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {}

        public boolean shouldSwingHand() { return swingHand; }
        public void setSwingHand(boolean value) { this.swingHand = value; }
    }
}
