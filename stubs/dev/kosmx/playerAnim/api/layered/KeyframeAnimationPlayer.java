// Host stand-in: PlayerAnimator's KeyframeAnimationPlayer (plays a KeyframeAnimation: counts its ticks; no pose maths).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IActualAnimation<KeyframeAnimationPlayer> {
    private final KeyframeAnimation data;
    private int currentTick;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;

    public KeyframeAnimationPlayer(KeyframeAnimation data) { this.data = data; }

    @Override public boolean isActive() { return data.isInfinite() || currentTick < data.getLength(); }

    /**
     * Unlike the library, a loop here counts on past its length rather than jumping back.
     */
    @Override public void tick() { if (isActive()) currentTick++; }

    @Override
    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
        return this;
    }

    @Override public FirstPersonMode getFirstPersonMode() { return firstPersonMode; }

    @Override public String toString() { return data.getName() + " @" + currentTick + "/" + data.getLength(); }
}
