// Host stand-in: Minecraft's WeighedSoundEvents (a sound event defined in a sounds.json).
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;

    public WeighedSoundEvents(ResourceLocation location) { this.location = location; }

    public ResourceLocation getResourceLocation() { return location; }
}
