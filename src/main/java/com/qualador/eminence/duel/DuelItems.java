/*
 * Sorts item stacks into ten ban categories and checks them against a bitmask in which bit c set
 * means category c is permitted. category tests in a fixed order and returns the first match.
 * allowed always passes stacks with no category. KEYS and ICONS are indexed by the same category
 * numbers.
 */
package com.qualador.eminence.duel;

import com.qualador.eminence.combat.HeavyWeapons;
import com.qualador.eminence.item.SlimeGear;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;

/** Item-kind classification for duel loadout bans. */
public final class DuelItems {
    /**
     * Each value is a bit position in the rules mask and an index into KEYS and ICONS, so these
     * three must stay in the same order.
     */
    public static final int SWORDS = 0, AXES = 1, HEAVY = 2, RANGED = 3, SHIELDS = 4,
            POTIONS = 5, GAPPLES = 6, PEARLS = 7, TOTEMS = 8, FOOD = 9;
    public static final int COUNT = 10;
    /**
     * With COUNT 10 this is 1023, every category bit set.
     */
    public static final int ALL = (1 << COUNT) - 1;
    public static final String[] KEYS =
            {"swords", "axes", "heavy", "ranged", "shields", "potions", "gapples", "pearls", "totems", "food"};
    public static final ItemStack[] ICONS = {new ItemStack(Items.IRON_SWORD), new ItemStack(Items.IRON_AXE),
            new ItemStack(Items.MACE), new ItemStack(Items.BOW), new ItemStack(Items.SHIELD),
            new ItemStack(Items.SPLASH_POTION), new ItemStack(Items.GOLDEN_APPLE), new ItemStack(Items.ENDER_PEARL),
            new ItemStack(Items.TOTEM_OF_UNDYING), new ItemStack(Items.COOKED_BEEF)};

    private DuelItems() {}

    /** The category a stack belongs to, or -1 for plain gear that duels always leave alone. */
    public static int category(ItemStack s) {
        if (s.isEmpty() || SlimeGear.isSlime(s)) return -1;
        Item it = s.getItem();
        if (s.is(Items.TOTEM_OF_UNDYING)) return TOTEMS;
        if (s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE)) return GAPPLES;
        if (it instanceof EnderpearlItem || s.is(Items.CHORUS_FRUIT)) return PEARLS;
        // Order matters here. Tridents land in HEAVY before any other test, and an axe that
        // HeavyWeapons.isHeavy also accepts stays AXES because the axe test comes first.
        if (it instanceof MaceItem || it instanceof TridentItem) return HEAVY;
        if (it instanceof AxeItem || s.is(ItemTags.AXES)) return AXES;
        if (HeavyWeapons.isHeavy(s)) return HEAVY;
        if (it instanceof SwordItem || s.is(ItemTags.SWORDS)) return SWORDS;
        if (it instanceof BowItem || it instanceof CrossbowItem
                || it instanceof SnowballItem || it instanceof EggItem) return RANGED;
        if (it instanceof ShieldItem) return SHIELDS;
        if (it instanceof PotionItem || it instanceof ThrowablePotionItem) return POTIONS;
        // Runs last, so golden apples and chorus fruit, caught above, never fall into FOOD.
        if (s.has(DataComponents.FOOD)) return FOOD;
        return -1;
    }

    public static boolean allowed(int mask, ItemStack s) {
        int c = category(s);
        // Example: mask 3 (swords and axes) with a shield gives c 4, and 3 & 16 is 0, so it is
        // refused.
        return c < 0 || (mask & (1 << c)) != 0;
    }

    public static int countAllowed(int mask) {
        // Masking with ALL ignores stray high bits, so mask (1 << 12) | 1 counts 1.
        return Integer.bitCount(mask & ALL);
    }
}
