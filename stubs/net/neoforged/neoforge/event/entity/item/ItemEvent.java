// Host stand-in: NeoForge's ItemEvent (base of the events about an item entity).
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class ItemEvent extends EntityEvent {
    protected ItemEvent(ItemEntity item) { super(item); }

    @Override public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
