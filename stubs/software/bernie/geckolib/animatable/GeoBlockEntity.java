// Host stand-in: GeckoLib's GeoBlockEntity (an animated block entity; triggerAnim records on its controllers).
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoBlockEntity extends GeoAnimatable {
    /** The manager holding this block entity's controllers (instance id = packed position). */
    default AnimatableManager<GeoBlockEntity> getAnimatableManager() {
        return getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).getBlockPos().asLong());
    }

    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableManager().tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableManager().stopTriggeredAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object blockEntity) {
        BlockEntity be = (BlockEntity) blockEntity;
        return be.getLevel() == null ? 0 : be.getLevel().getGameTime();
    }
}
