// Host stand-in: Minecraft's CubeListBuilder (collects the boxes of a model part).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    /**
     * u and v are kept but ignored by addBox; the game textures each box from them.
     */
    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new ModelPart.Cube(x, y, z, x + width, y + height, z + depth));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new ModelPart.Cube(x - grow.growX, y - grow.growY, z - grow.growZ,
                x + width + grow.growX, y + height + grow.growY, z + depth + grow.growZ));
        return this;
    }

    public List<ModelPart.Cube> getCubes() { return List.copyOf(cubes); }
}
