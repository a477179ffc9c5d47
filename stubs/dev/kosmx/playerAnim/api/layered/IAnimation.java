// Host stand-in: PlayerAnimator's IAnimation (one animation layer: ticked each client tick).
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();

    default void tick() {}
}
