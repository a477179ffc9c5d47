// Host stand-in: GeckoLib's AnimatableInstanceCache (one AnimatableManager per instance id, made on first use).
package software.bernie.geckolib.animatable.instance;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Concrete here, with one manager per id, while GeckoLib's is abstract, with singleton and
 * instanced subclasses.
 */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final Long2ObjectOpenHashMap<AnimatableManager<?>> managers = new Long2ObjectOpenHashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        AnimatableManager<?> m = managers.get(uniqueId);
        if (m == null) {
            m = new AnimatableManager<>(animatable);
            managers.put(uniqueId, m);
        }
        return (AnimatableManager<T>) m;
    }
}
