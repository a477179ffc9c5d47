package com.qualador.eminence.ability;

import net.minecraft.util.Mth;

/**
 * How a tunable number (damage, radius, count, duration) grows over levels.
 * Linear interpolation between two ends, with an exponent shaping the curve.
 */
public record Scaling(float atMin, float atMax, float curve) {
    public static Scaling of(float atMin, float atMax) {
        return new Scaling(atMin, atMax, 1f);
    }

    public static Scaling of(float atMin, float atMax, float curve) {
        return new Scaling(atMin, atMax, curve);
    }

    public static Scaling flat(float v) {
        return new Scaling(v, v, 1f);
    }

    /**
     * Levels outside the range clamp to atMin or atMax, and an empty range gives atMax. With curve
     * 2, halfway gives t = 0.25, so 10 to 30 yields 15.
     */
    public float at(int level, int fromLevel, int maxLevel) {
        if (maxLevel <= fromLevel) return this.atMax;
        float t = Mth.clamp((float) (level - fromLevel) / (float) (maxLevel - fromLevel), 0f, 1f);
        t = (float) Math.pow(t, this.curve);
        return Mth.lerp(t, this.atMin, this.atMax);
    }
}
