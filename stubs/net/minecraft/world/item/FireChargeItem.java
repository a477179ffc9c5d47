// Host stand-in: Minecraft's FireChargeItem (a fire charge; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) { super(properties); }
}
