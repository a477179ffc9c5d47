// Host stand-in: Minecraft's AttributeInstance (base value + modifiers, computed with the three vanilla operations).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanent = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private double cached;
    private boolean dirty = true;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) {
        if (v == baseValue) return;
        baseValue = v;
        setDirty();
    }

    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    public Collection<AttributeModifier> getModifiersInOrder() { return Collections.unmodifiableCollection(modifiers.values()); }
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }

    private void add(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        setDirty();
    }
    public void addTransientModifier(AttributeModifier m) { add(m); }
    public void addOrUpdateTransientModifier(AttributeModifier m) {
        AttributeModifier old = modifiers.put(m.id(), m);
        if (old != m) setDirty();
    }
    public void addPermanentModifier(AttributeModifier m) { add(m); permanent.put(m.id(), m); }
    public void addOrReplacePermanentModifier(AttributeModifier m) {
        removeModifier(m.id());
        addPermanentModifier(m);
    }
    public void removeModifier(AttributeModifier m) { removeModifier(m.id()); }
    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier old = modifiers.remove(id);
        if (old == null) return false;
        permanent.remove(id);
        setDirty();
        return true;
    }
    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        setDirty();
    }

    public double getValue() {
        if (dirty) { cached = calculate(); dirty = false; }
        return cached;
    }

    private double calculate() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double r = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) r += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) r *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(r);
    }

    private void setDirty() {
        dirty = true;
        if (onDirty != null) onDirty.accept(this);
    }

    /** Copies base value and every modifier (used when building from a supplier's template). */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        permanent.clear();
        permanent.putAll(other.permanent);
        // Only the flag is set and onDirty is not called, so the listener hears nothing, unlike
        // the real method, which goes through setDirty.
        dirty = true;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", attribute.unwrapKey().map(k -> k.location().toString()).orElse(""));
        t.putDouble("base", baseValue);
        if (!permanent.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : permanent.values()) list.add(m.save());
            t.put("modifiers", list);
        }
        return t;
    }

    public void load(CompoundTag t) {
        baseValue = t.getDouble("base");
        for (ResourceLocation id : permanent.keySet()) modifiers.remove(id);
        permanent.clear();
        ListTag list = t.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier m = AttributeModifier.load(list.getCompound(i));
            modifiers.put(m.id(), m);
            permanent.put(m.id(), m);
        }
        setDirty();
    }
}
