// Host stand-in: Minecraft's HumanoidArmorLayer (poses armour models like the body and draws worn armour; GeckoLib armour goes through its renderer).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};
    private final A innerModel;
    private final A outerModel;

    /**
     * The model manager is ignored here; Minecraft's layer takes its armour-trim atlas from it.
     */
    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Only emptiness is checked here; Minecraft's layer also skips stacks that are not
            // armour for this slot.
            if (stack.isEmpty()) continue;
            A base = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            getParentModel().copyPropertiesTo(base);
            // A GeckoLib item hands its own armour model, told what it draws this frame; other
            // armour has no textures in the stand-in.
            HumanoidModel<?> model = GeoRenderProvider.of(stack).getGeoArmorRenderer(entity, stack, slot, base);
            if (model instanceof GeoArmorRenderer<?> geo) {
                geo.prepForRender(entity, stack, slot, base);
                geo.renderToBuffer(pose, new BufferBuilder(), packedLight, OverlayTexture.NO_OVERLAY);
            }
        }
    }
}
