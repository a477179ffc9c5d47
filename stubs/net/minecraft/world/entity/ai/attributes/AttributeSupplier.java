// Host stand-in: Minecraft's AttributeSupplier (the default attribute set of an entity type).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
    }

    private AttributeInstance getAttributeInstance(Holder<Attribute> a) {
        AttributeInstance i = instances.get(a.value());
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a.unwrapKey().map(Object::toString).orElse("?"));
        return i;
    }

    public double getValue(Holder<Attribute> a) { return getAttributeInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getAttributeInstance(a).getBaseValue(); }
    public double getModifierValue(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) {
        AttributeModifier m = getAttributeInstance(a).getModifier(id);
        if (m == null) throw new IllegalArgumentException("Can't find modifier " + id);
        return m.amount();
    }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a.value()); }
    public boolean hasModifier(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance i = instances.get(a.value());
        return i != null && i.getModifier(id) != null;
    }

    /** A fresh instance copied from this supplier's template, or null if the attribute is not in it. */
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> a) {
        AttributeInstance t = instances.get(a.value());
        if (t == null) return null;
        AttributeInstance i = new AttributeInstance(t.getAttribute(), onDirty);
        i.replaceFrom(t);
        return i;
    }

    Iterable<AttributeInstance> templates() { return instances.values(); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        private AttributeInstance create(Holder<Attribute> a) {
            AttributeInstance i = new AttributeInstance(a, x -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance");
            });
            builder.put(a.value(), i);
            return i;
        }

        public Builder add(Holder<Attribute> a) { create(a); return this; }
        public Builder add(Holder<Attribute> a, double value) { create(a).setBaseValue(value); return this; }
        public boolean hasAttribute(Holder<Attribute> a) { return builder.containsKey(a.value()); }

        /** Adds every attribute of another builder's result that this builder lacks (NeoForge's merge). */
        public Builder combine(Builder other) {
            for (Map.Entry<Attribute, AttributeInstance> e : other.builder.entrySet()) builder.putIfAbsent(e.getKey(), e.getValue());
            return this;
        }

        public AttributeSupplier build() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
