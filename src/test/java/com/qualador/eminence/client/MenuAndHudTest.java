package com.qualador.eminence.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * The menu screen's tabs and buttons, the HUD layers, the boss bar and its music.
 * The character grid scrolls when it doesn't fit.
 */
class MenuAndHudTest {
    /** Dev with a fresh client view (no cinematic left by another test), in the Garden as Shadow. */
    static ServerPlayer gardenDev() {
        ServerPlayer dev = freshDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        return dev;
    }

    static ServerPlayer freshDev() {
        ClientCamera.stop();
        TrailerCamera.stop();
        return Game.resetDev();
    }

    @Test
    void menuKeyTabsCardAndPlayButtonSwitchTheCharacter() {
        freshDev();
        // Without a character only the characters tab answers.
        assertTrue(Game.run("key menu").contains("screen ShadowMenuScreen is open"));
        Game.click("Abilities");
        assertTrue(Game.run("screen").contains("No Side Yet"));
        Game.run("close");

        ServerPlayer dev = gardenDev();
        Game.run("/eminence unlock alpha", "key menu");
        Game.click("Abilities");
        String abilities = Game.run("screen");
        assertTrue(abilities.contains("Shadow Slash") && abilities.contains("[Z]"), abilities);
        Game.click("Characters");
        Game.click("Alpha");
        // The new character's switch lock: the button waits, and a click on it does nothing.
        assertTrue(Game.run("screen").contains("character.eminence.alpha.title"));
        Game.clickMiddle("Switch in");
        Game.run("tick");
        assertEquals("shadow", ShadowService.data(dev).active());

        Game.run("tick 600");
        Game.clickMiddle("Play as");
        Game.run("tick");
        assertEquals("alpha", ShadowService.data(dev).active());
        // The menu key closes the menu; the HUD names the new character.
        Game.run("key menu");
        assertNull(Minecraft.getInstance().screen);
        assertTrue(Game.run("screen hud").contains("Alpha Lv. 1"));
    }

    @Test
    void theCharacterGridScrollsToItsFourthRow() {
        ServerPlayer dev = gardenDev();
        Game.run("/eminence unlock true_epsilon", "tick 600", "key menu");
        Game.click("Characters");
        // At 427x240 the Garden's 15 cards run 4 to a row, 74 px apart, from y 48; the area ends at
        // y 202. Scrolled to the end, the 4th row (true_epsilon first) spans y 128 to 196.
        Game.run("scroll 60 100 -10", "tick", "click 44 160");
        Game.clickMiddle("Play as");
        Game.run("tick");
        assertEquals("true_epsilon", ShadowService.data(dev).active());
    }

    @Test
    void buttonRowTogglesBreakingRegenAndBust() {
        ServerPlayer dev = gardenDev();
        boolean bust = ClientConfig.bust();
        Game.run("key menu");
        String out = Game.click("Breaking On") + Game.run("tick");
        assertTrue(out.contains("[Dev action bar] screen.eminence.breaking.off"), out);
        assertFalse(ShadowService.data(dev).breaking());
        out = Game.click("Health Regen") + Game.run("tick");
        assertTrue(out.contains("[Dev action bar] screen.eminence.regen.food_msg"), out);
        assertTrue(ShadowService.data(dev).regenFood());
        Game.click(bust ? "Bust On" : "Bust Off");
        assertEquals(!bust, ClientConfig.bust());
        String screen = Game.run("screen");
        assertTrue(screen.contains("Breaking Off") && screen.contains("Food Regen"), screen);
        ClientConfig.toggleBust();
    }

    /** With English labels the bottom row's buttons no longer overlap. */
    @Test
    void menuRaidButtonOpensTheRaidScreenAndBreakingStillToggles() {
        ServerPlayer dev = gardenDev();
        Game.run("key menu");
        assertTrue(Game.clickMiddle("Raid").contains("now RaidScreen"));
        assertTrue(ShadowService.data(dev).breaking());
        Game.run("close", "key menu");
        Game.clickMiddle("Breaking On");
        Game.run("tick");
        assertFalse(ShadowService.data(dev).breaking());
    }

    @Test
    void hudDrawsTheDuelRibbonWhileADuelRuns() {
        ServerPlayer dev = gardenDev();
        ServerPlayer foe = Game.join("T6Rival");
        PacketDistributor.sendToPlayer(dev, new Payloads.DuelHud(2, foe.getId(), 1, 3, 1, 0, 1200, 0, 0, 0));
        Game.run("tick");
        String hud = Game.run("screen hud");
        assertTrue(hud.contains("Round 1/3") && hud.contains("1 : 0") && hud.contains("T6Rival")
                && hud.contains("Shadow Lv. 1"), hud);
        PacketDistributor.sendToPlayer(dev, Payloads.DuelHud.NONE);
        Game.run("tick");
        assertFalse(Game.run("screen hud").contains("Round 1/3"));
    }

    @Test
    void aBossNearDevGetsTheModsBarAndItsThemeThenTheLairLoop() {
        freshDev();
        Minecraft mc = Minecraft.getInstance();
        Game.run("summon eminence:juggernaut 0.5 64 9");
        var boss = Game.player("Dev").level().getEntitiesOfClass(com.qualador.eminence.entity.mob.Juggernaut.class,
                Game.player("Dev").getBoundingBox().inflate(16)).get(0);
        boss.setNoAi(true); // a boss that never targets Dev, so no intro cinematic hides the HUD
        Game.run("tick 3");
        try {
            // The mod's bar puts the name 13 px above a bar 12 px lower than the host's (which would draw it at y 3).
            assertTrue(Game.run("screen hud").matches("(?s).*\\d+,11\\s+Juggernaut.*"));
            assertEquals("eminence:music.juggernaut", mc.getMusicManager().current().getLocation().toString());
            // With the HUD hidden no bar is drawn: 40 ticks later the lair's loop takes over.
            mc.options.hideGui = true;
            Game.run("tick 42");
            assertEquals("eminence:ambient.cult_lab", mc.getMusicManager().current().getLocation().toString());
        } finally {
            mc.options.hideGui = false;
            boss.discard();
        }
        Game.run("tick 42");
        assertNull(mc.getMusicManager().current());
    }
}
