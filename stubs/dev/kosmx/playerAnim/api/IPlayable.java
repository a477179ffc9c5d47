// Host stand-in: PlayerAnimator's IPlayable (a stored animation that can start a player of itself).
package dev.kosmx.playerAnim.api;

import dev.kosmx.playerAnim.api.layered.IActualAnimation;

public interface IPlayable {
    IActualAnimation<?> playAnimation();
}
