// Host stand-in: Minecraft's FlintAndSteelItem (a fire starter; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }
}
