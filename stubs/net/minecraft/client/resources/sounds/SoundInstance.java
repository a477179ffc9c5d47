// Host stand-in: Minecraft's SoundInstance (one sound to play: its id, source, volume, pitch and place).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    boolean isRelative();
    Attenuation getAttenuation();

    enum Attenuation { NONE, LINEAR }
}
