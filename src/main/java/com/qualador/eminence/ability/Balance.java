package com.qualador.eminence.ability;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.progression.ShadowService;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Tables d'equilibrage : multiplicateurs de degats par competence et par
 * personnage du lanceur, lus au point d'infliction ({@code CastContext}).
 * Valeur = multiplicateur (1.0 = neutre).
 */
public final class Balance {

    /** Multiplicateur de degats selon le personnage du lanceur. Absent = neutre. */
    private static final Map<String, Float> CHARACTER = Map.of(
            "beta", 2.6F,
            "zenon", 2.0F,
            "nelson", 2.0F,
            "lutheran", 1.5F,
            "epsilon", 1.2F,
            "gamma", 1.2F,
            "eta", 1.2F,
            "alpha", 0.85F);

    /** Multiplicateur de degats par competence. Absent = neutre. */
    private static final Map<String, Float> ABILITY = Map.of(
            "colossal_slab", 0.25F,
            "meteor_pounce", 0.25F,
            "thousand_fangs", 0.25F,
            "beast_roar", 0.30F);

    private Balance() {}

    /** Multiplicateur cumule pour une competence de {@code owner}. Null ou coup de combat = neutre. */
    public static float factor(ServerPlayer owner, @Nullable String abilityId) {
        // Combat moves and null ids skip both tables entirely.
        if (abilityId == null || CombatMoves.isMove(abilityId)) return 1F;
        float f = ABILITY.getOrDefault(abilityId, 1F);
        ShadowCharacter ch = ShadowService.character(owner);
        // The factors multiply, for example colossal_slab cast as beta gives 0.25 × 2.6 = 0.65.
        // With no character, only the ability factor applies.
        if (ch != null) f *= CHARACTER.getOrDefault(ch.id, 1F);
        return f;
    }
}
