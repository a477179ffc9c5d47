// Host stand-in: Minecraft's DataComponents (the vanilla item component types the mod and stand-in use).
package net.minecraft.core.component;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    private static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            d -> d.copyTag(), (t, r) -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            IntTag::valueOf, (t, r) -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            IntTag::valueOf, (t, r) -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            IntTag::valueOf, (t, r) -> ((NumericTag) t).getAsInt());
    /**
     * The flag is saved as a lone byte here, while Minecraft saves unbreakable as a compound with
     * an optional show_in_tooltip field, so this form does not match real item data.
     */
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable",
            u -> ByteTag.valueOf(u.showInTooltip()), (t, r) -> new Unbreakable(((NumericTag) t).getAsByte() != 0));
    /**
     * Rarity is saved by its upper-case constant name, such as "EPIC", and read back with valueOf;
     * Minecraft writes the lower-case serialized name ("epic"), which this loader would reject.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            x -> StringTag.valueOf(x.name()), (t, r) -> Rarity.valueOf(t.getAsString()));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            DataComponents::saveEnchantments, DataComponents::loadEnchantments);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
            DataComponents::saveModifiers, DataComponents::loadModifiers);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            ByteTag::valueOf, (t, r) -> ((NumericTag) t).getAsByte() != 0);
    /** Food is part of an item's prototype only; it is not saved with stacks here. */
    public static final DataComponentType<FoodProperties> FOOD = register("food", null, null);
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks",
            DataComponents::saveFireworks, DataComponents::loadFireworks);

    private static <T> DataComponentType<T> register(String path, Function<T, Tag> save, BiFunction<Tag, HolderLookup.Provider, T> load) {
        String id = ResourceLocation.withDefaultNamespace(path).toString();
        DataComponentType<T> type = new DataComponentType<>(id, save, load);
        BY_ID.put(id, type);
        return type;
    }

    /** Stand-in: the component type with this id ("minecraft:custom_data"), or null. */
    public static DataComponentType<?> byId(String id) { return BY_ID.get(id); }

    private static Tag saveEnchantments(ItemEnchantments e) {
        CompoundTag t = new CompoundTag();
        for (var entry : e.entrySet()) {
            entry.getKey().unwrapKey().ifPresent(k -> t.putInt(k.location().toString(), entry.getIntValue()));
        }
        return t;
    }

    private static ItemEnchantments loadEnchantments(Tag tag, HolderLookup.Provider registries) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        if (registries == null) return m.toImmutable();
        CompoundTag t = (CompoundTag) tag;
        var lookup = registries.<Enchantment>lookup(Registries.ENCHANTMENT);
        if (lookup.isEmpty()) return m.toImmutable();
        for (String k : t.getAllKeys()) {
            lookup.get().get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(k)))
                    .ifPresent(h -> m.set(h, t.getInt(k)));
        }
        return m.toImmutable();
    }

    private static Tag saveModifiers(ItemAttributeModifiers mods) {
        ListTag list = new ListTag();
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            CompoundTag c = new CompoundTag();
            c.putString("type", e.attribute().unwrapKey().map(k -> k.location().toString()).orElse(""));
            c.putString("id", e.modifier().id().toString());
            c.putDouble("amount", e.modifier().amount());
            // Operation and slot are stored as upper-case constant names ("ADD_VALUE", "MAINHAND")
            // and read back with valueOf, whereas Minecraft uses lower-case serialized names such
            // as "add_value" and "mainhand".
            c.putString("operation", e.modifier().operation().name());
            c.putString("slot", e.slot().name());
            list.add(c);
        }
        CompoundTag t = new CompoundTag();
        t.put("modifiers", list);
        t.putBoolean("show_in_tooltip", mods.showInTooltip());
        return t;
    }

    private static ItemAttributeModifiers loadModifiers(Tag tag, HolderLookup.Provider registries) {
        CompoundTag t = (CompoundTag) tag;
        ListTag list = t.getList("modifiers", Tag.TAG_COMPOUND);
        List<ItemAttributeModifiers.Entry> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            var holder = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(c.getString("type")));
            if (holder.isEmpty()) continue;
            AttributeModifier mod = new AttributeModifier(ResourceLocation.parse(c.getString("id")), c.getDouble("amount"),
                    AttributeModifier.Operation.valueOf(c.getString("operation")));
            out.add(new ItemAttributeModifiers.Entry((Holder<Attribute>) holder.get(), mod,
                    EquipmentSlotGroup.valueOf(c.getString("slot"))));
        }
        return new ItemAttributeModifiers(out, !t.contains("show_in_tooltip") || t.getBoolean("show_in_tooltip"));
    }

    private static Tag saveFireworks(Fireworks f) {
        CompoundTag t = new CompoundTag();
        t.putByte("flight_duration", (byte) f.flightDuration());
        ListTag list = new ListTag();
        for (FireworkExplosion e : f.explosions()) {
            CompoundTag c = new CompoundTag();
            // The shape is stored by constant name ("SMALL_BALL"), not by Minecraft's lower-case
            // "small_ball".
            c.putString("shape", e.shape().name());
            c.putIntArray("colors", e.colors().toIntArray());
            c.putIntArray("fade_colors", e.fadeColors().toIntArray());
            c.putBoolean("has_trail", e.hasTrail());
            c.putBoolean("has_twinkle", e.hasTwinkle());
            list.add(c);
        }
        t.put("explosions", list);
        return t;
    }

    private static Fireworks loadFireworks(Tag tag, HolderLookup.Provider registries) {
        CompoundTag t = (CompoundTag) tag;
        ListTag list = t.getList("explosions", Tag.TAG_COMPOUND);
        List<FireworkExplosion> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            out.add(new FireworkExplosion(FireworkExplosion.Shape.valueOf(c.getString("shape")),
                    new IntArrayList(c.getIntArray("colors")), new IntArrayList(c.getIntArray("fade_colors")),
                    c.getBoolean("has_trail"), c.getBoolean("has_twinkle")));
        }
        return new Fireworks(t.getByte("flight_duration"), out);
    }
}
