package com.qualador.eminence.ability;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Compresses ability damage against players: it is scaled down and capped at a
 * fraction of the target's maximum health. Non-player targets pass through
 * untouched.
 */
public final class Pvp {
    private Pvp() {}

    /** Scale on player damage. */
    public static final float FACTOR = 0.35f;
    /** A single cast may remove at most this fraction of one player's health. */
    public static final float CAP = 0.25f;
    /** Higher ceiling for signature casts. */
    public static final float CAP_SIGNATURE = 0.5f;

    /**
     * Built on first use and never rebuilt. On duplicate ids, the entry put last wins.
     */
    private static Map<String, Ability> byId;

    public static float scale(LivingEntity target, float damage, @Nullable String ability) {
        if (!(target instanceof Player p)) return damage;
        float scaled = damage * FACTOR;
        // With 20 max health and 40 damage, the scaled value is 14 and is capped at 5, or at 10
        // for a signature cast.
        float cap = p.getMaxHealth() * (signature(ability) ? CAP_SIGNATURE : CAP);
        return Math.min(scaled, cap);
    }

    public static boolean signature(@Nullable String ability) {
        // A missing ability id is treated as non-signature.
        if (ability == null) return false;
        if (byId == null) {
            Map<String, Ability> map = new HashMap<>();
            for (ShadowCharacter c : ShadowCharacters.all()) {
                for (Ability a : c.abilities()) map.put(a.id, a);
                for (Ability a : c.formAbilities()) map.put(a.id, a);
            }
            byId = map;
        }
        Ability a = byId.get(ability);
        return a != null && a.signature;
    }
}
