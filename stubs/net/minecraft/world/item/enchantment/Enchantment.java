// Host stand-in: Minecraft's Enchantment (a data-driven enchantment; only its description and max level here).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public final class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    public Component description() { return description; }

    public int getMaxLevel() { return maxLevel; }
}
