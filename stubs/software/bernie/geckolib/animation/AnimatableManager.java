// Host stand-in: GeckoLib's AnimatableManager (the controllers of one animatable instance).
package software.bernie.geckolib.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    /** Builds the manager and lets the animatable register its controllers. */
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return Collections.unmodifiableMap(controllers); }

    @Nullable public AnimationController<T> getController(String name) { return controllers.get(name); }

    public void addController(AnimationController<T> controller) { controllers.put(controller.getName(), controller); }

    public void removeController(String name) { controllers.remove(name); }

    /** Triggers on the named controller, or on the first one that knows the animation when the name is null. */
    public boolean tryTriggerAnimation(@Nullable String controllerName, String animName) {
        if (controllerName != null) {
            AnimationController<T> c = controllers.get(controllerName);
            return c != null && c.tryTriggerAnimation(animName);
        }
        for (AnimationController<T> c : controllers.values()) if (c.tryTriggerAnimation(animName)) return true;
        return false;
    }

    /** Stops the triggered animation of the named controller (all controllers when null). */
    public void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
        for (AnimationController<T> c : controllers.values()) {
            if (controllerName != null && !controllerName.equals(c.getName())) continue;
            if (animName == null || animName.equals(c.getTriggeredAnimationName())) c.stopTriggeredAnimation();
        }
    }

    public static final class ControllerRegistrar {
        private final Map<String, ? extends AnimationController<?>> controllers;

        ControllerRegistrar(Map<String, ? extends AnimationController<?>> controllers) { this.controllers = controllers; }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ControllerRegistrar add(AnimationController<?>... toAdd) {
            for (AnimationController<?> c : toAdd) ((Map) controllers).put(c.getName(), c);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.remove(name);
            return this;
        }
    }
}
