// Host stand-in: NeoForge's DeferredHolder (a registry entry known by key; resolves once its registry has it).
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    /** Binds to the registered entry (called by DeferredRegister during the registry phase). */
    void bind(Holder.Reference<R> ref) { this.holder = ref; }

    @SuppressWarnings("unchecked")
    private Holder.Reference<R> resolve() {
        if (holder == null) {
            Registry<R> reg = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (reg != null) holder = reg.getHolder(key).orElse(null);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        Holder.Reference<R> h = resolve();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) h.value();
    }

    @Override public T value() { return get(); }
    @Override public boolean isBound() { return resolve() != null; }
    public ResourceLocation getId() { return key.location(); }
    @Override public ResourceKey<R> getKey() { return key; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public Stream<TagKey<R>> tags() { Holder.Reference<R> h = resolve(); return h == null ? Stream.empty() : h.tags(); }
    /** The registry's own holder (throws if unbound). */
    public Holder<R> getDelegate() { if (resolve() == null) get(); return holder; }

    // Equal to any holder of the same key, the registry's own Reference included (same hash).
    @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.unwrapKey().equals(Optional.of(key)); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
