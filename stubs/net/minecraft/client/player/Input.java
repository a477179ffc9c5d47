// Host stand-in: Minecraft's Input (the movement keys of this tick as impulses and flags).
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Stand-in: reads the movement key mappings into the impulses (sneaking slows them to 30%). */
    public void tick(boolean up, boolean down, boolean left, boolean right, boolean jumping, boolean sneaking) {
        this.up = up;
        this.down = down;
        this.left = left;
        this.right = right;
        this.jumping = jumping;
        this.shiftKeyDown = sneaking;
        forwardImpulse = up == down ? 0F : up ? 1F : -1F;
        leftImpulse = left == right ? 0F : left ? 1F : -1F;
        if (sneaking) {
            forwardImpulse *= 0.3F;
            leftImpulse *= 0.3F;
        }
    }
}
