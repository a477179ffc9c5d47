/*
 * Runs the tower of trials through the /tower commands and through the raid screen's RaidStart
 * payload. Each test checks the titles and chat lines that Game.run returns, along with the
 * tower-best record in ShadowService. It also checks where arenas are placed, and that a climber
 * who leaves or falls goes back to the overworld at the home position.
 */
package com.qualador.eminence.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The tower of trials, its floors, the leave and the board. */
class TowerTest {
    @Test
    void aClimberClearsTheFirstFloorMakesTheBoardReachesTheNextAndLeaves() {
        ServerPlayer p = Game.join("T4Tom");
        Vec3 home = p.position();
        // The sword makes the attack loop below kill the floor's foes in a limited number of
        // swings.
        Game.run("as T4Tom give netherite_sword");
        assertTrue(Game.run("as T4Tom /tower start").contains("[T4Tom title] tower.eminence.floor(1)"));
        assertEquals(Raids.DIMENSION, p.level().dimension());
        Game.run("tick 41");
        // A floor's foes are the mobs carrying the Tower.TAG flag in their persistent data.
        List<Mob> foes = p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(40), m -> m.getPersistentData().getBoolean(Tower.TAG));
        assertFalse(foes.isEmpty());
        String fight = "";
        // Each foe is hit every 10 ticks until it dies, and the output is collected to search for
        // the clear message.
        for (Mob m : foes) while (m.isAlive()) fight += Game.run("as T4Tom attack " + m.getId(), "tick 10");
        fight += Game.run("tick 20");
        assertTrue(fight.contains("[T4Tom chat] tower.eminence.cleared_record(1)"), fight);
        assertEquals(1, ShadowService.data(p).towerBest());
        assertTrue(Game.run("as T4Tom /tower top").contains(". T4Tom — 1"));
        assertTrue(Game.run("tick 121").contains("[T4Tom title] tower.eminence.floor(2)"));
        // The summary takes floors cleared and best floor. Here that is 1 and 1; below it is 20
        // and 27 after a fall on floor 21.
        assertTrue(Game.run("as T4Tom /tower leave").contains("[T4Tom chat] tower.eminence.summary(1, 1)"));
        assertEquals(List.of(Level.OVERWORLD, home), List.of(p.level().dimension(), p.position()));
        assertFalse(Tower.inTower(p));
    }

    @Test
    void aNewClimbNeverTakesTheArenaOfOneStillRunning() {
        ServerPlayer a = Game.join("T4Ada"), b = Game.join("T4Ben");
        Game.run("as T4Ada /tower start");
        // Ben starts 64 climbs in all while Ada's climb is still running. His arena must still be
        // more than 100 blocks from hers along x.
        for (int i = 0; i < 63; i++) Game.run("as T4Ben /tower start", "as T4Ben /tower leave");
        Game.run("as T4Ben /tower start"); // the 64th start after Ada's
        assertTrue(Math.abs(a.getX() - b.getX()) > 100, a.getX() + " and " + b.getX());
        Game.run("as T4Ada /tower leave", "as T4Ben /tower leave");
    }

    @Test
    void aPartyStartsAtTheBestTenPlusOneAndAFallenClimberGoesHomeWhileTheOthersClimbOn() {
        ServerPlayer p = Game.join("T4Ula"), q = Game.join("T4Vic");
        Vec3 home = p.position();
        // A best of 27 rounds down to 20, and 20 + 1 gives the starting floor 21. The 40 requested
        // below does not change that.
        ShadowService.data(p).setTowerBest(27);
        assertTrue(Game.run("as T4Vic /tower start 40").contains("Incorrect argument")); // choosing the floor is for operators
        assertFalse(Tower.inTower(q));
        Game.sendAs("T4Ula", new Payloads.RaidStart("tower:40", List.of(q.getUUID()))); // the raid screen's tower button
        String up = Game.run("tick");
        assertTrue(up.contains("[T4Ula title] tower.eminence.floor(21)") && up.contains("[T4Vic chat] tower.eminence.brought(T4Ula)"), up);
        assertTrue(Tower.inTower(q));
        // A player already in a climb is refused a new one with busy.
        assertTrue(Game.run("as T4Ula /tower start").contains("raid.eminence.err.busy"));

        p.setHealth(1);
        // Ula has 1 health, so Vic's single hit is lethal and ends her climb on floor 21.
        String out = Game.run("as T4Vic attack " + p.getId()); // a lethal blow
        assertTrue(out.contains("[T4Ula chat] tower.eminence.fallen(21)") && out.contains("tower.eminence.summary(20, 27)"), out);
        assertEquals(List.of(Level.OVERWORLD, home, 10F), List.of(p.level().dimension(), p.position(), p.getHealth()));
        assertTrue(Tower.inTower(q) && q.level().dimension() == Raids.DIMENSION);
        // /raid leave also takes a climber out of the tower.
        Game.run("as T4Vic /raid leave");
        assertFalse(Tower.inTower(q));
    }
}
