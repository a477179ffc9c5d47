// Host stand-in: NeoForge's AttachmentType (default value factory, optional NBT serialization, copy-on-death flag).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentType<T> {
    /** Writes and reads a value; absent for non-serializable types. */
    interface Serializer<T> {
        Tag write(T value, HolderLookup.Provider provider);
        T read(Tag tag, HolderLookup.Provider provider);
    }

    private final Supplier<T> defaultValue;
    private final Serializer<T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> b) {
        this.defaultValue = b.defaultValue;
        this.serializer = b.serializer;
        this.copyOnDeath = b.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** A type whose values save themselves as NBT; loading builds a default value and deserializes into it. */
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        Builder<T> b = new Builder<>(defaultValue);
        b.serializer = new Serializer<>() {
            @Override public Tag write(T value, HolderLookup.Provider provider) { return value.serializeNBT(provider); }
            @SuppressWarnings("unchecked")
            @Override public T read(Tag tag, HolderLookup.Provider provider) {
                T v = defaultValue.get();
                v.deserializeNBT(provider, (S) tag);
                return v;
            }
        };
        return b;
    }

    /** Stand-in: a fresh default value for holder (the entity). */
    public T createDefault(Object holder) { return defaultValue.get(); }
    public boolean isSerializable() { return serializer != null; }
    public boolean copyOnDeath() { return copyOnDeath; }

    /** Stand-in: this type's id in NeoForgeRegistries.ATTACHMENT_TYPES (null if unregistered). */
    public ResourceLocation id() { return NeoForgeRegistries.ATTACHMENT_TYPES.getKey(this); }

    /** Stand-in: the registered type with that id, or null. */
    public static AttachmentType<?> byId(ResourceLocation id) { return NeoForgeRegistries.ATTACHMENT_TYPES.getOptional(id).orElse(null); }

    /** Stand-in: value as NBT, or null when the type is not serializable. */
    @SuppressWarnings("unchecked")
    public Tag writeValue(Object value, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.write((T) value, provider);
    }

    /** Stand-in: a value read from NBT for holder, or null when the type is not serializable. */
    public T readValue(Object holder, Tag tag, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.read(tag, provider);
    }

    /** Stand-in: a copy of value for another holder, through an NBT round trip (null when not serializable). */
    public T copyValue(Object value, Object holder, HolderLookup.Provider provider) {
        Tag t = writeValue(value, provider);
        return t == null ? null : readValue(holder, t, provider);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Serializer<T> serializer;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        /** Keeps the value when a player respawns after death (needs a serializable type). */
        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
