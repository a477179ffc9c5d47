// Host stand-in: Minecraft's WeighedSoundEvents (a sound event defined in a sounds.json, with its subtitle).
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    @Nullable private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public ResourceLocation getResourceLocation() { return location; }
    @Nullable public Component getSubtitle() { return subtitle; }
}
