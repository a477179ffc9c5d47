// Host stand-in: PlayerAnimator's KeyframeAnimation (a loaded animation: its name, length and looping; no keyframes kept).
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

public final class KeyframeAnimation implements IPlayable {
    private final String name;
    private final int endTick;
    private final boolean looped;

    public KeyframeAnimation(String name, int endTick, boolean looped) {
        this.name = name;
        this.endTick = endTick;
        this.looped = looped;
    }

    public String getName() { return name; }
    public int getLength() { return endTick; }
    public boolean isInfinite() { return looped; }

    @Override public KeyframeAnimationPlayer playAnimation() { return new KeyframeAnimationPlayer(this); }

    @Override public String toString() { return "KeyframeAnimation[" + name + ", " + endTick + " ticks" + (looped ? ", loop" : "") + "]"; }
}
