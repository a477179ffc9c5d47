// Host stand-in: GeckoLib's PlayState (whether a controller keeps playing this frame).
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
