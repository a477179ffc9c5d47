// Host stand-in: Minecraft's ItemInHandRenderer (draws held items; items with a custom renderer go through it, nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public class ItemInHandRenderer {
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) return;
        // Only the GeckoLib renderer is tried here; the game hands every item to its item
        // renderer.
        BlockEntityWithoutLevelRenderer custom = GeoRenderProvider.of(stack).getGeoItemRenderer();
        if (custom != null) custom.renderByItem(stack, displayContext, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
    }
}
