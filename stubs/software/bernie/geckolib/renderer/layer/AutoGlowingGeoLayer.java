// Host stand-in: GeckoLib's AutoGlowingGeoLayer (draws the "_glowmask" texture at full brightness; drawing does nothing).
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }

    /** textures/x.png -> textures/x_glowmask.png */
    protected RenderType getRenderType(T animatable) {
        ResourceLocation tex = getTextureResource(animatable);
        String path = tex.getPath();
        int dot = path.lastIndexOf('.');
        String glow = dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot);
        return RenderType.eyes(tex.withPath(glow));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // The glowmask buffer is only fetched here. GeckoLib re-renders the model into it, so this
        // stub writes no glowing vertices.
        bufferSource.getBuffer(getRenderType(animatable));
    }
}
