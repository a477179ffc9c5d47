/*
 * Draws the truck entity through GeckoLib, then adds headlight quads on top. applyRotations turns
 * the model by 180 − yRot, and render uses that heading twice. It first applies the heading as a
 * pose rotation for two ground light quads. It then rotates the lamp offsets by hand, so the halo
 * quads can take the camera rotation instead. A flicker factor computed per frame scales the alpha
 * of every light quad.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.RebirthTruck;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Rendering for the Rebirth Truck: the GeckoLib model with an auto-glowing layer, plus headlights —
 * a cone of road light on the ground and camera-facing halo discs at the lamp positions.
 */
public class RebirthTruckRenderer extends GeoEntityRenderer<RebirthTruck> {

    /**
     * Lamp colour as rgb only; every use passes it through withAlpha to set alpha.
     */
    private static final int LAMP = 0xFFF6E0;
    // Model-local lamp positions.
    private static final float LX = 0.906f, LY = 1.156f, LZ = -1.66f;

    public RebirthTruckRenderer(EntityRendererProvider.Context context) {
        // The defaulted GeckoLib model takes its resource locations from this one id, and the
        // glowing layer adds a fullbright pass over the model.
        super(context, new DefaultedEntityGeoModel<>(EminenceMod.id("rebirth_truck")));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 1.6f;
    }

    /**
     * Replacing this method means the pose gets only this yaw turn, and it uses the same 180 −
     * yRot heading that render uses to place the lights.
     */
    @Override
    protected void applyRotations(RebirthTruck truck, PoseStack poseStack,
                                  float age, float rotationYaw, float partialTick, float scale) {
        // Orientation follows yRot only.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - truck.getYRot()));
    }

    @Override
    public void render(RebirthTruck truck, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        super.render(truck, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Alpha multiplier between 0.84 and 1.0 that oscillates about every 3.7 ticks (2π / 1.7);
        // it applies to every light quad below.
        float flicker = 0.92f + 0.08f * (float) Math.sin((truck.tickCount + partialTick) * 1.7f);
        float heading = 180f - truck.getYRot();

        // Ground light cones ahead of each lamp.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(heading));
        VertexConsumer road = bufferSource.getBuffer(ModRenderTypes.glow(FxDraw.SOFT));
        PoseStack.Pose pose = poseStack.last();
        // For side 1, the near edge spans x 0.406 to 1.406 at the lamp. The far edge, 16 units
        // along −Z, spans −0.494 to 4.706, centred 1.2 outward. Near corners get 0.42 × flicker
        // alpha and far corners 0, so the light fades along its length.
        for (float side : new float[]{-1f, 1f}) {
            float lx = side * LX;
            quad(road, pose,
                    lx - 0.5f, 0.06f, LZ, lx + 0.5f, 0.06f, LZ,                 // lamp-width top
                    lx + side * 1.2f + 2.6f, 0.06f, LZ - 16f,                   // fan out ahead
                    lx + side * 1.2f - 2.6f, 0.06f, LZ - 16f,
                    FxDraw.withAlpha(LAMP, 0.42f * flicker), FxDraw.withAlpha(LAMP, 0f));
        }
        poseStack.popPose();

        // Camera-facing halo discs at each lamp.
        VertexConsumer halo = bufferSource.getBuffer(ModRenderTypes.glow(FxDraw.HALO));
        double yawRad = Math.toRadians(heading);
        float cos = (float) Math.cos(yawRad), sin = (float) Math.sin(yawRad);
        for (float side : new float[]{-1f, 1f}) {
            float lx = side * LX, lz = LZ;
            // The lamp offset is rotated about Y by the heading by hand, matching Axis.YP. This is
            // needed because the halo pose ends in the camera rotation rather than the entity's
            // yaw.
            float wx = lx * cos + lz * sin;
            float wz = -lx * sin + lz * cos;
            poseStack.pushPose();
            poseStack.translate(wx, LY, wz);
            poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
            FxDraw.faceXY(halo, poseStack.last(), 0.55f, 0.55f, 0f, FxDraw.withAlpha(0xFFFFFF, 0.95f * flicker));
            FxDraw.faceXY(halo, poseStack.last(), 1.6f, 1.6f, 0f, FxDraw.withAlpha(LAMP, 0.55f * flicker));
            // Three stacked discs: a 1.1-wide white core, a 3.2-wide lamp glow and an 8.4 × 4.4
            // flattened flare.
            FxDraw.faceXY(halo, poseStack.last(), 4.2f, 2.2f, 0f, FxDraw.withAlpha(LAMP, 0.18f * flicker));
            poseStack.popPose();
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             int near, int far) {
        // All four corners sample the texture centre (0.5, 0.5), so the texel is uniform and the
        // shading comes from the vertex colours: near on the first two corners, far on the last
        // two.
        FxDraw.vertex(vc, p, x0, y0, z0, 0.5f, 0.5f, near);
        FxDraw.vertex(vc, p, x1, y1, z1, 0.5f, 0.5f, near);
        FxDraw.vertex(vc, p, x2, y2, z2, 0.5f, 0.5f, far);
        FxDraw.vertex(vc, p, x3, y3, z3, 0.5f, 0.5f, far);
    }
}
