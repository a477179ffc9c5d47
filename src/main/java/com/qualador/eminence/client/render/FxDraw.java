/*
 * Emits textured quad geometry for effect renderers. Every shape method computes corner positions
 * and texture coordinates, then passes each corner through vertex, which unpacks an ARGB int into
 * colour channels and adds fixed fullbright light, no overlay and an up normal. The arc shapes,
 * curtain and ribbon, place points on an arc whose plane is tilted by an elevation angle, and they
 * draw each segment twice with opposite winding. The flat, cylinder and sphere shapes emit a
 * single winding. withAlpha and mix build the colour ints the shapes take, and vertices always
 * come in groups of four, one group per quad.
 */
package com.qualador.eminence.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Quad-mesh drawing helpers for FX renderers. Every vertex is emitted fullbright with no overlay
 * and an up-facing normal, transformed by the supplied pose.
 */
public final class FxDraw {

    /**
     * Texture ids built by EminenceMod.id from paths under textures/fx. The shape methods take no
     * texture themselves, so callers choose one of these when they pick a render type.
     */
    public static final ResourceLocation CRESCENT = EminenceMod.id("textures/fx/crescent.png");
    public static final ResourceLocation CRESCENT_GLOW = EminenceMod.id("textures/fx/crescent_glow.png");
    public static final ResourceLocation RING = EminenceMod.id("textures/fx/ring.png");
    public static final ResourceLocation BEAM = EminenceMod.id("textures/fx/beam.png");
    public static final ResourceLocation VORTEX = EminenceMod.id("textures/fx/vortex.png");
    public static final ResourceLocation ENERGY = EminenceMod.id("textures/fx/energy.png");
    public static final ResourceLocation SOFT = EminenceMod.id("textures/fx/soft.png");
    public static final ResourceLocation FLASH = EminenceMod.id("textures/fx/flash.png");
    public static final ResourceLocation SPARK = EminenceMod.id("textures/fx/spark.png");
    public static final ResourceLocation HALO = EminenceMod.id("textures/fx/halo.png");
    public static final ResourceLocation GREATBLADE = EminenceMod.id("textures/fx/greatblade.png");
    public static final ResourceLocation SLAB = EminenceMod.id("textures/fx/slab.png");
    public static final ResourceLocation SLAB_RIM = EminenceMod.id("textures/fx/slab_rim.png");
    public static final ResourceLocation VIGNETTE = EminenceMod.id("textures/fx/vignette.png");
    public static final ResourceLocation SLASH = EminenceMod.id("textures/fx/slash.png");
    public static final ResourceLocation SLASH_CORE = EminenceMod.id("textures/fx/slash_core.png");
    public static final ResourceLocation SLASH_SHADE = EminenceMod.id("textures/fx/slash_shade.png");

    /** The textures drawn with ModRenderTypes.glow or shade; each gets fixed buffers. */
    public static final List<ResourceLocation> TEXTURES = List.of(RING, BEAM, VORTEX, ENERGY, SOFT, FLASH,
            SPARK, HALO, GREATBLADE, SLAB, SLAB_RIM, SLASH, SLASH_CORE, SLASH_SHADE);

    /**
     * Packed light with block and sky light both at the maximum 15, stored as 15 << 4 = 240 (0xF0)
     * in the low and high 16 bits, so effects ignore world lighting.
     */
    private static final int FULLBRIGHT = 0x00F000F0;

    private FxDraw() {}

    /**
     * Splits argb with shifts: 0x80FF4020 gives red 255, green 64, blue 32 and alpha 128. The
     * unsigned shift keeps alpha in 0..255 even when the int is negative. The normal is always up
     * in the pose's space, whatever way the shape faces.
     */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                              float x, float y, float z, float u, float v, int argb) {
        vc.addVertex(pose, x, y, z)
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULLBRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Double-sided curtain standing on an arc of radius {@code r} tilted by {@code elev} (radians),
     * extending to both sides of the arc by a height going from {@code h0} to {@code h1}. The arc
     * edge fades from {@code alpha0} to {@code alpha1}; the outer edges are fully transparent.
     */
    public static void curtain(VertexConsumer vc, PoseStack.Pose pose,
                               float r, float back, float a0, float a1, float elev,
                               float h0, float h1, float alpha0, float alpha1, int rgb, int segments) {
        // Arc points are (sin a·r, cos a·sin elev·r, cos a·cos elev·r), minus back along (0, sin
        // elev, cos elev). The arc therefore lies in a plane through the X axis tilted by elev;
        // with elev 0 it is flat in XZ and angle 0 points along +Z.
        float sy = Mth.sin(elev), cz = Mth.cos(elev);
        // (0, cos elev, −sin elev) is perpendicular to both the X axis and the tilted direction,
        // so offsets along it lift the curtain straight off the arc's plane; with elev 0 it is +Y.
        float nx = 0f, ny = cz, nz = -sy;
        // Side −1 and +1 draw the strip below and above the arc plane. The total is 2 × segments ×
        // 8 vertices, and segments 0 emits nothing.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < segments; i++) {
                // u runs from 0 to 1 along the arc and is both the texture u and the lerp factor
                // for angle, height and alpha. With segments 4, a0 −1 and a1 1, the joints sit at
                // angles −1, −0.5, 0, 0.5 and 1.
                float u0 = i / (float) segments, u1 = (i + 1) / (float) segments;
                float a = Mth.lerp(u0, a0, a1), b = Mth.lerp(u1, a0, a1);
                float h = Mth.lerp(u0, h0, h1), hb = Mth.lerp(u1, h0, h1);
                float px = Mth.sin(a) * r, py = Mth.cos(a) * sy * r - back * sy, pz = Mth.cos(a) * cz * r - back * cz;
                float qx = Mth.sin(b) * r, qy = Mth.cos(b) * sy * r - back * sy, qz = Mth.cos(b) * cz * r - back * cz;
                // Arc-edge alpha is clamped, so alpha0/alpha1 outside 0..1 still give a valid
                // byte. The outer-edge colours e0 and e1 are always alpha 0, which fades the
                // curtain out at height h.
                int c0 = withAlpha(rgb, Mth.clamp(Mth.lerp(u0, alpha0, alpha1), 0f, 1f));
                int c1 = withAlpha(rgb, Mth.clamp(Mth.lerp(u1, alpha0, alpha1), 0f, 1f));
                int e0 = withAlpha(rgb, 0f), e1 = withAlpha(rgb, 0f);
                float ox = nx * h * side, oy = ny * h * side, oz = nz * h * side;
                float ox1 = nx * hb * side, oy1 = ny * hb * side, oz1 = nz * hb * side;
                // Front quad: the arc corners get v 1 and the outer corners get v 0, so the
                // texture's v axis runs from the outer edge to the arc.
                vertex(vc, pose, px, py, pz, u0, 1f, c0);
                vertex(vc, pose, px + ox, py + oy, pz + oz, u0, 0f, e0);
                vertex(vc, pose, qx + ox1, qy + oy1, qz + oz1, u1, 0f, e1);
                vertex(vc, pose, qx, qy, qz, u1, 1f, c1);
                vertex(vc, pose, qx, qy, qz, u1, 1f, c1);          // back face flips the winding
                vertex(vc, pose, qx + ox1, qy + oy1, qz + oz1, u1, 0f, e1);
                vertex(vc, pose, px + ox, py + oy, pz + oz, u0, 0f, e0);
                vertex(vc, pose, px, py, pz, u0, 1f, c0);
            }
        }
    }

    /**
     * Double-sided ribbon along an arc of radius {@code r} tilted by {@code elev} (radians), alpha
     * interpolated from {@code alpha0} to {@code alpha1} along the arc. {@code w0/w1} give the
     * width at a0/a1 (inner verts = rim − radial*w).
     */
    public static void ribbon(VertexConsumer vc, PoseStack.Pose pose,
                              float r, float back, float a0, float a1, float elev,
                              float w0, float w1, float alpha0, float alpha1, int rgb, int segments) {
        // Uses the same tilted arc as curtain, but the strip widens inward within the arc plane
        // instead of rising off it.
        float sy = Mth.sin(elev), cz = Mth.cos(elev);
        // Points are computed once per joint (segments + 1 of them), so neighbouring segments
        // share identical edge positions and colours; segments 0 draws nothing.
        float[] rx = new float[segments + 1], ry = new float[segments + 1], rz = new float[segments + 1];
        float[] ix = new float[segments + 1], iy = new float[segments + 1], iz = new float[segments + 1];
        int[] col = new int[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float u = i / (float) segments;
            float a = Mth.lerp(u, a0, a1);
            float dx = Mth.sin(a), dy = Mth.cos(a) * sy, dz = Mth.cos(a) * cz;     // radial unit (elevated)
            float w = Mth.lerp(u, w0, w1);
            rx[i] = dx * r; ry[i] = dy * r - back * sy; rz[i] = dz * r - back * cz; // rim/tip surface
            ix[i] = rx[i] - dx * w; iy[i] = ry[i] - dy * w; iz[i] = rz[i] - dz * w; // inner edge
            // Per-joint alpha is clamped, then combined with rgb's low 24 bits. With alpha0 0,
            // alpha1 0.95 and 10 segments, the alpha byte is 0 at the first joint, 121 at joint 5
            // and 242 at the last.
            col[i] = withAlpha(rgb, Mth.clamp(Mth.lerp(u, alpha0, alpha1), 0f, 1f));
        }
        // Each segment is a front quad with the inner edge at v 0 and the rim at v 1, followed by
        // the same corners in reverse order, so the ribbon is double-sided.
        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments, u1 = (i + 1) / (float) segments;
            vertex(vc, pose, ix[i], iy[i], iz[i], u0, 0f, col[i]);
            vertex(vc, pose, rx[i], ry[i], rz[i], u0, 1f, col[i]);
            vertex(vc, pose, rx[i + 1], ry[i + 1], rz[i + 1], u1, 1f, col[i + 1]);
            vertex(vc, pose, ix[i + 1], iy[i + 1], iz[i + 1], u1, 0f, col[i + 1]);
            vertex(vc, pose, ix[i + 1], iy[i + 1], iz[i + 1], u1, 0f, col[i + 1]);
            vertex(vc, pose, rx[i + 1], ry[i + 1], rz[i + 1], u1, 1f, col[i + 1]);
            vertex(vc, pose, rx[i], ry[i], rz[i], u0, 1f, col[i]);
            vertex(vc, pose, ix[i], iy[i], iz[i], u0, 0f, col[i]);
        }
    }

    /** Horizontal (XZ-plane) rectangle, shifted along Z by zOffset. */
    public static void flatXZ(VertexConsumer vc, PoseStack.Pose pose,
                              float hx, float hz, float zOffset, int argb) {
        // Corners run from (−hx, +hz) round to (−hx, −hz), with u following x and v 0 at the +z
        // edge. There is only one winding, so the quad shows from one side if the render type
        // culls faces.
        vertex(vc, pose, -hx, 0f, hz + zOffset, 0f, 0f, argb);
        vertex(vc, pose, hx, 0f, hz + zOffset, 1f, 0f, argb);
        vertex(vc, pose, hx, 0f, -hz + zOffset, 1f, 1f, argb);
        vertex(vc, pose, -hx, 0f, -hz + zOffset, 0f, 1f, argb);
    }

    /** Vertical (XY-plane) rectangle from y0 to y1 with v running from v0 (top) to v1 (bottom). */
    public static void flatXY(VertexConsumer vc, PoseStack.Pose pose,
                              float hx, float y0, float y1, float v0, float v1, int argb) {
        // The top edge y1 gets v0 and the bottom edge y0 gets v1, so passing v0 0 and v1 1 maps
        // the texture upright. The quad lies at z 0, centred on x.
        vertex(vc, pose, -hx, y1, 0f, 0f, v0, argb);
        vertex(vc, pose, hx, y1, 0f, 1f, v0, argb);
        vertex(vc, pose, hx, y0, 0f, 1f, v1, argb);
        vertex(vc, pose, -hx, y0, 0f, 0f, v1, argb);
    }

    /** Rectangle in the XY-plane centred at yOffset, for use under a camera-facing pose. */
    public static void faceXY(VertexConsumer vc, PoseStack.Pose pose,
                              float hx, float hy, float yOffset, int argb) {
        // Centred on (0, yOffset) with half sizes hx and hy, so hx 0.5, hy 0.5 covers a 1 × 1
        // square; u follows x and v runs top to bottom.
        vertex(vc, pose, -hx, hy + yOffset, 0f, 0f, 0f, argb);
        vertex(vc, pose, hx, hy + yOffset, 0f, 1f, 0f, argb);
        vertex(vc, pose, hx, -hy + yOffset, 0f, 1f, 1f, argb);
        vertex(vc, pose, -hx, -hy + yOffset, 0f, 0f, 1f, argb);
    }

    /** Open cylinder wall with a vertical colour gradient from argbBottom to argbTop. */
    public static void cylinder(VertexConsumer vc, PoseStack.Pose pose,
                                float r, float y0, float y1, int segments, int argbBottom, int argbTop) {
        // Segment i spans angles 2π·i/segments to 2π·(i+1)/segments, measured from +X toward +Z;
        // with segments 4 the quads meet at the four axis directions. u wraps once around. The top
        // edge gets argbTop at v 0 and the bottom edge gets argbBottom at v 1, and no caps are
        // drawn.
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments, a1 = Mth.TWO_PI * (i + 1) / segments;
            float x0 = Mth.cos(a0) * r, z0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r, z1 = Mth.sin(a1) * r;
            float u0 = i / (float) segments, u1 = (i + 1) / (float) segments;
            vertex(vc, pose, x0, y1, z0, u0, 0f, argbTop);
            vertex(vc, pose, x1, y1, z1, u1, 0f, argbTop);
            vertex(vc, pose, x1, y0, z1, u1, 1f, argbBottom);
            vertex(vc, pose, x0, y0, z0, u0, 1f, argbBottom);
        }
    }

    /** UV sphere; u and v are scrolled by uOffset/vOffset and u repeats uRepeat times around. */
    public static void sphere(VertexConsumer vc, PoseStack.Pose pose,
                              float r, int argb, float uOffset, float vOffset, int lat, int lon, float uRepeat) {
        // Latitude t runs from 0 to π, so y falls from r at the top pole to −r at the bottom, and
        // s is the ring radius at that height. At the poles s is 0, so one edge of each quad there
        // collapses to a point; lat 8 with lon 16 emits 128 quads.
        for (int i = 0; i < lat; i++) {
            float t0 = Mth.PI * i / lat, t1 = Mth.PI * (i + 1) / lat;
            float y0 = Mth.cos(t0) * r, y1 = Mth.cos(t1) * r;
            float s0 = Mth.sin(t0) * r, s1 = Mth.sin(t1) * r;
            // Over the whole sphere, v spans vOffset to vOffset + 1 and u spans uOffset to uOffset
            // + uRepeat.
            float v0 = i / (float) lat + vOffset, v1 = (i + 1) / (float) lat + vOffset;
            for (int j = 0; j < lon; j++) {
                float p0 = Mth.TWO_PI * j / lon, p1 = Mth.TWO_PI * (j + 1) / lon;
                float u0 = j / (float) lon * uRepeat + uOffset, u1 = (j + 1) / (float) lon * uRepeat + uOffset;
                float c0 = Mth.cos(p0), n0 = Mth.sin(p0), c1 = Mth.cos(p1), n1 = Mth.sin(p1);
                vertex(vc, pose, s0 * c0, y0, s0 * n0, u0, v0, argb);
                vertex(vc, pose, s0 * c1, y0, s0 * n1, u1, v0, argb);
                vertex(vc, pose, s1 * c1, y1, s1 * n1, u1, v1, argb);
                vertex(vc, pose, s1 * c0, y1, s1 * n0, u0, v1, argb);
            }
        }
    }

    /**
     * Alpha is clamped, then truncated: 0.5 gives byte 127 and 1 gives 255. Any alpha byte already
     * in rgb is dropped by the 0xFFFFFF mask.
     */
    public static int withAlpha(int rgb, float alpha) {
        return ((int) (Mth.clamp(alpha, 0f, 1f) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear blend of two rgb values (t=0 → a, t=1 → b). */
    public static int mix(int a, int b, float t) {
        // Each channel is lerped, then truncated: mix(0x000000, 0xFFFFFF, 0.8) gives 204 per
        // channel, 0xCCCCCC. t is not clamped. The result has a zero alpha byte and works as rgb
        // input to withAlpha, curtain and ribbon, which set alpha themselves.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }
}
