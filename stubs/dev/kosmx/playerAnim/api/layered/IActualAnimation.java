// Host stand-in: PlayerAnimator's IActualAnimation (a playing animation with a first-person mode).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

public interface IActualAnimation<T extends IActualAnimation<T>> extends IAnimation {
    T setFirstPersonMode(FirstPersonMode mode);

    FirstPersonMode getFirstPersonMode();
}
