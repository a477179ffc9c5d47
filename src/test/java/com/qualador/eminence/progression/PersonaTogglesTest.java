/*
 * Drives the server's persona and toggle handling by sending, through send, the same payloads a
 * client would, and then reading the player's ShadowData, equipment, health and position. oath
 * joins a fresh player and swears it to a side; husk summons a husk 2 blocks along z from that
 * player, to hit it or be hit by it. The tests cover the resource meter of the first Garden and
 * Cult characters, the regen and block-breaking toggles, slime gear, delta's climbing and the
 * reborn void step.
 */
package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;


import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Personas, the regen and breaking toggles, slime gear, wall climbing and the void step. */
class PersonaTogglesTest {
    private static ServerPlayer oath(String name, String faction) {
        ServerPlayer p = Game.join(name);
        // One tick runs after the oath, so the oath is handled before the test reads the player's
        // data.
        send(p, new Payloads.ChooseFaction(faction), 1);
        return p;
    }

    /** Sends a payload as the player's client would, then runs the ticks; returns what they printed. */
    private static String send(ServerPlayer p, CustomPacketPayload payload, int ticks) {
        // Game.sendAs picks its sender by name, so the game-profile name is passed.
        Game.sendAs(p.getGameProfile().getName(), payload);
        return Game.run("tick " + ticks);
    }

    private static Mob husk(ServerPlayer p) {
        return Game.summon(p.getGameProfile().getName(), "minecraft:husk ~ ~ ~2");
    }

    @Test
    void shadowsMeterFillsFromParriesAndDodgesCutsCostsWhenFullAndDrainsWhenHurt() {
        ServerPlayer p = oath("T3Pia", "garden");
        ShadowData d = ShadowService.data(p);
        Mob husk = husk(p);
        // Guard has been held for a tick when the husk swings, so the blow counts as a parry.
        send(p, new Payloads.Cast(CombatMoves.GUARD), 1);
        husk.doHurtTarget(p);
        assertEquals(3, d.resource(), "a parry");
        husk.removeAllEffects();
        // Releasing guard and waiting 20 ticks means the next blow meets the roll and not a second
        // parry.
        send(p, new Payloads.Release(CombatMoves.GUARD), 20);
        send(p, new Payloads.Roll(1), 1);
        assertFalse(husk.doHurtTarget(p));
        assertEquals(6, d.resource(), "a dodge fills the level-1 meter");
        d.setMana(30);
        // Cast and release are sent back to back, and ticks run only after the release.
        Game.sendAs("T3Pia", new Payloads.Cast(0));
        send(p, new Payloads.Release(0), 5);
        // The 0.6 tolerance leaves room for other changes to mana over the five ticks besides the
        // cost.
        assertEquals(30 - 7, d.mana(), 0.6f, "the slash costs 7 instead of 10");
        Game.run("tick 30");
        assertTrue(husk.doHurtTarget(p));
        // The meter drops from 6 to 2, a loss of 4.
        assertEquals(2, d.resource(), "a hit of 8% of max health or more takes 4");
        husk.discard();
        // Zenon's meter fills only from combat moves, not from plain hits.
        ServerPlayer z = oath("T3Zeno", "cult");
        Mob target = husk(z);
        // A plain attack followed by 10 ticks leaves Zenon's meter at 0, while one STRIKE move
        // raises it to 1.
        Game.run("as T3Zeno attack " + target.getId(), "tick 10");
        assertEquals(0, ShadowService.data(z).resource());
        send(z, new Payloads.Cast(CombatMoves.STRIKE), 2);
        assertEquals(1, ShadowService.data(z).resource());
        target.discard();
    }

    @Test
    void regenCanFeedHungerInsteadAndBreakingCanBeTurnedOff() {
        ServerPlayer p = oath("T3Tog", "garden");
        // Health and hunger both start at 10, so a rise in either one can be seen.
        p.setHealth(10);
        p.getFoodData().setFoodLevel(10);
        // With the toggle on, 100 ticks of regeneration go to the food level and leave health at
        // exactly 10.
        assertTrue(send(p, new Payloads.ToggleRegen(true), 100).contains("screen.eminence.regen.food_msg"));
        assertTrue(p.getFoodData().getFoodLevel() > 10);
        assertEquals(10, p.getHealth());
        // Once the toggle is off again, the same 100 ticks heal health instead.
        send(p, new Payloads.ToggleRegen(false), 100);
        assertTrue(p.getHealth() > 10);
        // At level 20 a sword strike cuts the stone in front of the player, unless breaking is off.
        ShadowService.setLevel(p, 20);
        Game.run("as T3Tog give minecraft:iron_sword");
        BlockPos front = BlockPos.containing(p.getX(), 64, p.getZ() + 2);
        // Flag 3 updates the neighbouring blocks and sends the change to clients.
        p.level().setBlock(front, Blocks.STONE.defaultBlockState(), 3);
        send(p, new Payloads.Cast(CombatMoves.STRIKE), 5);
        assertTrue(p.level().getBlockState(front).isAir());
        assertTrue(send(p, new Payloads.ToggleBreaking(false), 20).contains("screen.eminence.breaking.off"));
        p.level().setBlock(front, Blocks.STONE.defaultBlockState(), 3);
        send(p, new Payloads.Cast(CombatMoves.STRIKE), 5);
        assertFalse(p.level().getBlockState(front).isAir());
        // Removes the stone, so it does not stay in the shared world for later tests.
        p.level().removeBlock(front, false);
    }

    @Test
    void theGearKeySummonsSlimeGearForManaAndDissolvesIt() {
        ServerPlayer p = oath("T3Gel", "garden");
        ShadowData d = ShadowService.data(p);
        ShadowService.setLevel(p, 10);
        // Level 10 and 50 mana let the summon go through; it costs 20 and leaves 30.
        d.setMana(50);
        send(p, new Payloads.ToggleGear(true), 1);
        assertTrue(SlimeGear.isSlime(p.getMainHandItem()));
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            assertTrue(SlimeGear.isSlime(p.getItemBySlot(s)), s.getName());
        assertEquals(30, d.mana(), 0.5f);
        // A second ToggleGear(true) dissolves the gear instead of summoning more, and the mana
        // stays at 30 with nothing refunded.
        send(p, new Payloads.ToggleGear(true), 1);
        assertTrue(p.getMainHandItem().isEmpty() && p.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(30, d.mana(), 0.5f);
        // Not for a Cult character.
        ServerPlayer c = oath("T3Cul", "cult");
        // The Cult player has the same 50 mana, so only the side decides whether the summon is
        // refused.
        ShadowService.data(c).setMana(50);
        send(c, new Payloads.ToggleGear(true), 1);
        assertTrue(c.getMainHandItem().isEmpty());
    }

    @Test
    void deltaClimbingAWallTakesNoFallDamageButShadowCannotClimb() {
        ServerPlayer p = oath("T3Del", "garden");
        // Shadow, the character a Garden oath starts on, is refused the climb state.
        send(p, new Payloads.ClimbState(Climbing.CLIMB), 1);
        assertEquals(Climbing.NONE, Climbing.state(p));
        // The first request is answered with the 30-second switch wait; after 600 ticks the
        // repeated request goes through.
        send(p, new Payloads.SelectCharacter("delta"), 600);
        send(p, new Payloads.SelectCharacter("delta"), 1);
        assertEquals("delta", ShadowService.data(p).active());
        send(p, new Payloads.ClimbState(Climbing.CLIMB), 1);
        assertEquals(Climbing.CLIMB, Climbing.state(p));
        // While climbing, the 12-block drop costs no health.
        assertEquals(p.getMaxHealth(), fall(p));
        send(p, new Payloads.ClimbState(Climbing.NONE), 1);
        assertTrue(fall(p) < p.getMaxHealth());
    }

    /** Drops the player from 12 blocks up and returns its health once landed. */
    private static float fall(ServerPlayer p) {
        p.setHealth(p.getMaxHealth());
        p.teleportTo(p.serverLevel(), p.getX(), 76, p.getZ(), 0, 0);
        // 40 ticks give the player time to land; the onGround check fails the test otherwise, so
        // health is never read in mid-air.
        Game.run("tick 40");
        assertTrue(p.onGround());
        return p.getHealth();
    }

    @Test
    void theRebornVoidStepJumpsOnceInTheAir() {
        ServerPlayer p = oath("T3Void", "garden");
        CharacterProgress c = ShadowService.data(p).current();
        // Calling rebirth() directly on the progress record gives one rebirth without the
        // cutscene, and setLevel(4) then raises the character to level 4 for the unlocks below.
        c.rebirth();
        ShadowService.setLevel(p, 4);
        send(p, new Payloads.UnlockSkill("reborn_void_step"), 1);
        // The step is refused while the awakening is not owned, so no skill is added.
        assertTrue(c.skills().isEmpty(), "the step needs the awakening first");
        send(p, new Payloads.UnlockSkill("reborn_awakening"), 1);
        send(p, new Payloads.UnlockSkill("reborn_void_step"), 1);
        assertTrue(c.skills().contains("reborn_void_step"));
        // Raised to y 70 and given 3 ticks to start falling, so the recorded y is taken in the
        // middle of the fall.
        p.teleportTo(p.serverLevel(), p.getX(), 70, p.getZ(), 0, 0);
        Game.run("tick 3");
        double y = p.getY();
        send(p, new Payloads.VoidStep(true), 3);
        assertTrue(p.getY() > y, "stepped up from the fall");
        // A second step in the same fall does nothing, so the vertical speed stays below 0.4.
        send(p, new Payloads.VoidStep(true), 1);
        assertTrue(p.getDeltaMovement().y < 0.4, "once per fall");
        // 60 ticks let the player land, and the test ends with the player on the ground.
        Game.run("tick 60");
        assertTrue(p.onGround());
    }
}
