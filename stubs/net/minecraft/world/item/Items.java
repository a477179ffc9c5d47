// Host stand-in: Minecraft's Items (the vanilla items the mod names, registered with their ids and tags).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    /**
     * Only food here; vanilla's chorus fruit also teleports whoever eats it.
     */
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).alwaysEdible().build())));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F))));
    /**
     * A plain DiggerItem, so unlike vanilla's hoe it cannot till; the shovel below likewise makes
     * no paths.
     */
    public static final Item DIAMOND_HOE = register("diamond_hoe", new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_HOE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, -3.0F, 0.0F))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F))));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_SHOVEL,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F))));
    /**
     * Neither golden apple's food carries status effects here, unlike vanilla's.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties()
            .rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item ENDER_PEARL = register("ender_pearl", new EnderpearlItem(new Item.Properties().stacksTo(16)));
    /**
     * A plain Item, so unlike vanilla it cannot be thrown; the firework rocket below likewise
     * cannot be launched.
     */
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()
            .rarity(Rarity.UNCOMMON).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()
            .component(DataComponents.FIREWORKS, new Fireworks(1, List.of()))));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().rarity(Rarity.EPIC).durability(500)
            .attributes(MaceItem.createAttributes())));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE,
            new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()
            .rarity(Rarity.UNCOMMON).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item SPLASH_POTION = register("splash_potion", new ThrowablePotionItem(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties()
            .stacksTo(1).rarity(Rarity.UNCOMMON)));

    static {
        // The item form of every vanilla block (placeable; what Block.getDrops yields).
        Block air = Blocks.AIR; // loads the vanilla blocks first
        // Each minecraft block but air gets a plain BlockItem here, while vanilla gives some
        // blocks no item.
        for (var e : BuiltInRegistries.BLOCK.entrySet()) {
            Block block = e.getValue();
            if (block == air || !e.getKey().location().getNamespace().equals("minecraft")) continue;
            register(e.getKey().location().getPath(), new BlockItem(block, new Item.Properties()));
        }
        // These tags hold only the listed items, not every vanilla sword and axe.
        for (Item sword : List.of(GOLDEN_SWORD, IRON_SWORD, NETHERITE_SWORD)) BuiltInRegistries.ITEM.bindTag(ItemTags.SWORDS, sword);
        for (Item axe : List.of(DIAMOND_AXE, IRON_AXE)) BuiltInRegistries.ITEM.bindTag(ItemTags.AXES, axe);
    }

    private static <T extends Item> T register(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
