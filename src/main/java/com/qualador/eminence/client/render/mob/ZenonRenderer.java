/*
 * Draws Zenon with a GeckoLib model whose default resources come from the mod's "zenon" id, and
 * swaps only the texture once the entity reports it is awakened. The model, glow layer, 1.08 scale
 * and 0.6 shadow radius are all set once in the constructor. Death uses the same no-tilt overlay
 * path as Sid's renderer: the flash value is kept and the hurt tint is dropped.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.Zenon;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders Zenon with a GeckoLib model, switching texture once awakened.
 */
public class ZenonRenderer extends GeoEntityRenderer<Zenon> {
    private static final ResourceLocation AWAKENED = EminenceMod.id("textures/entity/zenon_awakened.png");

    public ZenonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(EminenceMod.id("zenon"), "head") {
            @Override
            public ResourceLocation getTextureResource(Zenon z) {
                // Before awakening, the defaulted model's own texture is used. Afterwards the
                // awakened texture replaces it, while geometry and animation stay the same.
                return z.awakened() ? AWAKENED : super.getTextureResource(z);
            }
        });
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Scales the model up by 8 percent in width and height.
        withScale(1.08f);
        this.shadowRadius = 0.6f;
    }

    @Override
    protected float getDeathMaxRotation(Zenon animatable) {
        return 0f; // pure color flash death
    }

    @Override
    public int getPackedOverlay(Zenon animatable, float u, float partialTick) {
        // While dead or dying, the flash value u is kept and the hurt flag is forced false.
        // Otherwise the default overlay applies.
        if (animatable.isDeadOrDying())
            return OverlayTexture.pack(OverlayTexture.u(u), false);
        return super.getPackedOverlay(animatable, u, partialTick);
    }

}
