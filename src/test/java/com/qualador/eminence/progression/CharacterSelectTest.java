package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The dagger opens the faction screen and a click takes the oath; the menu's play
 * button (its SelectCharacter payload) switches characters, unless locked.
 */
class CharacterSelectTest {
    @Test
    void daggerOpensTheFactionScreenWhereAClickTakesTheOath() {
        ServerPlayer dev = Game.resetDev();
        Game.run("give eminence:spatial_dagger", "use", "tick 32");
        // The rift opens 32 ticks after the tick the use is handled in.
        assertTrue(Game.run("screen").contains("no screen open"));
        assertTrue(Game.run("tick", "screen").contains("screen FactionScreen"));
        Game.click("Choose"); // the Garden card: the first click arms it
        String out = Game.click("Confirm") + Game.run("tick");
        assertTrue(out.contains("now closed") && out.contains("[Dev chat] faction.eminence.garden.joined"), out);
        ShadowData d = ShadowService.data(dev);
        assertEquals("garden", d.faction());
        assertEquals("shadow", d.active());
        // Once sworn, the dagger only says so.
        assertTrue(Game.run("tick 40", "use").contains("[Dev action bar] item.eminence.spatial_dagger.used"));
    }

    @Test
    void selectionIsRefusedWhileLockedOrForASecretOrForeignCharacter() {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick", "/eminence unlock beta");
        ShadowData d = ShadowService.data(dev);
        assertEquals(Factions.GARDEN, d.faction());
        // The oath is taken once.
        Game.sendAs("Dev", new Payloads.ChooseFaction("cult"));
        Game.run("tick");
        assertEquals(Factions.GARDEN, d.faction());

        assertTrue(select("beta").contains("Switch in 30s"));
        assertTrue(select("true_shadow").contains("Character locked"));
        Game.run("tick 600");
        assertTrue(select("zenon").contains("Character locked"), "a Cult character");
        assertEquals("shadow", d.active());
        // Unlocked, a secret character is playable like any other.
        Game.run("/eminence unlock true_shadow");
        assertTrue(select("true_shadow").contains("[Dev action bar] message.eminence.selected(True Shadow)"));
        assertEquals("true_shadow", d.active());
    }

    /** Sends what the menu's play button sends, and returns the HUD the player then sees. */
    private static String select(String id) {
        Game.sendAs("Dev", new Payloads.SelectCharacter(id));
        return Game.run("tick", "screen hud");
    }
}
