// Host stand-in: Minecraft's EggItem (a thrown egg; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Properties properties) { super(properties); }
}
