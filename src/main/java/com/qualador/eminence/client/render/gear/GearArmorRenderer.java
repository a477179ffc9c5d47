/*
 * Renders GeckoLib armour whose geo and texture paths come from a per-stack variant name, with one
 * animation file shared by every variant and a glow layer on top. Before each bone is drawn,
 * renderRecursively may change it: the bust bone is hidden or shown from the client config. The
 * two cape bones and the flap bone are rotated from the vanilla base model's leg angles, the
 * entity's horizontal movement since the last tick, and crouching. Bones with any other name pass
 * through unchanged.
 */
package com.qualador.eminence.client.render.gear;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.client.ClientConfig;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Shared armour renderer for the gear family: a GeoArmorRenderer whose geo and
 * texture paths are resolved from a variant-id function at runtime.
 * It also drives the bust and cape bones: the bust follows the client config,
 * and the cape/flap bones swing with the base model's legs, movement speed and
 * crouching.
 */
public class GearArmorRenderer<T extends Item & GeoItem> extends GeoArmorRenderer<T> {

    /**
     * variantId maps a stack to a file segment; for example "knight" gives
     * geo/armor/knight.geo.json and textures/armor/knight.png.
     */
    public GearArmorRenderer(Function<ItemStack, String> variantId) {
        super(new Model<>(variantId));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        String n = bone.getName();
        if (n.equals("armorBust")) {
            // This is set on every draw, so changing the config shows on the next frame.
            bone.setHidden(!ClientConfig.bust());
        }
        if ((n.equals("armorCape") || n.equals("armorCape2") || n.equals("armorFlap"))
                && this.baseModel != null) {
            float right = this.baseModel.rightLeg.xRot;
            float left = this.baseModel.leftLeg.xRot;
            float speed = 0f;
            Entity entity = getCurrentEntity();
            if (entity != null) {
                double dx = entity.getX() - entity.xo;
                double dz = entity.getZ() - entity.zo;
                // The distance moved horizontally since the previous tick is capped at 0.5; for
                // example dx 0.3 and dz 0.4 give exactly 0.5.
                speed = (float) Math.min(0.5d, Math.sqrt(dx * dx + dz * dz));
            }
            boolean crouching = this.baseModel.crouching;
            if (n.equals("armorCape")) {
                float trailing = Math.max(0f, Math.max(right, left));
                // Only the larger, non-negative leg angle counts, and 0.05 keeps the cape slightly
                // out even at rest; for example leg 0.4, speed 0.2, not crouching gives 0.42 +
                // 0.32 + 0.05 = 0.79, so rotX is -0.79, never past -1.3.
                float drag = trailing * 1.05f + speed * 1.6f + 0.05f + (crouching ? 0.35f : 0f);
                bone.setRotX(-Math.min(1.3f, drag));
            } else if (n.equals("armorCape2")) {
                // Partial tick makes the sine phase smooth between ticks; with no entity the time
                // is 0, so the ripple is sin(0) = 0.
                float time = entity == null ? 0f : entity.tickCount + partialTick;
                // Frequency and amplitude both rise with speed: at rest 0.25 per tick and 0.04; at
                // the 0.5 speed cap 0.85 and 0.215.
                float ripple = (float) Math.sin(time * (0.25f + speed * 1.2f)) * (0.04f + speed * 0.35f);
                float lift = speed * 1.4f + Math.max(0f, Math.max(right, left)) * 0.35f + ripple;
                // The cap is only 0.9, and a negative ripple at rest can make lift negative,
                // turning the bone slightly the other way.
                bone.setRotX(-Math.min(0.9f, lift));
            } else {
                // The flap uses the negated leg angles, so it reacts to the opposite leg swing
                // from the cape, and it rotates in the positive direction; standing still while
                // crouching gives 0.45.
                float push = Math.max(0f, Math.max(-right, -left)) * 1.05f + speed * 0.6f
                        + (crouching ? 0.45f : 0f);
                bone.setRotX(Math.min(1.3f, push));
            }
        }
        // The super call comes after the changes, so this bone and its children are drawn with the
        // new rotation and hidden flag.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }

    static final class Model<T extends Item & GeoItem> extends GeoModel<T> {
        private static final ResourceLocation ANIM =
                EminenceMod.id("animations/item/gear.animation.json");
        private final Function<ItemStack, String> variantId;

        Model(Function<ItemStack, String> variantId) {
            this.variantId = variantId;
        }

        /**
         * Only a GeoArmorRenderer exposes the current stack; any other renderer, or a null stack,
         * falls back to ItemStack.EMPTY, so variantId has to accept an empty stack.
         */
        private String name(GeoRenderer<T> renderer) {
            ItemStack stack = renderer instanceof GeoArmorRenderer<T> r
                    ? r.getCurrentStack() : ItemStack.EMPTY;
            return this.variantId.apply(stack == null ? ItemStack.EMPTY : stack);
        }

        @Override
        public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
            return EminenceMod.id("geo/armor/" + name(renderer) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
            return EminenceMod.id("textures/armor/" + name(renderer) + ".png");
        }

        /**
         * Without a renderer no stack is known, so these overloads always resolve the variant for
         * an empty stack.
         */
        @Override
        public ResourceLocation getModelResource(T animatable) {
            return EminenceMod.id("geo/armor/" + this.variantId.apply(ItemStack.EMPTY) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T animatable) {
            return EminenceMod.id("textures/armor/" + this.variantId.apply(ItemStack.EMPTY) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(T animatable) {
            return ANIM;
        }
    }
}
