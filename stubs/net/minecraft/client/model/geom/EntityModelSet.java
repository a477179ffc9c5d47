// Host stand-in: Minecraft's EntityModelSet (the vanilla and registered layer definitions, baked on request).
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = LayerDefinitions.createRoots();

    /** The vanilla layers only. */
    public EntityModelSet() {}

    /** The vanilla layers plus these (from RegisterLayerDefinitions); a given layer replaces a vanilla one. */
    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> layers) { roots.putAll(layers); }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition def = roots.get(layer);
        if (def == null) throw new IllegalArgumentException("No model for layer " + layer);
        return def.bakeRoot();
    }
}
