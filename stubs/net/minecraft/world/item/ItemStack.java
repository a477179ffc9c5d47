// Host stand-in: Minecraft's ItemStack (item, count, component patch over the item's prototype, NBT save/parse).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /** Network form of a non-empty stack: its NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) stack.save(buf.registryAccess())),
            buf -> parse(buf.registryAccess(), ByteBufCodecs.COMPOUND_TAG.decode(buf))
                    .orElseThrow(() -> new IllegalStateException("Bad item stack")));
    /** Network form of a list of stacks (count, then each stack; empty ones allowed). */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                // Each element is written in its NBT form through OPTIONAL_STREAM_CODEC; none of
                // these codecs use Minecraft's binary layout of item id, count and component
                // patch.
                buf.writeVarInt(list.size());
                for (ItemStack s : list) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
            },
            buf -> {
                int n = buf.readVarInt();
                List<ItemStack> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                return out;
            });
    /** Network form of any stack (empty as an empty tag). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) stack.saveOptional(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), ByteBufCodecs.COMPOUND_TAG.decode(buf)));
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    /** Changes against the item's prototype: a value, or REMOVED. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    // ---- item and count ----

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    /**
     * Any damageable stack counts as unstackable here, while Minecraft only excludes damageable
     * stacks that are actually damaged.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    /** Takes up to n items off into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, count);
        s.patch.putAll(patch);
        return s;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        s.setCount(n);
        return s;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        setCount(0);
        return s;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public boolean is(Predicate<Holder<Item>> test) { return test.test(getItemHolder()); }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) {
            Object v = patch.get(type);
            return v == REMOVED ? null : (T) v;
        }
        return isEmpty() ? null : item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component and returns the previous value. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (isEmpty()) return old;
        if (value == null) {
            removeRaw(type);
            return old;
        }
        if (value.equals(item.components().get(type))) patch.remove(type); else patch.put(type, value);
        return old;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, fallback)));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        removeRaw(type);
        return old;
    }

    private void removeRaw(DataComponentType<?> type) {
        if (isEmpty()) return;
        if (item.components().get(type) != null) patch.put(type, REMOVED); else patch.remove(type);
    }

    /** The prototype with this stack's changes applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (isEmpty()) return b.build();
        for (DataComponentType<?> t : item.components().keySet()) putRaw(b, t, item.components().get(t));
        for (var e : patch.entrySet()) putRaw(b, e.getKey(), e.getValue() == REMOVED ? null : e.getValue());
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putRaw(DataComponentMap.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }

    // ---- use, ticks and combat: forwarded to the item ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /**
     * The call goes straight to the item; Minecraft's stack first enforces adventure-mode
     * placement rules and awards the item-used stat on success.
     */
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }

    public void releaseUsing(Level level, LivingEntity user, int timeLeft) { getItem().releaseUsing(this, level, user, timeLeft); }

    public void onUseTick(Level level, LivingEntity user, int remaining) { getItem().onUseTick(level, user, this, remaining); }

    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public void inventoryTick(Level level, Entity holder, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, holder, slot, selected);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) { return getItem().hurtEnemy(this, target, attacker); }

    public void postHurtEnemy(LivingEntity target, Player attacker) { getItem().postHurtEnemy(this, target, attacker); }

    // ---- damage, enchantments, modifiers ----

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }

    /**
     * The value is only clamped from below; Minecraft also caps it at getMaxDamage.
     */
    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public boolean isEnchanted() { return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty(); }

    public boolean isEnchantable() { return getItem().isEnchantable(this) && !isEnchanted(); }

    /**
     * The new level replaces any existing one, whereas Minecraft keeps the higher of the old and
     * new levels.
     */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.set(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public boolean hasFoil() { return getItem().isFoil(this); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    /** Every modifier that applies while the stack sits in this slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the item's own modifiers are visited; Minecraft also adds those granted by
        // enchantments.
        if (!isEmpty()) getAttributeModifiers().forEach(slot, action);
    }

    // ---- names ----

    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * A custom name component is not consulted here, while Minecraft shows it in place of the item
     * name.
     */
    public Component getHoverName() { return getItem().getName(this); }

    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }

    /**
     * Only the name and the item's hover text are listed; Minecraft also adds enchantments,
     * attribute modifiers and lore.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().equals(b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- NBT: {id, count, components:{id: value, "!id": {}}} ----

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = prefix instanceof CompoundTag c ? c : new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (var e : patch.entrySet()) {
            DataComponentType<?> type = e.getKey();
            if (type.isTransient()) continue;
            if (e.getValue() == REMOVED) comps.put("!" + type.id(), new CompoundTag());
            else comps.put(type.id(), type.saveValue(e.getValue()));
        }
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    /**
     * Unknown component ids are dropped here and any positive count is kept; Minecraft's codec
     * fails on unknown components and on counts outside 1 to 99.
     */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack s = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        if (s.isEmpty()) return Optional.empty();
        CompoundTag comps = t.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = DataComponents.byId(normalise(removed ? key.substring(1) : key));
            if (type == null || type.isTransient()) continue;
            if (removed) s.patch.put(type, REMOVED);
            else s.patch.put(type, type.loadValue(comps.get(key), registries));
        }
        return Optional.of(s);
    }

    private static String normalise(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? id : rl.toString();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
