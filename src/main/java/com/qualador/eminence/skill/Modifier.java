package com.qualador.eminence.skill;

import com.qualador.eminence.ability.Stat;

import org.jetbrains.annotations.Nullable;

/**
 * Additive / multiplicative nudge on one {@link Stat}. Scoped by abilityId: {@code null} applies to
 * every ability, otherwise only to that ability.
 */
public record Modifier(@Nullable String abilityId, Stat stat, float add, float mult) {
    /**
     * Each factory sets the other component to 0; use the constructor to set both.
     */
    public static Modifier add(String ability, Stat stat, float v) { return new Modifier(ability, stat, v, 0f); }
    public static Modifier mult(String ability, Stat stat, float v) { return new Modifier(ability, stat, 0f, v); }
    /**
     * A null scope matches any ability; a scoped modifier never matches a null ability.
     */
    public boolean appliesTo(String ability) { return abilityId == null || abilityId.equals(ability); }
}
