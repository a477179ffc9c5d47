// Host stand-in: Minecraft's AbstractSoundInstance (the plain fields of a sound instance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected float volume = 1.0F, pitch = 1.0F;
    protected double x, y, z;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source) { this(event.getLocation(), source); }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) {
        this.location = location;
        this.source = source;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public SoundSource getSource() { return source; }
    /**
     * Both return the fields as is; Minecraft multiplies them by the chosen sound's sampled volume
     * and pitch.
     */
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }

    @Override public String toString() { return location + " (" + source.getName() + ", volume " + volume + ", pitch " + pitch + ")"; }
}
