/*
 * Defines a GeckoLib-rendered armor piece that refuses enchanting and, on the server, empties its
 * own stack whenever SlimeGear.shouldMelt holds for the stack and its holder. Rendering goes
 * through a provider that lazily builds one GearArmorRenderer, whose model name comes from
 * SlimeGear.character of the stack. No animation controllers are registered.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.client.render.gear.GearArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One armor piece of the Slime gear set, rendered by GeckoLib with a model chosen by
 * the stack's character. Cannot be enchanted and melts away when SlimeGear says so.
 */
public class SlimeArmorItem extends ArmorItem implements GeoItem {
    /**
     * Per-item-instance cache that GeckoLib reads back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SlimeArmorItem(Holder<ArmorMaterial> material, Type type, Properties props) {
        super(material, type, props);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Setting the count to zero empties the stack in place, which removes the piece; only the
        // server side does this.
        if (!level.isClientSide && SlimeGear.shouldMelt(stack, holder)) stack.setCount(0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoArmorRenderer<?> renderer;

            @Override
            public <E extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    E entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<E> original) {
                // Built on the first request and reused for every later call on this provider.
                if (renderer == null) {
                    renderer = new GearArmorRenderer<>(item -> {
                        String c = SlimeGear.character(item);
                        // An empty character and true_shadow both map to slime_shadow; any other
                        // character c gives slime_c.
                        return "slime_" + (c.isEmpty() || c.equals("true_shadow") ? "shadow" : c);
                    });
                }
                // The renderer is itself a HumanoidModel, so it is returned in place of the
                // original model, which goes unused.
                return renderer;
            }
        });
    }
}
