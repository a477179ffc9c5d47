// Host stand-in: GeckoLib's DefaultedGeoModel (model, texture and animation found at the standard paths of one name).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation modelPath;
    private final ResourceLocation texturePath;
    private final ResourceLocation animationsPath;

    /** ns:name gives geo/<kind>/name.geo.json, textures/<kind>/name.png, animations/<kind>/name.animation.json. */
    public DefaultedGeoModel(ResourceLocation assetSubpath) {
        String kind = subtype(), name = assetSubpath.getPath();
        this.modelPath = assetSubpath.withPath("geo/" + kind + "/" + name + ".geo.json");
        this.texturePath = assetSubpath.withPath("textures/" + kind + "/" + name + ".png");
        this.animationsPath = assetSubpath.withPath("animations/" + kind + "/" + name + ".animation.json");
    }

    /** The asset folder of this kind of model ("entity", "block", ...). */
    protected abstract String subtype();

    @Override public ResourceLocation getModelResource(T animatable) { return modelPath; }

    @Override public ResourceLocation getTextureResource(T animatable) { return texturePath; }

    @Override public ResourceLocation getAnimationResource(T animatable) { return animationsPath; }
}
