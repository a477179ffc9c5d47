/*
 * Tests the health thresholds that change a boss's phase, and what follows each change. Each test
 * usually shields its player with MobTest.shield and gives a netherite sword. It then summons a
 * boss with Game.summon, drives it with attacks and ticks, and checks the returned output, the
 * boss's stage accessors and the entities found with MobTest.near. hitBelow is the shared way to
 * cross a threshold with a real player hit. assertHunting checks how many minions were called and
 * that each one targets the player. Each test's finally block calls discardNear, which removes
 * every non-player entity within 48 blocks of the player.
 */
package com.qualador.eminence.entity.mob;

import static com.qualador.eminence.entity.mob.MobTest.as;
import static com.qualador.eminence.entity.mob.MobTest.discardNear;
import static com.qualador.eminence.entity.mob.MobTest.near;
import static com.qualador.eminence.entity.mob.MobTest.shield;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.progression.Powers;
import com.qualador.eminence.registry.ModEntities;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Bosses: thresholds that change their phase, the minions they call, sealing. */
class BossTest {
    /** Brings the boss just above the fraction of its health, then the player's hits cross it. */
    private static String hitBelow(String name, LivingEntity boss, float fraction) {
        // For example, with a maximum of 200 health and a fraction of 0.5, the threshold is 100
        // and the boss is set to 100.1. Then any landed hit crosses the threshold through the
        // boss's own damage handling.
        float above = boss.getMaxHealth() * fraction;
        boss.setHealth(above + 0.1F);
        StringBuilder out = new StringBuilder();
        // Stops once crossed (or once a second life raised the health again).
        for (int i = 0; i < 12 && boss.getHealth() > above && boss.getHealth() <= above + 0.1F; i++)
            out.append(as(name, "attack " + boss.getId(), "tick 10"));
        // The loop makes at most 12 attacks, each followed by 10 ticks. The joined output lets
        // callers look for phase lines that appear during those ticks.
        return out.toString();
    }

    private static void assertHunting(ServerPlayer p, List<? extends Mob> minions, int count) {
        // The count is checked first, and the list is printed in the failure message. The target
        // loop then checks each minion.
        assertEquals(count, minions.size(), minions.toString());
        for (Mob m : minions) assertEquals(p, m.getTarget(), m.toString());
    }

    @Test
    void belowHalfHealthBossesChangePhaseAndCallMinions() {
        ServerPlayer p = Game.join("T5Hunted");
        shield(p);
        as("T5Hunted", "give minecraft:netherite_sword");
        try {
            // The Possessed enrages and calls three corrupted wolves on its target.
            Possessed possessed = Game.summon("T5Hunted", "eminence:possessed ~ ~ ~5");
            // The new boss gets a few ticks in the world before its health is forced.
            as("T5Hunted", "tick 5");
            hitBelow("T5Hunted", possessed, 0.5F);
            assertTrue(possessed.enraged());
            // Saving and loading the boss into a fresh instance checks that its changed movement
            // speed survives the NBT round trip.
            Possessed reloaded = ModEntities.POSSESSED.get().create(p.level());
            reloaded.load(possessed.saveWithoutId(new CompoundTag()));
            assertEquals(possessed.getAttributeValue(Attributes.MOVEMENT_SPEED), reloaded.getAttributeValue(Attributes.MOVEMENT_SPEED));
            assertHunting(p, near(possessed, CorruptedWolf.class, 16), 3);
            // Clearing here keeps the first boss's wolves out of the next near count, which would
            // otherwise find 3 + 2 of them.
            discardNear(p);

            // Aurora's second phase speaks and summons two wolves.
            Aurora aurora = Game.summon("T5Hunted", "eminence:aurora ~ ~ ~5");
            as("T5Hunted", "tick 5");
            // The phase line and the summons may follow the crossing hit by some ticks, so 25 more
            // ticks are added to the output.
            String out = hitBelow("T5Hunted", aurora, 0.5F) + as("T5Hunted", "tick 25");
            assertTrue(out.contains("entity.eminence.aurora.line.phase2"), out);
            assertHunting(p, near(aurora, CorruptedWolf.class, 16), 2);
            discardNear(p);

            // Zenon awakens, heals 15% and calls two Children of the First.
            Zenon zenon = Game.summon("T5Hunted", "eminence:zenon ~ ~ ~5");
            as("T5Hunted", "tick 110");
            out = hitBelow("T5Hunted", zenon, 0.5F) + as("T5Hunted", "tick 30");
            assertTrue(out.contains("entity.eminence.zenon.line.awaken"), out);
            // Just under 50% health plus the 15% heal gives about 65%, which is why the check uses
            // 60% as a floor.
            assertTrue(zenon.getHealth() > zenon.getMaxHealth() * 0.6F);
            assertHunting(p, near(zenon, ChildOfTheFirst.class, 16), 2);
        } finally {
            discardNear(p);
        }
    }

    @Test
    void aDormantBossWakesForASurvivalPlayerWithACreativeOneNearer() {
        ServerPlayer p = Game.join("T5Sleeper"), watcher = Game.join("T5Watcher");
        // The watcher is in creative mode and is placed 3 blocks from the boss. The survival
        // player is about 10 blocks away, so the creative player is the nearer one.
        watcher.setGameMode(GameType.CREATIVE);
        try {
            Juggernaut boss = Game.summon("T5Sleeper", "eminence:juggernaut ~ ~ ~10");
            boss.setDormant(true);
            watcher.teleportTo(p.serverLevel(), boss.getX(), boss.getY(), boss.getZ() - 3, 0, 0);
            as("T5Sleeper", "tick 5");
            // The boss still wakes, so the creative player standing nearer does not stop the
            // survival player from waking it.
            assertFalse(boss.dormant());
        } finally {
            discardNear(p);
        }
    }

    @Test
    void diablosSinksOpensEyesAndRisesForHisLastLife() {
        ServerPlayer p = Game.join("T5Eyes");
        shield(p);
        as("T5Eyes", "give minecraft:netherite_sword");
        try {
            Diablos diablos = Game.summon("T5Eyes", "eminence:diablos ~ ~ ~6");
            as("T5Eyes", "tick 100");
            // At 65% he sinks into the ground, where no hit reaches him, and opens eyes.
            String out = hitBelow("T5Eyes", diablos, 0.65F) + as("T5Eyes", "tick 40");
            assertTrue(out.contains("entity.eminence.diablos.line.merge"), out);
            assertTrue(diablos.merged());
            assertEquals(2, diablos.stage());
            // Health is read while he is merged, and the attack that follows must leave it
            // unchanged.
            float health = diablos.getHealth();
            as("T5Eyes", "attack " + diablos.getId());
            assertEquals(health, diablos.getHealth());
            as("T5Eyes", "tick 40");
            // Each eye destroyed costs him 12% of his health.
            DiablosEye eye = near(diablos, DiablosEye.class, 32).get(0);
            // At 1 health a single hit destroys the eye, and the player is moved 1.5 blocks from
            // it to be within reach.
            eye.setHealth(1);
            p.teleportTo(eye.getX(), eye.getY(), eye.getZ() + 1.5);
            as("T5Eyes", "attack " + eye.getId());
            // With a maximum of 1000, for example, destroying one eye drops his health by exactly
            // 120, checked to within 0.01.
            assertEquals(health - diablos.getMaxHealth() * 0.12F, diablos.getHealth(), 0.01);
            // Falling under 5% gives him his second life and raises him in his true form.
            diablos.setHealth(diablos.getMaxHealth() * 0.05F + 1);
            as("T5Eyes", "tick 40");
            eye = near(diablos, DiablosEye.class, 32).get(0);
            eye.setHealth(1);
            p.teleportTo(eye.getX(), eye.getY(), eye.getZ() + 1.5);
            out = as("T5Eyes", "attack " + eye.getId(), "tick 45");
            assertTrue(out.contains("boss.eminence.second_life(Diablos)"), out);
            assertEquals(3, diablos.stage());
            // The second life restores full health, and the eyes from the merged stage are gone.
            assertEquals(diablos.getMaxHealth(), diablos.getHealth());
            assertTrue(near(diablos, DiablosEye.class, 32).isEmpty());
        } finally {
            discardNear(p);
        }
    }

    @Test
    void sidSplitsDoublesThenFallsAndIsSealed() {
        ServerPlayer p = Game.join("T5Sealer");
        shield(p);
        as("T5Sealer", "give minecraft:netherite_sword");
        try {
            SidKagenou sid = Game.summon("T5Sealer", "eminence:sid_kagenou");
            // Cid Kagenou turns into Shadow within 300 ticks; Shadow splits off doubles that hunt.
            as("T5Sealer", "tick 450");
            assertEquals(2, sid.stage());
            // The loop waits up to 100 rounds of 20 ticks for doubles to appear. Each round puts
            // the player back 3 blocks from Sid.
            for (int i = 0; i < 100 && near(sid, SidDouble.class, 40).isEmpty(); i++) {
                p.teleportTo(sid.getX(), sid.getY(), sid.getZ() - 3); // the player stays in the fight
                as("T5Sealer", "tick 20");
            }
            assertHunting(p, near(sid, SidDouble.class, 40), 2);
            // Under 5% he takes his second life: the doubles vanish and the atomic stage begins.
            p.teleportTo(sid.getX(), sid.getY(), sid.getZ() - 2);
            String out = hitBelow("T5Sealer", sid, 0.05F);
            assertTrue(out.contains("boss.eminence.second_life(Sid Kagenou)"), out);
            // The check for vanished doubles uses a wider 64-block radius than the search that
            // found them.
            assertTrue(near(sid, SidDouble.class, 64).isEmpty());
            as("T5Sealer", "tick 60");
            assertEquals(3, sid.stage());
            // Under 5% again he is downed, and only the Heroes' Seal held near him finishes him.
            p.teleportTo(sid.getX(), sid.getY(), sid.getZ() - 2);
            out = hitBelow("T5Sealer", sid, 0.05F);
            assertTrue(out.contains("boss.eminence.downed(Sid Kagenou)"), out);
            assertTrue(sid.downed());
            p.teleportTo(sid.getX(), sid.getY(), sid.getZ() - 2);
            // Using the downed boss without the seal only produces the need_seal message.
            out = as("T5Sealer", "use " + sid.getId());
            assertTrue(out.contains("boss.eminence.need_seal"), out);
            // The seal goes into the inventory after the sword, so hotbar slot 2 (1-based) selects
            // it.
            as("T5Sealer", "give eminence:heroes_seal", "slot 2");
            // Sealing takes repeated uses, so the loop tries up to 30 uses, 5 ticks apart, until
            // Sid dies.
            for (int i = 0; i < 30 && sid.isAlive(); i++) out += as("T5Sealer", "use " + sid.getId(), "tick 5");
            assertFalse(sid.isAlive());
            assertTrue(out.contains("boss.eminence.sealed(Sid Kagenou)"), out);
            assertTrue(Powers.has(p, Powers.SID));
            // Sealing grants the SID power and uses up the seal held in the main hand.
            assertTrue(p.getMainHandItem().isEmpty());
        } finally {
            discardNear(p);
        }
    }
}
