// Host stand-in: Minecraft's SnowballItem (a thrown snowball; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Properties properties) { super(properties); }
}
