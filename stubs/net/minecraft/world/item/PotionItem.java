// Host stand-in: Minecraft's PotionItem (a drinkable potion; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }
}
