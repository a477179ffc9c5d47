package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.ShadowCharacters;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the mod's advancements when a player reaches their milestones.
 */
public final class Achievements {
    public static final String ROOT = "root";
    public static final String TRAINED_BODY = "trained_body";
    public static final String ATOMIC = "i_am_atomic";
    public static final String SEVEN = "seven_shadows";
    public static final String EMINENCE = "eminence";
    public static final String TRUCK = "truck_kun";
    public static final String DUELIST = "duelist";
    public static final String SEALED_SID = "sealed_sid";
    public static final String SEALED_DIABLOS = "sealed_diablos";

    private Achievements() {
    }

    /**
     * Grants a built-in advancement if not already held.
     */
    public static void grant(ServerPlayer sp, String id) {
        // Looks the id up under the mod's namespace. If no advancement with that id is loaded,
        // this silently does nothing.
        AdvancementHolder adv = sp.server.getAdvancements().get(EminenceMod.id(id));
        if (adv == null) return;
        var progress = sp.getAdvancements().getOrStartProgress(adv);
        // Each advancement is expected to have a criterion named "done". Awarding it is skipped
        // once the advancement is complete.
        if (!progress.isDone()) sp.getAdvancements().award(adv, "done");
    }

    /**
     * Scans a player's state and grants whatever milestones they have earned.
     */
    public static void check(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        if (!d.hasCharacter()) return;
        grant(sp, ROOT);
        // Takes the highest level across every owned shadow, not only the active one. With no
        // progress entries it stays 0 and neither level milestone is granted.
        int best = 0;
        for (var p : d.allProgress().values()) best = Math.max(best, p.level());
        if (best >= 20) grant(sp, TRAINED_BODY);
        // 50 is the level cap in CharacterProgress, so this means maxing out any one shadow.
        if (best >= Leveling.MAX_LEVEL) grant(sp, EMINENCE);
        // own every non-secret shadow
        if (d.allProgress().keySet().stream().filter(k -> !ShadowCharacters.isSecret(k)).count()
                >= ShadowCharacters.all().stream().filter(c -> !ShadowCharacters.isSecret(c.id)).count())
            grant(sp, SEVEN);
        // reborn at least once with any shadow
        if (d.allProgress().values().stream().anyMatch(CharacterProgress::reborn))
            grant(sp, TRUCK);
    }
}
