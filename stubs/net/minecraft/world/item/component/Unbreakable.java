// Host stand-in: Minecraft's Unbreakable component (stops durability loss).
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
