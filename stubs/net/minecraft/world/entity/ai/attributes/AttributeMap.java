// Host stand-in: Minecraft's AttributeMap (an entity's live attribute instances, created from its supplier).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;
    private Consumer<AttributeInstance> onDirty = i -> {};

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    /** Called with the instance whenever an attribute's value may have changed (the living entity listens). */
    public void setOnDirty(Consumer<AttributeInstance> onDirty) { this.onDirty = onDirty; }

    public AttributeInstance getInstance(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a.value());
        if (i == null) {
            i = supplier.createInstance(x -> onDirty.accept(x), a);
            if (i != null) attributes.put(a.value(), i);
        }
        return i;
    }

    public boolean hasAttribute(Holder<Attribute> a) { return attributes.containsKey(a.value()) || supplier.hasAttribute(a); }
    public boolean hasModifier(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance i = getInstance(a);
        return i != null && i.getModifier(id) != null;
    }
    public double getValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a.value());
        return i != null ? i.getValue() : supplier.getValue(a);
    }
    public double getBaseValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a.value());
        return i != null ? i.getBaseValue() : supplier.getBaseValue(a);
    }
    public double getModifierValue(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance i = attributes.get(a.value());
        return i != null ? i.getModifier(id).amount() : supplier.getModifierValue(a, id);
    }

    /**
     * Every live instance comes back whatever its syncable flag, while the real map keeps only
     * attributes marked client-syncable.
     */
    public Collection<AttributeInstance> getSyncableAttributes() { return attributes.values(); }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) list.add(i.save());
        return list;
    }

    public void load(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag t = list.getCompound(n);
            for (AttributeInstance tmpl : supplier.templates()) {
                String id = tmpl.getAttribute().unwrapKey().map(k -> k.location().toString()).orElse(null);
                if (id != null && id.equals(t.getString("id"))) {
                    AttributeInstance i = getInstance(tmpl.getAttribute());
                    if (i != null) i.load(t);
                }
            }
        }
    }

}
