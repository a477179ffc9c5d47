// Host stand-in: Minecraft's SynchedEntityData (typed slots per entity; set() stores, marks dirty and notifies the holder).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** A new slot id for the class: one past the highest id of the class or its nearest superclass with slots. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_POOL) {
            int id;
            if (ID_POOL.containsKey(clazz)) {
                id = ID_POOL.get(clazz) + 1;
            } else {
                int base = 0;
                Class<?> c = clazz;
                while (c != Object.class && c != null) {
                    c = c.getSuperclass();
                    if (ID_POOL.containsKey(c)) { base = ID_POOL.get(c) + 1; break; }
                }
                id = base;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ID_POOL.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + key.id() + " was not defined for " + holder.getClass().getName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The dirty values (clearing their flags), for a client mirror. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) if (i != null && i.dirty) { i.dirty = false; out.add(i.value()); }
        dirty = false;
        return out;
    }

    /** Every value differing from its initial one. */
    public List<DataValue<?>> getNonDefaultValues() {
        // Returns an empty list when every value is at its initial one, where the game returns
        // null.
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) if (i != null && !Objects.equals(i.value, i.initial)) out.add(i.value());
        return out;
    }

    /** Applies values from another copy (client mirror), notifying the holder of each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = v.id() < items.length ? items[v.id()] : null;
            if (item == null) continue;
            // The game checks that the incoming value's serializer matches the slot's and throws
            // on a mismatch; this stub never compares them.
            item.value = item.accessor.serializer().copy(v.value());
            holder.onSyncedDataUpdated(item.accessor);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final DataItem<?>[] items;

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
            Integer max = null;
            synchronized (ID_POOL) {
                Class<?> c = holder.getClass();
                while (c != null && max == null) { max = ID_POOL.get(c); c = c.getSuperclass(); }
            }
            this.items = new DataItem<?>[max == null ? 0 : max + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            if (id >= items.length) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + items.length + ")");
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(key, value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < items.length; i++)
                if (items[i] == null) throw new IllegalStateException("Entity " + holder.getClass() + " has not defined synched data value " + i);
            return new SynchedEntityData(holder, items);
        }
    }
}
