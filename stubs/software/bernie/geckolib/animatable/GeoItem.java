// Host stand-in: GeckoLib's GeoItem (an animated item; its renderers come from createGeoRenderer).
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends GeoAnimatable {
    /** Hands the item's render provider to the client (called once, lazily, by GeoRenderProvider.of). */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}

    /** Items animate on the client's clock; the stand-in has none, so 0. */
    @Override
    default double getTick(Object itemStack) { return 0; }
}
