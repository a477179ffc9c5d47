// Host stand-in: Minecraft's player Inventory (36 main slots with a 9-slot hotbar, 4 armour, offhand, selected slot).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;

    public final List<ItemStack> items = slots(36);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private static List<ItemStack> slots(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.EMPTY);
        return Arrays.asList(a);
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        if (slot < 0) return ItemStack.EMPTY;
        if (slot < 36) return items.get(slot);
        if (slot < 40) return armor.get(slot - 36);
        return slot == SLOT_OFFHAND ? offhand.get(0) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 36) items.set(slot, stack);
        else if (slot >= 36 && slot < 40) armor.set(slot - 36, stack);
        else if (slot == SLOT_OFFHAND) offhand.set(0, stack);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Moves the stack in: first onto matching stacks (selected, offhand, then the main slots), then
     * into free slots. The passed stack shrinks by what went in; true once it is all in (a creative
     * player's overflow is dropped as "in").
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isStackable()) {
            mergeInto(getSelected(), stack);
            mergeInto(offhand.get(0), stack);
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) mergeInto(items.get(i), stack);
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            items.set(free, stack.split(stack.getMaxStackSize()));
        }
        if (!stack.isEmpty() && player.isCreative()) stack.setCount(0);
        return stack.isEmpty();
    }

    private static void mergeInto(ItemStack into, ItemStack from) {
        if (from.isEmpty() || into.isEmpty() || !ItemStack.isSameItemSameComponents(into, from)) return;
        int room = Math.min(into.getMaxStackSize(), 99) - into.getCount();
        if (room <= 0) return;
        int n = Math.min(room, from.getCount());
        into.grow(n);
        from.shrink(n);
    }

    /** Adds the stack and drops what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public boolean hasAnyMatching(Predicate<ItemStack> p) {
        for (int i = 0; i < getContainerSize(); i++) if (p.test(getItem(i))) return true;
        return false;
    }

    /** Copies every slot and the selected slot from another inventory (respawn with kept inventory). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    /** Each stack's inventoryTick, once per player tick (slot = index within its part, as vanilla). */
    public void tick() {
        for (List<ItemStack> part : List.of(items, armor, offhand))
            for (int i = 0; i < part.size(); i++) {
                ItemStack s = part.get(i);
                if (!s.isEmpty()) s.inventoryTick(player.level(), player, i, part == items && selected == i);
            }
    }
}
