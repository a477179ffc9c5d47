package com.qualador.eminence.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-held wall climbing state for Delta and Zeta: climb, cling or slide, each with its own
 * animation, plus fall-distance reset and wall sounds and particles while it is active.
 */
public final class Climbing {
    /** Not climbing. */
    public static final int NONE = 0;
    /** {@code claw_climb}. */
    public static final int CLIMB = 1;
    /** {@code claw_cling}. */
    public static final int CLING = 2;
    /** {@code claw_slide}. */
    public static final int SLIDE = 3;

    /**
     * Only players with a non-NONE state have an entry, and a missing key reads as NONE. Entries
     * stay until released or forgotten.
     */
    private static final Map<UUID, Integer> STATE = new HashMap<>();

    private Climbing() {
    }

    public static int state(ServerPlayer sp) {
        return STATE.getOrDefault(sp.getUUID(), NONE);
    }

    /**
     * Sets the climb mode. 0 releases the player.
     *
     * <p>Anything but Delta and Zeta is treated as a release no matter what was asked for, as is
     * any out-of-range mode.
     */
    public static void set(ServerPlayer sp, int st) {
        String id = ShadowService.data(sp).active();
        // The active id must not be null, since equals is called on it.
        if (!id.equals("delta") && !id.equals("zeta")) st = NONE;
        if (st < NONE || st > SLIDE) st = NONE;
        int was = STATE.getOrDefault(sp.getUUID(), NONE);
        // Setting the current state again does nothing, so the animation is not restarted.
        if (st == was) return;
        // Releasing removes the entry rather than storing NONE, which keeps the map to climbing
        // players only.
        if (st == NONE) STATE.remove(sp.getUUID());
        else STATE.put(sp.getUUID(), st);
        // While channelling the state is kept but the animation is not played.
        if (ShadowService.isChanneling(sp)) return;
        String anim = switch (st) {
            case CLIMB -> "claw_climb";
            case CLING -> "claw_cling";
            case SLIDE -> "claw_slide";
            default -> "";
        };
        ShadowService.playAnim(sp, anim);
    }

    /**
     * Resets fall distance while on a wall, and while climbing or sliding plays the wall's hit
     * sound and block particles at a steady pace.
     */
    public static void tick(ServerPlayer sp) {
        int st = state(sp);
        if (st == NONE) return;
        // Runs every tick in every active state, including cling, so a wall-bound player takes no
        // fall damage on letting go.
        sp.resetFallDistance();
        // Cling makes no sound or particles. Climb fires every 6 ticks (about 3.3 times a second)
        // and slide every 3 (about 6.7 times).
        if (st == CLING || sp.tickCount % (st == CLIMB ? 6 : 3) != 0) return;
        Direction d = sp.getDirection();
        // Probes the block 0.6 ahead in the horizontal facing direction, 1.2 above the feet.
        BlockPos at = BlockPos.containing(sp.getX() + d.getStepX() * 0.6, sp.getY() + 1.2,
                sp.getZ() + d.getStepZ() * 0.6);
        BlockState wall = sp.level().getBlockState(at);
        // With no solid wall in front there is nothing to sound, so the effects are skipped.
        if (wall.isAir()) return;
        SoundType sound = wall.getSoundType(sp.level(), at, sp);
        sp.level().playSound(null, at, sound.getHitSound(), SoundSource.PLAYERS, 0.35f,
                sound.getPitch() * (st == SLIDE ? 0.7f : 1.1f));
        sp.serverLevel().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, wall),
                sp.getX() + d.getStepX() * 0.35, sp.getY() + 1.3, sp.getZ() + d.getStepZ() * 0.35,
                st == SLIDE ? 4 : 2, 0.2, 0.25, 0.2, 0.05);
    }

    /**
     * Drops the entry without playing a release animation.
     */
    public static void forget(ServerPlayer sp) {
        STATE.remove(sp.getUUID());
    }
}
