// Host stand-in: Minecraft's EntityDataSerializer (how a synced value is copied).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> forValueType() { return new EntityDataSerializer<>() {}; }
}
