// Host stand-in: GeckoLib's DefaultedBlockGeoModel (a block's model at the standard "block" paths).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    public DefaultedBlockGeoModel(ResourceLocation assetSubpath) { super(assetSubpath); }

    @Override protected String subtype() { return "block"; }
}
