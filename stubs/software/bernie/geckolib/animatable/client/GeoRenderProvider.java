// Host stand-in: GeckoLib's GeoRenderProvider (supplies an item's GeckoLib item/armour renderers).
package software.bernie.geckolib.animatable.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoItem;

public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {};

    /** The provider of an item: asks a GeoItem once for it, then reuses it; DEFAULT for other items. */
    static GeoRenderProvider of(Item item) {
        return Cache.PROVIDERS.computeIfAbsent(item, i -> {
            if (!(i instanceof GeoItem geo)) return DEFAULT;
            GeoRenderProvider[] got = {DEFAULT};
            geo.createGeoRenderer(p -> got[0] = p);
            return got[0];
        });
    }

    static GeoRenderProvider of(ItemStack stack) { return of(stack.getItem()); }

    @Nullable
    default BlockEntityWithoutLevelRenderer getGeoItemRenderer() { return null; }

    @Nullable
    default <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity, ItemStack itemStack,
            @Nullable EquipmentSlot equipmentSlot, @Nullable HumanoidModel<T> original) {
        return null;
    }

    final class Cache {
        private static final Map<Item, GeoRenderProvider> PROVIDERS = new ConcurrentHashMap<>();

        private Cache() {}
    }
}
