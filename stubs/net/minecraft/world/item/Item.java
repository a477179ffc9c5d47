// Host stand-in: Minecraft's Item (an item kind: prototype components and the hooks stacks call).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    /** The item form of each block that has one (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private final boolean fireResistant;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.fireResistant = properties.fireResistant;
    }

    @Override public Item asItem() { return this; }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isFireResistant() { return fireResistant; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** The registry entry of this item (it must be registered). */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // This throws for an unregistered item, whereas Minecraft's items hold an intrusive
        // registry holder from construction.
        return BuiltInRegistries.ITEM.getResourceKey(this).flatMap(BuiltInRegistries.ITEM::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered item " + this));
    }

    // ---- hooks a stack calls ----

    /** Right-click with the item. Food starts eating; everything else passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (food.canAlwaysEat() || player.isCreative() || player.getFoodData().needsFood()) {
                player.startUsingItem(hand);
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    /** Right-click on a block face with the item (when the block's own use passed). Nothing by default. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** End of a full use: food feeds a player and one item is eaten (kept in creative); returns what stays in the hand. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return stack;
        // No food effects, eating sound or game event follow here, unlike Minecraft, where eating
        // goes through the entity's eat method.
        if (user instanceof Player p) {
            p.getFoodData().eat(food.nutrition(), food.nutrition() == 0 ? 0F : food.saturation() / (2.0F * food.nutrition()));
            if (!p.isCreative()) stack.shrink(1);
        } else {
            stack.shrink(1);
        }
        return stack;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {}

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE;
    }

    /** Called every tick for each stack in an entity's inventory. */
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {}

    /** A melee hit with this item landed; true when the item takes part (vanilla weapons). */
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public boolean isFoil(ItemStack stack) {
        // The glint override is read here, so a subclass that overrides isFoil skips it; Minecraft
        // checks the override in ItemStack.hasFoil before calling isFoil.
        Boolean glint = stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : stack.isEnchanted();
    }

    /** Whether mining this block with the stack yields its drops (tools for their blocks). */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean isEnchantable(ItemStack stack) {
        return stack.getMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE);
    }

    // ---- names ----

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** What tooltip code may read: registries for lookups. */
    public interface TooltipContext {
        /**
         * Only registries is offered; Minecraft's context also gives the tick rate and map data.
         */
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider registries) { return () -> registries; }
    }

    public static class Properties {
        /**
         * Unlike Minecraft's defaults, these hold no lore or repair cost component.
         */
        final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE)
                .set(DataComponents.RARITY, Rarity.COMMON)
                .set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
                .set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        boolean fireResistant;

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        /**
         * Fire resistance is kept as a flag only; Minecraft sets a fire-resistant component, so
         * stack.has on that component stays false in this stub.
         */
        public Properties fireResistant() { fireResistant = true; return this; }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
