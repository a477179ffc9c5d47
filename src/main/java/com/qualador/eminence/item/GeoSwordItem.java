/*
 * A sword item wired into GeckoLib. It keeps one animatable cache and registers no animation
 * controllers. It hands GeckoLib a render provider that builds a GearItemRenderer for the model
 * name given at construction.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.client.render.gear.GearItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A GeoItem melee weapon without animation controllers; each instance renders its own model.
 */
public class GeoSwordItem extends SwordItem implements GeoItem {
    /**
     * Built in the field initializer from this, so it exists before the constructor body runs, and
     * getAnimatableInstanceCache returns this same instance every time.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final String model;

    public GeoSwordItem(Tier tier, String model, Properties props) {
        super(tier, props);
        this.model = model;
    }

    /**
     * Left empty, so no animation controllers are registered for this item.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Lazy: the renderer is built on the first request and reused by this provider
                // afterwards.
                if (renderer == null) {
                    // The function ignores its argument and always yields this item's model name.
                    renderer = new GearItemRenderer<>(s -> model);
                }
                return renderer;
            }
        });
    }
}
