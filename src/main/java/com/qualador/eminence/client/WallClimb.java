/*
 * Lets the local player climb walls while playing delta or zeta. Each tick, tick asks canClimb
 * whether climbing is allowed, then step picks a state from wall contact, jump and sneak input and
 * current motion, changing the player's velocity directly. The state is kept in a static field and
 * sent to the server in a ClimbState payload only when it changes. A fresh jump while in any wall
 * state kicks the player away and starts kickCooldown, during which step yields NONE. wallSide,
 * tallWall, solid and facing are the geometry checks step relies on.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.network.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-driven wall climb for Delta and Zeta: climb, cling, slide and
 *  wall-kick; the current state is streamed to the server via
 *  {@link Payloads.ClimbState}. */
public final class WallClimb {
    /**
     * These numbers are what ClimbState carries to the server.
     */
    public static final int NONE = 0, CLIMB = 1, CLING = 2, SLIDE = 3;
    private static int state = NONE;
    /**
     * Cleared whenever climbing isn't allowed, so on the next allowed tick a held jump key counts
     * as a fresh press.
     */
    private static boolean jumpWasDown;
    /** ticks after a wall kick during which climbing is suspended */
    private static int kickCooldown;

    private WallClimb() {
    }

    public static int state() {
        return state;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        int next = NONE;
        if (p != null && canClimb(p)) next = step(mc, p);
        else jumpWasDown = false;
        // Counts down every tick, even when climbing isn't allowed, and after step has run.
        if (kickCooldown > 0) kickCooldown--;
        // Sending only on change keeps the server's copy current without a packet every tick.
        if (next != state) {
            state = next;
            PacketDistributor.sendToServer(new Payloads.ClimbState(state));
        }
    }

    /** Delta/Zeta in normal gameplay (no Time Zone) */
    private static boolean canClimb(LocalPlayer p) {
        ShadowCharacter ch = ClientState.character();
        if (ch == null || !(ch.id.equals("delta") || ch.id.equals("zeta"))) return false;
        if (p.getAbilities().flying || p.isPassenger() || p.isInWater() || p.isInLava()
                || p.isFallFlying() || p.onClimbable() || p.isSpectator()) return false;
        // Climbing is also disabled inside a Time Zone.
        return !ClientState.inTimeZone(p);
    }

    private static int step(Minecraft mc, LocalPlayer p) {
        Direction wall = wallSide(p);
        boolean jump = mc.options.keyJump.isDown();
        boolean jumpPressed = jump && !jumpWasDown;
        // Updated before the wall check so edge detection stays correct on ticks with no wall.
        jumpWasDown = jump;
        if (wall == null) return NONE;

        // Entering from NONE needs to be airborne, a wall at least two blocks tall at the feet,
        // and either jump held or rising faster than 0.05; these aren't rechecked once on the
        // wall.
        if (state == NONE) {
            if (p.onGround() || !tallWall(p, wall)) return NONE;
            if (!jump && p.getDeltaMovement().y <= 0.05) return NONE;
        }

        Vec3 v = p.getDeltaMovement();
        boolean zeta = ClientState.character().id.equals("zeta");

        if (jumpPressed && state != NONE && kickCooldown == 0 && !p.onGround()) {
            // Opposite the wall side, e.g. a wall at EAST (stepX 1) pushes toward -X.
            Vec3 away = new Vec3(-wall.getStepX(), 0, -wall.getStepZ());
            // Keeps 30% of the current horizontal speed; zeta kicks higher (0.62 vs 0.55).
            p.setDeltaMovement(away.x * 0.55 + v.x * 0.3, zeta ? 0.62 : 0.55, away.z * 0.55 + v.z * 0.3);
            // Set before tick's decrement, so the next step sees 7 and the seven following steps
            // return NONE.
            kickCooldown = 8;
            return NONE;
        }
        if (kickCooldown > 0) return NONE;

        // Sneaking clings: horizontal speed is halved, vertical is zeroed, and fall distance is
        // reset so landing later deals no damage from the fall so far.
        if (p.isShiftKeyDown()) {
            p.setDeltaMovement(v.x * 0.5, 0, v.z * 0.5);
            p.resetFallDistance();
            return CLING;
        }
        // Climbing needs forward input and facing the wall; zeta rises at 0.26 per tick, others at
        // 0.21.
        if (p.input.forwardImpulse > 0 && facing(p, wall)) {
            p.setDeltaMovement(v.x, zeta ? 0.26 : 0.21, v.z);
            p.resetFallDistance();
            return CLIMB;
        }
        // Falls faster than 0.12 are capped to a 0.12 slide; slower motion, e.g. -0.05, drops to
        // NONE and must meet the entry rules again.
        if (v.y < -0.12) {
            p.setDeltaMovement(v.x, -0.12, v.z);
            p.resetFallDistance();
            return SLIDE;
        }
        return NONE;
    }

    /** horizontal side of the wall we're touching; in a corner, the one we face most */
    private static Direction wallSide(LocalPlayer p) {
        // Shrinking 0.1 vertically keeps floor and ceiling contact from counting as a wall.
        AABB box = p.getBoundingBox().deflate(0, 0.1, 0);
        Direction best = null;
        // Below any possible dot product (-1 to 1), so the first blocked side always becomes the
        // candidate.
        double bestDot = -2;
        // Horizontal look direction from yaw alone, pitch ignored.
        Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (p.level().noCollision(p, box.move(d.getStepX() * 0.12, 0, d.getStepZ() * 0.12))) continue;
            double dot = look.x * d.getStepX() + look.z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    private static boolean tallWall(LocalPlayer p, Direction wall) {
        // Samples 0.6 blocks toward the wall, just above the feet; that block and the one above
        // must both have collision shapes.
        BlockPos base = BlockPos.containing(p.getX() + wall.getStepX() * 0.6,
                p.getY() + 0.1, p.getZ() + wall.getStepZ() * 0.6);
        return solid(p, base) && solid(p, base.above());
    }

    private static boolean solid(LocalPlayer p, BlockPos bp) {
        return !p.level().getBlockState(bp).getCollisionShape(p.level(), bp).isEmpty();
    }

    private static boolean facing(LocalPlayer p, Direction wall) {
        Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
        // Threshold 0.35 on the cosine means looking within about 69.5° of the wall's direction.
        return look.x * wall.getStepX() + look.z * wall.getStepZ() > 0.35;
    }
}
