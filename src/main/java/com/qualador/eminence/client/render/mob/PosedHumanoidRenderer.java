/*
 * Renders a posed monster with the posed player model, scaled evenly by size. The skin name
 * function decides both the texture and which outfit the outfit layer draws.
 */
package com.qualador.eminence.client.render.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.mob.PosedMonster;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PosedHumanoidRenderer<T extends PosedMonster> extends HumanoidMobRenderer<T, PosedHumanoidModel<T>> {
    private final Function<T, String> skin;
    private final Map<String, ResourceLocation> textures = new HashMap<>();
    /**
     * The scale factor also sets the shadow radius to 0.5*size; for example, size 1.2 gives 0.6.
     */
    private final float size;

    public PosedHumanoidRenderer(EntityRendererProvider.Context ctx, String skin, boolean slim, float size) {
        this(ctx, e -> skin, slim, size);
    }

    public PosedHumanoidRenderer(EntityRendererProvider.Context ctx, Function<T, String> skin, boolean slim, float size) {
        super(ctx, new PosedHumanoidModel<>(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5f * size);
        this.skin = skin;
        this.size = size;
        // skin::apply adapts the function to the layer's type, so the outfit looked up is the one
        // named after the skin.
        this.addLayer(new OutfitLayer<>(this, skin::apply));
    }

    @Override
    protected void scale(T entity, PoseStack pose, float partialTick) {
        pose.scale(size, size, size);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // One ResourceLocation is built per distinct skin name and reused on later frames.
        return textures.computeIfAbsent(skin.apply(entity), n -> EminenceMod.id("textures/entity/" + n + ".png"));
    }
}
