// Host stand-in: Minecraft's RegistryAccess (the registries of a server: data-driven ones plus the built-in ones).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Stand-in: a mutable set of registries (filled by the server from data), falling back to the built-in ones. */
    final class Simple implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public <E> Registry<E> add(Registry<E> registry) {
            registries.put(registry.key(), registry);
            return registry;
        }

        /** The registry under key, created empty if absent. */
        @SuppressWarnings("unchecked")
        public <E> Registry<E> getOrCreate(ResourceKey<? extends Registry<E>> key) {
            return (Registry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry<>(key));
        }

        /** A registry added here, else the built-in one, else (as every registry exists in the game) a new empty one. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r == null) r = getOrCreate((ResourceKey) key);
            return Optional.of((Registry<E>) r);
        }
    }
}
