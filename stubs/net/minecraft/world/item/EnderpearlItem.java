// Host stand-in: Minecraft's EnderpearlItem (a thrown pearl; kind only, its effect is not part of the stand-in).
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Properties properties) { super(properties); }
}
