/*
 * Plays the rebirth flow on the Dev player. readyAtFifty swears Dev to a side, raises the first
 * character to level 50 and buys its tree, so that Rebirth.missing reports only GRIMOIRE. The
 * tests then read the grimoire or the bead, press the rebirth button, tick through the cutscene
 * and check the reset progress; a separate test checks that restoring a lost ability costs two
 * rebirths. near lists the live entities within 40 blocks, which is how the truck and effect
 * entities spawned by the cutscene are found.
 */
package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.entity.RebirthTruck;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.skill.SkillNode;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The rebirth request, its cutscene and reset; the grimoire and the bead; restoring a lost ability. */
class RebirthTest {
    @Test
    void aMaxedShadowReadsTheGrimoireAsksForRebirthAndIsResetAfterTheTruck() {
        ServerPlayer dev = readyAtFifty("garden");
        Game.sendAs("Dev", new Payloads.RebirthRequest(true));
        // Before any book has been read, the request is refused with not_ready and no cutscene
        // starts.
        assertTrue(Game.run("tick").contains("[Dev action bar] rebirth.eminence.not_ready"));
        assertFalse(Rebirth.inCutscene(dev));

        // The grimoire is read once and reports that Dev is ready, a second use reports already,
        // and the bead is refused for a Garden character.
        String read = Game.run("give eminence:forbidden_grimoire 2", "use", "slot 2", "use", "give eminence:diablos_bead", "slot 1", "use");
        assertTrue(read.contains("[Dev chat] item.eminence.forbidden_grimoire.read")
                && read.contains("[Dev chat] item.eminence.forbidden_grimoire.ready"), read);
        assertTrue(read.contains("[Dev action bar] item.eminence.forbidden_grimoire.already"), read);
        assertTrue(read.contains("[Dev action bar] item.eminence.diablos_bead.not_cult"), read);
        assertEquals(List.of(ModItems.DIABLOS_BEAD.get(), ModItems.FORBIDDEN_GRIMOIRE.get()), // the refused ones are kept
                List.of(dev.getInventory().getItem(0).getItem(), dev.getInventory().getItem(1).getItem()));

        // The menu's button, pressed twice: the second press while the scene plays starts nothing.
        Game.sendAs("Dev", new Payloads.RebirthRequest(true));
        Game.sendAs("Dev", new Payloads.RebirthRequest(true));
        Game.run("tick");
        assertTrue(Rebirth.inCutscene(dev));
        // Two requests still spawn exactly one truck.
        assertEquals(1, near(dev, RebirthTruck.class).size());
        String done = Game.run("tick 190");
        // A split with limit -1 gives n + 1 pieces for n matches, so this counts the done(1)
        // message as appearing exactly once in the 190 ticks.
        assertEquals(1, done.split("rebirth.eminence.done\\(1\\)", -1).length - 1, done);
        CharacterProgress p = ShadowService.data(dev).progress("shadow");
        // After the reset the character has level 1, one rebirth and no skills, and the
        // grimoire-read flag is cleared.
        assertEquals(List.of(1, 1, 0, false), List.of(p.level(), p.rebirths(), p.skills().size(), ShadowService.data(dev).grimoireRead()));
        assertTrue(p.lost().isEmpty()); // no madness inside the safe window
        // Ticking a full Rebirth.CUTSCENE more is enough to end the scene, however much of it
        // remains.
        Game.run("tick " + Rebirth.CUTSCENE);
        assertFalse(Rebirth.inCutscene(dev));
    }

    @Test
    void theCultReadsTheBeadNotTheGrimoireAndRebirthPlaysItsOwnClip() {
        ServerPlayer dev = readyAtFifty("cult");
        String read = Game.run("give eminence:forbidden_grimoire", "use", "give eminence:diablos_bead 2", "slot 2", "use", "slot 3", "use");
        assertTrue(read.contains("[Dev action bar] item.eminence.forbidden_grimoire.not_cult"), read);
        assertTrue(read.contains("[Dev chat] item.eminence.diablos_bead.read")
                && read.contains("[Dev chat] item.eminence.diablos_bead.ready")
                && read.contains("[Dev action bar] item.eminence.diablos_bead.already"), read);
        // The slot after the first still holds the grimoire the Cult refuses, the second slot is
        // emptied by the bead that was read, and the third keeps a bead refused as already read.
        assertEquals(List.of(ModItems.FORBIDDEN_GRIMOIRE.get(), Items.AIR, ModItems.DIABLOS_BEAD.get()),
                List.of(dev.getInventory().getItem(0).getItem(), dev.getInventory().getItem(1).getItem(), dev.getInventory().getItem(2).getItem()));

        Game.sendAs("Dev", new Payloads.RebirthRequest(true));
        // After 77 ticks the Cult clip shows no truck but does show a pillar in Zenon's colour.
        Game.run("tick 77");
        assertTrue(near(dev, RebirthTruck.class).isEmpty());
        int zenon = ShadowCharacters.get("zenon").color;
        assertTrue(near(dev, ShadowFxEntity.class).stream()
                .anyMatch(f -> f.kind() == ShadowFxEntity.Kind.PILLAR && f.color() == zenon)); // the clip's closing burst
        // 77 + 114 = 191 ticks in all, the same as the 1 + 190 ticks in the Garden test.
        assertTrue(Game.run("tick 114").contains("rebirth.eminence.done(1)"));
        // The rebirth is recorded on zenon, the character a Cult oath starts on.
        assertEquals(1, ShadowService.data(dev).progress("zenon").rebirths());
        Game.run("tick " + Rebirth.CUTSCENE);
    }

    @Test
    void aLostAbilityIsBoughtBackWithTwoRebirthsOnlyWhenTheyAreThere() {
        ServerPlayer p = Game.join("T4Mad");
        Game.sendAs("T4Mad", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        CharacterProgress prog = ShadowService.data(p).current();
        // Three rebirths and two lost abilities are set directly on the progress record.
        for (int i = 0; i < 3; i++) prog.rebirth();
        prog.lost().addAll(List.of("shadow_slash", "shadow_step"));

        Game.sendAs("T4Mad", new Payloads.RestoreAbility("shadow_slash"));
        // Restoring shadow_slash spends 2 of the 3 rebirths and leaves 1, so the next restore is
        // refused because 1 < 2 and changes nothing.
        assertTrue(Game.run("tick").contains("madness.eminence.restored(Shadow Slash, 2)"));
        assertEquals(List.of("shadow_step"), List.copyOf(prog.lost()));
        assertEquals(1, prog.rebirths());
        Game.sendAs("T4Mad", new Payloads.RestoreAbility("shadow_step"));
        assertTrue(Game.run("tick").contains("madness.eminence.not_enough(2)"));
        assertEquals(List.of(1, 1), List.of(prog.lost().size(), prog.rebirths()));
    }

    /** Dev on the given side's first character at level 50 with every node it can buy bought, as the tree screen does. */
    private static ServerPlayer readyAtFifty(String faction) {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction(faction));
        Game.run("tick", "/eminence level 50");
        ShadowData d = ShadowService.data(dev);
        // A node refused because an earlier node was missing is tried again on the next pass; the
        // loop stops once Rebirth.treeMaxed holds or after 20 passes.
        for (int pass = 0; pass < 20 && !Rebirth.treeMaxed(ShadowService.character(dev), d.current()); pass++) {
            for (SkillNode n : ShadowService.character(dev).tree.all()) Game.sendAs("Dev", new Payloads.UnlockSkill(n.id));
            Game.run("tick");
        }
        // Anything still missing apart from the book fails the test here.
        assertEquals(Rebirth.Missing.GRIMOIRE, Rebirth.missing(d));
        return dev;
    }

    private static <T extends Entity> List<T> near(ServerPlayer p, Class<T> type) {
        // The search covers the player's bounding box grown by 40 blocks on every side.
        return p.serverLevel().getEntitiesOfClass(type, p.getBoundingBox().inflate(40), Entity::isAlive);
    }
}
