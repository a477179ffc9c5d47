// Host stand-in: GeckoLib's AnimationController (picks an animation each frame; triggered ones are recorded).
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    protected int transitionLength;
    protected double animationSpeed = 1;
    @Nullable protected RawAnimation currentRawAnimation;
    @Nullable protected RawAnimation triggeredAnimation;
    @Nullable protected String triggeredAnimationName;
    /** Every animation name triggered on this controller, oldest first (read back by the client stand-in). */
    protected final List<String> triggerLog = new ArrayList<>();

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) { this(animatable, name, 0, handler); }

    public AnimationController(T animatable, AnimationStateHandler<T> handler) { this(animatable, "base_controller", 0, handler); }

    public String getName() { return name; }

    public T getAnimatable() { return animatable; }

    /** Registers an animation that triggerAnim can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public int getTransitionLength() { return transitionLength; }

    public void setAnimationSpeed(double speed) { this.animationSpeed = speed; }

    public double getAnimationSpeed() { return animationSpeed; }

    public void setAnimation(@Nullable RawAnimation animation) { this.currentRawAnimation = animation; }

    @Nullable public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    /** Starts a registered triggerable animation; false when this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        triggeredAnimationName = animName;
        triggerLog.add(animName);
        return true;
    }

    /** Ends the triggered animation, so the handler decides again. */
    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
        triggeredAnimationName = null;
    }

    public boolean isPlayingTriggeredAnimation() { return triggeredAnimation != null; }

    @Nullable public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    @Nullable public String getTriggeredAnimationName() { return triggeredAnimationName; }

    public List<String> getTriggerLog() { return Collections.unmodifiableList(triggerLog); }

    public Map<String, RawAnimation> getTriggerableAnimations() { return Collections.unmodifiableMap(triggerableAnimations); }

    /**
     * One frame: a triggered animation plays until stopped; otherwise the handler chooses, and
     * STOP clears the current animation. Returns the animation now playing (null when none).
     */
    @Nullable
    public RawAnimation process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) {
            currentRawAnimation = triggeredAnimation;
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            currentRawAnimation = null;
        }
        return currentRawAnimation;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
