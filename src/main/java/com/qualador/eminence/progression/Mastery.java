package com.qualador.eminence.progression;

import com.qualador.eminence.ability.Stat;

/**
 * Per-ability mastery levels and the stat bonuses they give.
 */
public final class Mastery {

    /* ---------------------------------------------------------------------- */

    private Mastery() { }

    /**
     * Highest mastery level; damage caps at +30%.
     */
    public static final int MAX = 10;
    /**
     * Character XP granted per mastery gained.
     */
    public static final int CHARACTER_XP_PER_MASTERY = 2;

    /**
     * XP to climb from {@code mastery} to {@code mastery + 1}.
     */
    public static int xpToNext(int mastery) {
        if (mastery >= MAX) return Integer.MAX_VALUE;
        // Mastery 0 costs 25 XP, 1 costs 81, and 9 costs 1253.
        return (int) Math.round(25.0 * Math.pow(mastery + 1, 1.7)); // cheap to reach, not free to max
    }

    /**
     * Multiplier on an ability stat at the given mastery.
     */
    public static float factor(Stat stat, int mastery) {
        return switch (stat) {
            case DAMAGE -> 1f + 0.03f * mastery;
            case RADIUS, RANGE -> 1f + 0.015f * mastery;
            // At MAX, mana cost and cooldown drop to 0.75, damage rises to 1.3, and radius and
            // range reach 1.15.
            case MANA_COST, COOLDOWN -> 1f - 0.025f * mastery;
            case CHANNEL -> 1f - 0.02f * mastery;
            // Stats not listed are left unscaled.
            default -> 1f;
        };
    }
}
