// Host stand-in: Minecraft's SpawnEggItem (an egg naming an entity type and two colours).
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public int getColor(int layer) { return layer == 0 ? backgroundColor : highlightColor; }

    public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }

    protected EntityType<?> getDefaultType() { return defaultType; }
}
