// Host stand-in: GeckoLib's GeoEntity (an animated entity; triggerAnim records on its controllers).
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    /** The manager holding this entity's controllers (instance id = entity id). */
    default AnimatableManager<GeoEntity> getAnimatableManager() {
        return getAnimatableInstanceCache().getManagerForId(((Entity) this).getId());
    }

    /** Starts a triggerable animation on the named controller (any controller when null); it is recorded there. */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableManager().tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableManager().stopTriggeredAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) { return ((Entity) entity).tickCount; }
}
