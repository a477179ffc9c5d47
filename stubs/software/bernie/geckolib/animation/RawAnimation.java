// Host stand-in: GeckoLib's RawAnimation (a chain of named animation stages to play).
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) { return then(name, LoopType.PLAY_ONCE); }

    public RawAnimation thenLoop(String name) { return then(name, LoopType.LOOP); }

    public RawAnimation thenPlayAndHold(String name) { return then(name, LoopType.HOLD_ON_LAST_FRAME); }

    public RawAnimation thenWait(int ticks) {
        stages.add(new Stage(Stage.WAIT, LoopType.PLAY_ONCE, ticks));
        return this;
    }

    public RawAnimation thenPlayXTimes(String name, int times) {
        for (int i = 0; i < times; i++) thenPlay(name);
        return this;
    }

    public RawAnimation then(String name, LoopType loopType) {
        stages.add(new Stage(name, loopType, 0));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    public int getStageCount() { return stages.size(); }

    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }

    @Override public int hashCode() { return stages.hashCode(); }

    @Override public String toString() { return "RawAnimation" + stages; }

    /** How a stage ends. */
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    /** One step: an animation name (or a wait) with its loop type. */
    public record Stage(String animationName, LoopType loopType, int additionalTicks) {
        public static final String WAIT = "internal.wait";
    }
}
