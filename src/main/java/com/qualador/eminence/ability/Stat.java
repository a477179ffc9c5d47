package com.qualador.eminence.ability;

/**
 * Everything casting can be tuned by, as a closed set.
 */
public enum Stat {
    DAMAGE,
    RADIUS,
    RANGE,
    DURATION,
    COUNT,
    SPEED,
    SPREAD,
    /** Lower is better. */
    CHANNEL,
    HEALTH,
    MANA_COST,
    COOLDOWN;

    /**
     * True for exactly the three cost-like stats.
     */
    public boolean lowerIsBetter() {
        return this == MANA_COST || this == COOLDOWN || this == CHANNEL;
    }
}
