package com.qualador.eminence.progression;

/**
 * The XP ladder for shadow characters and the skill tree.
 * <p>
 * Levels run from 1 to 50. Each step costs 60 + 40 * level^1.45 XP, so the
 * early game is brisk and maxing a character is a commitment.
 */
public final class Leveling {

    /* ---------------------------------------------------------------------- */

    private Leveling() { }

    /**
     * Used as the cap: at this level xpToNext makes further XP unreachable.
     */
    public static final int MAX_LEVEL = 50;

    /**
     * XP needed to climb from {@code level} to {@code level + 1}.
     */
    public static int xpToNext(int level) {
        // Integer.MAX_VALUE acts as "never": no XP total reaches it.
        if (level >= MAX_LEVEL) return Integer.MAX_VALUE;
        // Level 1 costs 100 XP. Level 10 costs 60 + 40 × 28.18, which rounds to 1187.
        return (int) Math.round(60.0 + 40.0 * Math.pow(level, 1.45));
    }

    /**
     * Skill points a character at {@code level} has earned in total.
     */
    public static int skillPointsAt(int level) {
        // one per level past the first, plus an extra every 10 levels
        return (level - 1) + level / 10;
    }
}
