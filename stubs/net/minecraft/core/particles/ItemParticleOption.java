// Host stand-in: Minecraft's ItemParticleOption (a particle showing an item stack).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    /**
     * Minecraft throws on an empty stack here; this stub has no such check.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }

    public ItemStack getItem() { return item; }
}
