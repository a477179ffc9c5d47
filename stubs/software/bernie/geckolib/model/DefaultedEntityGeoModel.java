// Host stand-in: GeckoLib's DefaultedEntityGeoModel (an entity's model at the standard "entity" paths, optionally with a head bone).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    /** The bone turned toward the entity's look (GeckoLib does it while animating; no bones load in the stand-in). */
    @Nullable protected final String headBone;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath) { this(assetSubpath, null); }

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, @Nullable String headBone) {
        super(assetSubpath);
        this.headBone = headBone;
    }

    @Override protected String subtype() { return "entity"; }
}
