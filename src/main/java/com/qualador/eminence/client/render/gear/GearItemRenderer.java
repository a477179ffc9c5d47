/*
 * Renders GeckoLib gear items whose geo and texture come from a per-stack variant name under
 * geo/item/ and textures/item/, with a shared animation file and a glow layer. renderByItem draws
 * nothing for first-person and third-person hand contexts when the stack's owner is in beast form.
 * The owner is found by UUID in the client level, and beast form is read from the state bits
 * BeastLayer.STATES holds for that player's entity id.
 */
package com.qualador.eminence.client.render.gear;

import com.mojang.blaze3d.vertex.PoseStack;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.delta.DeltaBeast;
import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.item.SlimeGear;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Item-mode twin of {@link GearArmorRenderer}: the variant-id function drives
 * the geo/texture path, with a shared animation file.
 */
public class GearItemRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {

    /**
     * @param variantId stack -> geo/texture segment under geo/item/, textures/item/
     */
    public GearItemRenderer(Function<ItemStack, String> variantId) {
        // Model resolves resources per stack, and the glow layer is added on top of the base
        // model.
        super(new Model<>(variantId));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // In-hand rendering is skipped while the owner is in beast form.
        if ((displayContext.firstPerson() || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) && inBeastForm(stack)) {
            return;
        }
        // Other contexts, such as GUI, ground or item frames, still draw in beast form.
        super.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /**
     * It walks from the stack's owner UUID to the loaded player to the state bits; any missing
     * link returns false, so the item is drawn.
     */
    private static boolean inBeastForm(ItemStack stack) {
        UUID owner = SlimeGear.owner(stack);
        ClientLevel level = Minecraft.getInstance().level;
        if (owner == null || level == null) {
            return false;
        }
        // The owner must be loaded in the client level; an owner who is out of range counts as not
        // in beast form.
        Player holder = level.getPlayerByUUID(owner);
        if (holder == null) {
            return false;
        }
        // States are keyed by the int entity id, not the UUID; null means no state has been
        // recorded for this player.
        Integer st = BeastLayer.STATES.get(holder.getId());
        // Beast form is a single bit, so other state bits set alongside it don't change the
        // result.
        return st != null && (st & DeltaBeast.FORM) != 0;
    }

    static final class Model<T extends Item & GeoItem> extends GeoModel<T> {
        private static final ResourceLocation ANIM =
                EminenceMod.id("animations/item/gear.animation.json");
        private final Function<ItemStack, String> variantId;

        Model(Function<ItemStack, String> variantId) {
            this.variantId = variantId;
        }

        /**
         * Same fallback as the armour model: non-item renderers or a null stack resolve with
         * ItemStack.EMPTY.
         */
        private String name(GeoRenderer<T> renderer) {
            ItemStack stack = renderer instanceof GeoItemRenderer<T> r
                    ? r.getCurrentItemStack() : ItemStack.EMPTY;
            return this.variantId.apply(stack == null ? ItemStack.EMPTY : stack);
        }

        @Override
        public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
            return EminenceMod.id("geo/item/" + name(renderer) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
            return EminenceMod.id("textures/item/" + name(renderer) + ".png");
        }

        /**
         * These overloads have no renderer, so they always give the empty-stack variant.
         */
        @Override
        public ResourceLocation getModelResource(T animatable) {
            return EminenceMod.id("geo/item/" + this.variantId.apply(ItemStack.EMPTY) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T animatable) {
            return EminenceMod.id("textures/item/" + this.variantId.apply(ItemStack.EMPTY) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(T animatable) {
            return ANIM;
        }
    }
}
