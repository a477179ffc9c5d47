// Host stand-in: Minecraft's DataComponentType (a typed key for item data, with its NBT form).
package net.minecraft.core.component;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> save;                          // null: transient (not saved with the stack)
    private final BiFunction<Tag, HolderLookup.Provider, T> load;

    DataComponentType(String id, Function<T, Tag> save, BiFunction<Tag, HolderLookup.Provider, T> load) {
        this.id = id;
        this.save = save;
        this.load = load;
    }

    /** The registry id, e.g. "minecraft:custom_data". */
    public String id() { return id; }

    public boolean isTransient() { return save == null; }

    /** Stand-in: the NBT form of a value of this type. */
    @SuppressWarnings("unchecked")
    public Tag saveValue(Object value) { return save.apply((T) value); }

    /** Stand-in: reads a value of this type back from its NBT form. */
    public T loadValue(Tag tag, HolderLookup.Provider registries) { return load.apply(tag, registries); }

    @Override public String toString() { return id; }
}
