package com.qualador.eminence.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.entity.mob.PosedMonster;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import org.junit.jupiter.api.Test;

/** /eminence (EminenceCommand, and V1Events' /eminence machine): operator tools acting on the player who runs them. */
class EminenceCommandTest {
    @Test
    void theOperatorsSubcommandsSetLevelAndMasteryJuggleAndPoseAndGiveACore() {
        ServerPlayer dev = atWork();
        assertTrue(Game.run("/eminence level 5").contains("No active character"));
        choose();
        // The level is clamped to 50; levelling up raises max health and heals to it.
        assertTrue(Game.run("/eminence level 99").contains("[Dev chat] Level set to 50"));
        CharacterProgress p = ShadowService.data(dev).current();
        assertEquals(50, p.level());
        assertTrue(dev.getMaxHealth() > 20);
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        assertTrue(Game.run("/eminence mastery shadow_slash 3").contains("Mastery of shadow_slash set to 3"));
        assertEquals(3, p.masteryLevel("shadow_slash"));
        // (ClientPayloadsTest plays a trailer shot; a short one is refused.)
        assertTrue(Game.run("/eminence trailer 1 2").contains("Expected: yaw0 yaw1 pitch0 pitch1 dist0 dist1 ticks flags"));

        assertTrue(Game.run("/eminence juggle").contains("Nothing to juggle nearby"));
        assertTrue(Game.run("/eminence pose 3").contains("No posed monster nearby"));
        Game.run("summon eminence:corrupted_wolf", "summon eminence:child_of_the_first ~3 ~ ~");
        CorruptedWolf wolf = near(dev, CorruptedWolf.class);
        PosedMonster posed = near(dev, PosedMonster.class);
        try {
            assertTrue(Game.run("/eminence juggle").contains("Juggling Corrupted Wolf"));
            assertTrue(AirCombo.juggled(wolf));
            assertTrue(Game.run("/eminence pose 3").contains("Child of the First holds pose 3"));
            assertEquals(3, posed.pose());
        } finally {
            wolf.discard();
            posed.discard();
        }

        Game.run("/eminence machine");
        assertTrue(dev.getInventory().hasAnyMatching(s -> s.is(ModItems.MACHINE_CORE.get())));
        // /eminence machine has its own permission check (level 2) on the shared root.
        ServerPlayer guest = Game.join("T1Guest");
        Game.run("as T1Guest /eminence machine");
        assertFalse(guest.getInventory().hasAnyMatching(s -> s.is(ModItems.MACHINE_CORE.get())));
    }

    @Test
    void theRebirthShowcaseResetsNothingAndTheDpsMeterWaitsForDebugMode() {
        ServerPlayer dev = atWork();
        choose();
        Game.run("/eminence level 30");
        assertTrue(Game.run("/eminence rebirth").contains("Rebirth showcase started"));
        assertTrue(Rebirth.inCutscene(dev));
        Game.run("tick " + (Rebirth.CUTSCENE + 1));
        assertFalse(Rebirth.inCutscene(dev));
        assertEquals(30, ShadowService.data(dev).current().level());
        assertFalse(ShadowService.data(dev).current().reborn());
        // The meter counts hits only in debug mode (DebugCommandsTest), so it is not offered here.
        assertTrue(Game.run("/eminence dps 1").contains("Incorrect argument"));
        assertEquals(null, near(dev, Husk.class));
    }

    /** Dev, reset, away from the spawn so that nothing the other tests left there is near. */
    private static ServerPlayer atWork() {
        ServerPlayer dev = Game.resetDev();
        dev.teleportTo(Game.server().overworld(), -4200.5, 64, 0.5, 0, 0);
        return dev;
    }

    /** Dev takes the Garden's side (as the faction screen sends it) and plays Shadow. */
    private static void choose() {
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
    }

    private static <T extends LivingEntity> T near(ServerPlayer p, Class<T> type) {
        return p.serverLevel().getEntitiesOfClass(type, p.getBoundingBox().inflate(16), Entity::isAlive).stream().findFirst().orElse(null);
    }
}
