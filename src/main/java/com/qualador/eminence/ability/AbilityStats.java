package com.qualador.eminence.ability;

import java.util.EnumMap;
import java.util.Map;

/**
 * Valeurs resolues d'une competence pour un lancer precis. Une stat absente vaut 0.
 */
public final class AbilityStats {

    private final EnumMap<Stat, Float> values = new EnumMap<>(Stat.class);

    public AbilityStats(Map<Stat, Float> values) {
        // Copies the entries, so later changes to the source map do not reach this instance.
        this.values.putAll(values);
    }

    public float get(Stat stat) {
        return values.getOrDefault(stat, 0f);
    }

    /** Stat entiere arrondie. */
    public int getInt(Stat stat) {
        return Math.round(get(stat));
    }

    /** Stat entiere tronquee (petite marge contre les erreurs d'arrondi). */
    public int floor(Stat stat) {
        // The small margin keeps a value like 2.99995 at 3 instead of dropping it to 2.
        return (int) Math.floor(get(stat) + 1.0E-4f);
    }

    /** Acces direct aux valeurs. */
    public Map<Stat, Float> asMap() {
        // Returns the internal map itself, so writing to it changes this instance.
        return values;
    }
}
