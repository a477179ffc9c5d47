// Host stand-in: Minecraft's SoundEvent (an id and an optional fixed audible range).
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public ResourceLocation getLocation() { return location; }

    public Optional<Float> fixedRange() { return fixedRange; }

    /** Audible distance: the fixed range, or 16 blocks scaled by volume above 1. */
    public float getRange(float volume) {
        return fixedRange.orElseGet(() -> volume > 1.0F ? 16.0F * volume : 16.0F);
    }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
