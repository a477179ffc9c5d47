// Host stand-in: GeckoLib's GeoModel (where an animatable's geo model, texture and animations live).
package software.bernie.geckolib.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    /** Loaded models by location; the stand-in ships no geo files, so a model has no bones unless one is put here. */
    public static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) { return getModelResource(animatable); }

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) { return getTextureResource(animatable); }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return BAKED.getOrDefault(location, new BakedGeoModel(List.of()));
    }
}
