/*
 * Builds one server config spec holding an XP multiplier and a block-breaking switch. Both getters
 * fall back to the built-in defaults (multiplier 1, breaking on) until the spec has been loaded.
 */
package com.qualador.eminence.progression;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side knobs for XP pace and block breaking.
 */
public final class EminenceConfig {

    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.DoubleValue XP_MULTIPLIER;
    private static final ModConfigSpec.BooleanValue ABILITY_GRIEFING;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The spec keeps this value between 0 and 100, with 1.0 as the default.
        XP_MULTIPLIER = b.comment("Multiplier for all character XP gains.")
                .defineInRange("xpMultiplier", 1.0, 0.0, 100.0);
        ABILITY_GRIEFING = b.comment("Whether abilities break blocks (power grows with character level).")
                .define("abilityBlockBreaking", true);

        SPEC = b.build();
    }

    private EminenceConfig() { }

    /**
     * The isLoaded check comes before get, so callers never read an unloaded value.
     */
    public static float xpMultiplier() { return SPEC.isLoaded() ? XP_MULTIPLIER.get().floatValue() : 1; }

    public static boolean griefing() { return !SPEC.isLoaded() || ABILITY_GRIEFING.get(); }
}
