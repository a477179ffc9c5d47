package com.qualador.eminence.entity.mob;

/**
 * The renderer's read-out of any entity that stages a scripted move: the id of
 * the pose it is holding and the age (in ticks) of that pose, partial-tick
 * smoothed.
 *
 * <p>Pose {@link #READY} means relaxed; everything else is a deliberate
 * holding-pose.
 */
public interface Posed {
    /**
     * Pose ids travel to the renderer as a synced int, so each value must stay fixed. READY (0) is
     * the value PosedMonster starts every entity with.
     */
    int READY = 0;
    int COMBO = 1;
    int DRAW = 2;
    int LUNGE = 3;
    int OVERHEAD = 4;
    int GUARD = 5;
    int SWEEP = 6;
    int AWAKEN = 7;
    int INVOKE = 8;
    int THROW = 9;
    int INTRO = 10;

    /** The pose id currently playing. */
    int pose();

    /** Ticks since the current pose began, plus {@code partialTick}. */
    float poseAge(float partialTick);
}
