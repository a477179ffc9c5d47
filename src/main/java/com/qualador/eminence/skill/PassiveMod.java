package com.qualador.eminence.skill;

/** Additive / multiplicative bump on a {@link PassiveStat}. */
public record PassiveMod(PassiveStat stat, float add, float mult) {
    /**
     * Each factory sets the other component to 0; use the constructor to set both.
     */
    public static PassiveMod add(PassiveStat stat, float v) { return new PassiveMod(stat, v, 0f); }
    public static PassiveMod mult(PassiveStat stat, float v) { return new PassiveMod(stat, 0f, v); }
}
