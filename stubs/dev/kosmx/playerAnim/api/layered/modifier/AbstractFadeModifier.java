// Host stand-in: PlayerAnimator's AbstractFadeModifier (a timed blend from the previous animation to the new one).
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFadeModifier {
    protected final int length;
    protected int time;
    @Nullable protected IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) { this.length = length; }

    /** A fade whose weight of the new animation follows the ease over {@code length} ticks. */
    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
            @Override protected float getAlpha(float progress) { return ease.invoke(progress); }
        };
    }

    /** The weight of the new animation at a progress in [0, 1]. */
    protected abstract float getAlpha(float progress);

    public void setBeginAnimation(@Nullable IAnimation begin) { this.beginAnimation = begin; }

    public boolean isActive() { return time < length; }

    public void tick() {
        if (time < length) time++;
        if (beginAnimation != null && beginAnimation.isActive()) beginAnimation.tick();
    }
}
