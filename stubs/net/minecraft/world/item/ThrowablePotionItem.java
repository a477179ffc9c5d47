// Host stand-in: Minecraft's ThrowablePotionItem (a thrown potion; kind only).
package net.minecraft.world.item;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties properties) { super(properties); }
}
