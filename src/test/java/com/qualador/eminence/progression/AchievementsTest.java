/*
 * Checks that the mod's advancements are granted as a player swears to a side and is then raised
 * to levels 20 and 50, reading completion from the server's advancement tracker. The done helper
 * filters a fixed list of six ids, so each assertion compares an ordered prefix of that list.
 */
package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Achievements grants the mod's advancements (data/eminence/advancement) through the server's advancement data. */
class AchievementsTest {
    @Test
    void milestonesGrantTheirAdvancements() {
        ServerPlayer p = Game.join("T1Achiever");
        // Permission level 2 lets the player run the /eminence level commands that are issued as
        // them below.
        p.setPermissionLevel(2);
        assertEquals(List.of(), done(p));
        Game.sendAs("T1Achiever", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        assertEquals(List.of("root", "choose_side"), done(p));
        Game.run("as T1Achiever /eminence level 20");
        assertEquals(List.of("root", "choose_side", "trained_body"), done(p));
        Game.run("as T1Achiever /eminence level 50");
        assertEquals(List.of("root", "choose_side", "trained_body", "eminence"), done(p));
    }

    /**
     * The filter keeps the list's order, so the result is always a sub-list of root, choose_side,
     * trained_body, eminence, seven_shadows, truck_kun in that order.
     */
    private static List<String> done(ServerPlayer p) {
        return List.of("root", "choose_side", "trained_body", "eminence", "seven_shadows", "truck_kun").stream()
                .filter(id -> p.getAdvancements().getOrStartProgress(p.server.getAdvancements().get(EminenceMod.id(id))).isDone())
                .toList();
    }
}
