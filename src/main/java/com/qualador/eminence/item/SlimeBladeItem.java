/*
 * Defines a netherite-tier sword rendered by GeckoLib that refuses enchanting and, on the server,
 * empties its stack whenever SlimeGear.shouldMelt holds for it and its holder. Its render provider
 * lazily creates one GearItemRenderer whose model name is built from SlimeGear.character of the
 * stack, with the same shadow fallback as the armor pieces.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.client.render.gear.GearItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Slime gear blade — netherite-tier sword, rendered by GeckoLib with a model chosen
 * by the stack's character. Cannot be enchanted and melts away when SlimeGear says so.
 */
public class SlimeBladeItem extends SwordItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SlimeBladeItem(Properties props) {
        // The tier sets the sword's durability and its attack-damage bonus.
        super(Tiers.NETHERITE, props);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // A zero count removes the blade, and only the server side ever does this.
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
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Created once on the first request, then reused for every later call on this
                // provider.
                if (renderer == null) {
                    renderer = new GearItemRenderer<>(item -> {
                        String c = SlimeGear.character(item);
                        // An empty character and true_shadow both give blade_shadow; any other
                        // character c gives blade_c.
                        return "blade_" + (c.isEmpty() || c.equals("true_shadow") ? "shadow" : c);
                    });
                }
                return renderer;
            }
        });
    }
}
