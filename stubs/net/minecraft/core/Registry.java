// Host stand-in: Minecraft's Registry (id <-> value <-> holder, insertion order, tags).
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    Set<ResourceLocation> keySet();
    Set<ResourceKey<T>> registryKeySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    int size();
    Stream<T> stream();
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Stream<TagKey<T>> getTagNames();
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);
    HolderLookup.RegistryLookup<T> asLookup();

    /** Stand-in write access: adds an entry (duplicates throw) and returns its holder. */
    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);
    /** Stand-in: puts the entry under key into the tag (tag contents are filled by their owners). */
    void bindTag(TagKey<T> tag, ResourceKey<T> key);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(containsKey(id) ? get(id) : null); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) {
        T v = get(key);
        if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return v;
    }
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default void bindTag(TagKey<T> tag, T value) { bindTag(tag, getResourceKey(value).orElseThrow(() -> new IllegalStateException("Unregistered value for tag " + tag))); }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerEntry(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key, value);
    }
}
