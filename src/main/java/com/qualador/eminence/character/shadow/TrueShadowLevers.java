/*
 * Defines the True Shadow tuning sliders and how a stored value maps to and from a slider
 * position. Each Lever record carries bounds, a default, a log-or-linear flag and a unit, which
 * drives rounding. ALL is the registry, searched by get(), which falls back to the Truth forms'
 * levers. keyFor() names the lever for an ability stat as "<ability>.dmg" or "<ability>.size",
 * matching the keys in ALL.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Stat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The tunable levers for True Shadow: each slider is a typed {@link Lever}, looked up by key
 *  through {@link #get}. */
public final class TrueShadowLevers {
    private TrueShadowLevers() {}

    /**
     * Every lever in ALL with log set has a positive min, which toPos and fromPos need for their
     * logarithms and ratios.
     */
    public record Lever(String key, String section, String label, float min, float max, float def,
                        boolean log, String unit) {
        public float clamp(float v) { return Math.max(min, Math.min(max, v)); }
        /** Normalized slider position in [0,1]; log levers slide geometrically so low values keep resolution. */
        public float toPos(float v) {
            // Power (0.1 to 1000, log) at 1 maps to log(10)/log(10000) = 0.25; linear evasion at
            // 0.95 maps to 0.95. The input is not clamped, so out-of-range values give positions
            // outside [0,1].
            return log ? (float) (Math.log(v / min) / Math.log(max / min)) : (v - min) / (max - min);
        }
        public float fromPos(float t) {
            // Positions are clamped first, so any t returns a value within [min, max].
            t = Math.max(0f, Math.min(1f, t));
            // Power at t=0.5 gives 0.1 × 10000^0.5 = 10; linear atomic radius at t=0.5 gives 8 +
            // 0.5 × 120 = 68.
            float v = log ? (float) (min * Math.pow(max / min, t)) : min + t * (max - min);
            // Block-valued levers snap to whole blocks.
            if (unit.equals("blocks")) v = Math.round(v);
            // Percent levers keep two decimals, for example 0.953 becomes 0.95.
            if (unit.equals("percent")) v = Math.round(v * 100f) / 100f;
            return v;
        }
    }

    public static final String POWER = "power";
    public static final String EVASION = "evasion";
    /**
     * keyFor only yields ".dmg" or ".size" keys, so this ".radius" lever is reached by its key
     * directly, not through keyFor.
     */
    public static final String ATOMIC_RADIUS = "ts_atomic.radius"; // blocks

    /** The tunable registry. */
    public static final List<Lever> ALL = List.of(
            new Lever(POWER, "", "power", TrueShadowKit.POWER_MIN, TrueShadowKit.POWER_MAX, 1f, true, "x"),
            new Lever(EVASION, "", "evasion", 0f, TrueShadowKit.EVASION_MAX, 0.95f, false, "percent"),
            new Lever("ts_eclipse.dmg", "ts_eclipse", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_eclipse.size", "ts_eclipse", "range", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_omnipresence.dmg", "ts_omnipresence", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_omnipresence.size", "ts_omnipresence", "reach_count", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_seven.dmg", "ts_seven", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_seven.size", "ts_seven", "radius_time", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_eminence.size", "ts_eminence", "sphere", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_atomic.dmg", "ts_atomic", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever(ATOMIC_RADIUS, "ts_atomic", "radius", TrueShadowKit.RADIUS_MIN, TrueShadowKit.RADIUS_MAX, 32f, false, "blocks"),
            new Lever("ts_recursion.dmg", "ts_recursion", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_recursion.size", "ts_recursion", "reach_count", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_slime_wire.dmg", "ts_slime_wire", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_slime_wire.size", "ts_slime_wire", "range", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_healing.size", "ts_healing", "radius", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_doubles.dmg", "ts_doubles", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_doubles.size", "ts_doubles", "count_time", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_overflow.size", "ts_overflow", "duration", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_mach.dmg", "ts_mach", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_mach.size", "ts_mach", "range", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_long_blade.dmg", "ts_long_blade", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_long_blade.size", "ts_long_blade", "radius", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_blade_rain.dmg", "ts_blade_rain", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_blade_rain.size", "ts_blade_rain", "radius_time", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_lurk.size", "ts_lurk", "duration", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_atomic_ray.dmg", "ts_atomic_ray", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_atomic_ray.size", "ts_atomic_ray", "range", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_scythe.dmg", "ts_scythe", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_scythe.size", "ts_scythe", "radius", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_slime_armour.size", "ts_slime_armour", "duration", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_assemble.dmg", "ts_assemble", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_assemble.size", "ts_assemble", "duration", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_sense.size", "ts_sense", "radius_time", 0.25f, 4f, 1f, true, "x"),
            new Lever("ts_moon_cleaver.dmg", "ts_moon_cleaver", "dmg", 0.1f, 100f, 1f, true, "x"),
            new Lever("ts_moon_cleaver.size", "ts_moon_cleaver", "range", 0.25f, 4f, 1f, true, "x"));

    /**
     * Linear scan, and the first match wins. Other keys are looked up among the Truth forms'
     * levers, and an unknown key returns null.
     */
    @Nullable public static Lever get(String key) {
        for (Lever l : ALL) if (l.key.equals(key)) return l;
        return com.qualador.eminence.character.truth.TrueForms.lever(key);
    }

    /** The lever key tuning an ability's stat. Null = not tunable. */
    @Nullable public static String keyFor(String ability, Stat stat) { return switch (stat) {
        // For example, DAMAGE on "ts_seven" gives "ts_seven.dmg".
        case DAMAGE -> ability + ".dmg";
        // Several stats share one key: Seven's RADIUS and DURATION both map to "ts_seven.size",
        // the lever labelled radius_time.
        case RANGE, RADIUS, COUNT, DURATION -> ability + ".size"; // one lever per ability: its size
        // Stats such as MANA_COST and COOLDOWN have no lever.
        default -> null;
    }; }
}
