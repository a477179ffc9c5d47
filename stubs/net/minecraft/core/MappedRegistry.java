// Host stand-in: Minecraft's MappedRegistry (the one Registry implementation: ordered maps, optional default).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId; // value returned by get(id) for unknown ids, as vanilla's defaulted registries
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<Holder<T>>> tags = new LinkedHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
        MappedRegistry<T> self = this;
        this.lookup = new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            @Override public Stream<TagKey<T>> listTagIds() { return self.getTagNames(); }
        };
    }

    /**
     * This stub has no frozen state, so entries can be added at any time, while Minecraft rejects
     * registration once a registry is frozen.
     */
    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> k, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + k);
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Duplicate registration of " + k.location() + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value already registered in " + key.location() + ": " + value + " (as " + k.location() + ")");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override public synchronized void bindTag(TagKey<T> tag, ResourceKey<T> k) {
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref == null) throw new IllegalStateException("Unknown entry " + k + " for tag " + tag);
        ref.bindTag(tag);
        tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(ref);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    /**
     * An unknown value gives -1 even when defaultId is set, while Minecraft's defaulted registry
     * returns the default entry's id instead.
     */
    @Override public int getId(T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : getDefault(); }
    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null ? r.value() : getDefault();
    }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    private T getDefault() {
        if (defaultId == null) return null;
        Holder.Reference<T> r = byLocation.get(defaultId);
        return r == null ? null : r.value();
    }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    @Override public Optional<T> getOptional(ResourceKey<T> k) { return getOptional(k.location()); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byLocation.containsKey(k.location()); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(r -> Map.entry(r.key(), r.value())).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    @Override public int size() { return byId.size(); }
    @Override public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }
    @Override public Iterator<T> iterator() { return stream().toList().iterator(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return List.copyOf(byId).stream(); }
    @Override public Stream<TagKey<T>> getTagNames() { return List.copyOf(tags.keySet()).stream(); }
    @Override public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return List.copyOf(tags.getOrDefault(tag, Set.of())); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
