// Host stand-in: PlayerAnimator's Ease (easing curves over [0, 1]).
package dev.kosmx.playerAnim.core.util;

import java.util.function.Function;

/**
 * Only two of the library's curves exist.
 */
public enum Ease {
    OUTQUAD(x -> 1 - (1 - x) * (1 - x)),
    INOUTSINE(x -> (float) (-(Math.cos(Math.PI * x) - 1) / 2));

    private final Function<Float, Float> curve;

    Ease(Function<Float, Float> curve) { this.curve = curve; }

    public float invoke(float x) { return curve.apply(x); }
}
