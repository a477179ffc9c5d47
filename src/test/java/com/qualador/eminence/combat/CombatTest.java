package com.qualador.eminence.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;


import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Combat moves, guard, parry, roll, V1 dash and burst, and SlowMo being ticked. */
class CombatTest {
    /** A new player who took a faction's oath (the faction screen's button): Garden plays Shadow, Cult Zenon. */
    private static ServerPlayer oath(String name, String faction) {
        ServerPlayer p = Game.join(name);
        Game.sendAs(name, new Payloads.ChooseFaction(faction));
        Game.run("tick");
        return p;
    }

    /** Summons a husk dz blocks in front of the player (who faces +z) and returns it. */
    private static Mob husk(ServerPlayer p, double dz) {
        return Game.summon(p.getGameProfile().getName(), "minecraft:husk ~ ~ ~" + dz);
    }

    /** Sends a payload as the player's client would (a key or a button), then runs the ticks. */
    private static void send(ServerPlayer p, CustomPacketPayload payload, int ticks) {
        Game.sendAs(p.getGameProfile().getName(), payload);
        Game.run("tick " + ticks);
    }

    @Test
    void aTimeStopBubbleToggledOffLetsGoOfThePlayerItHeld() {
        ServerPlayer caster = Game.join("T3Stopper"), held = Game.join("T3Held");
        held.teleportTo(caster.serverLevel(), caster.getX(), 64, caster.getZ() + 3, 0, 0);
        assertTrue(TimeStop.toggle(caster, 16)); // a bubble: more than one player is online
        Game.run("tick");
        assertEquals(0, held.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertFalse(TimeStop.toggle(caster, 16));
        Game.run("tick");
        assertTrue(held.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test
    void theStrikeKeyUsesTheMoveOfTheHeldWeaponKind() {
        ServerPlayer p = oath("T3Moves", "garden");
        ShadowData d = ShadowService.data(p);
        Mob husk = husk(p, 2);
        String[][] kinds = {{"", "combat_jab"}, {"minecraft:iron_sword", "combat_sword_strike"},
                {"minecraft:iron_axe", "combat_heavy_strike"}};
        for (String[] k : kinds) {
            if (!k[0].isEmpty()) {
                p.getInventory().setItem(0, ItemStack.EMPTY);
                Game.run("as T3Moves give " + k[0]);
            }
            husk.moveTo(p.getX(), p.getY(), p.getZ() + 2, 0, 0);
            float before = husk.getHealth();
            send(p, new Payloads.Cast(CombatMoves.STRIKE), 1);
            assertTrue(d.cooldown(k[1]) > 0, k[1] + " " + d.cooldowns());
            Game.run("tick 8");
            assertTrue(husk.getHealth() < before, k[1] + " did not hit");
            Game.run("tick 30");
        }
        husk.discard();
    }

    @Test
    void aGuardRaisedJustBeforeAHitParriesItAndLaterOnlyBlocksPart() {
        ServerPlayer p = oath("T3Guard", "garden");
        Mob husk = husk(p, 2);
        send(p, new Payloads.Cast(CombatMoves.GUARD), 1);
        float h = p.getHealth();
        assertFalse(husk.doHurtTarget(p));
        assertEquals(h, p.getHealth());
        assertTrue(husk.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && husk.hasEffect(MobEffects.WEAKNESS));
        husk.removeAllEffects();
        Game.run("tick 20");
        // Past the 6-tick window the raised guard takes 60% off a bare-handed player's hit (3 -> 1.2).
        h = p.getHealth();
        assertTrue(husk.doHurtTarget(p));
        assertEquals(h - 1.2f, p.getHealth(), 0.01f);
        send(p, new Payloads.Release(CombatMoves.GUARD), 25);
        h = p.getHealth();
        assertTrue(husk.doHurtTarget(p));
        assertEquals(h - 3f, p.getHealth(), 0.01f);
        husk.discard();
    }

    @Test
    void aRollGivesIframesOnACooldownAndLeavesOnlyTheGuardsChannel() {
        ServerPlayer p = oath("T3Roll", "garden");
        ShadowData d = ShadowService.data(p);
        // While the slash charges, the dodge key does nothing.
        send(p, new Payloads.Cast(0), 1);
        send(p, new Payloads.Roll(1), 1);
        assertEquals(0, d.cooldown("combat_roll"));
        send(p, new Payloads.Release(0), 10);
        Mob husk = husk(p, 2);
        // Out of a raised guard it rolls, dropping the guard; a second roll waits for the cooldown.
        send(p, new Payloads.Cast(CombatMoves.GUARD), 1);
        send(p, new Payloads.Roll(1), 1);
        assertFalse(ShadowService.isChanneling(p));
        assertEquals(CombatService.ROLL_COOLDOWN - 1, d.cooldown("combat_roll"));
        send(p, new Payloads.Roll(0), 1);
        assertEquals(CombatService.ROLL_COOLDOWN - 2, d.cooldown("combat_roll"), "a roll on cooldown");
        // A hit inside the roll's i-frames is dodged, and a dodge that soon after a roll starts slow motion.
        float h = p.getHealth();
        assertFalse(husk.doHurtTarget(p), "hit inside the roll's i-frames");
        assertTrue(SlowMo.active(p), "a dodge within 10 ticks of a roll");
        Game.run("tick 8");
        assertTrue(husk.doHurtTarget(p));
        assertEquals(h - 3f, p.getHealth(), 0.01f);
        husk.discard();
    }

    @Test
    void v1DashesInsteadOfRollingWhileItsStaminaLasts() {
        ServerPlayer p = oath("T3Vee", "garden");
        ShadowData d = ShadowService.data(p);
        Game.run("as T3Vee give eminence:machine_core", "as T3Vee use", "tick 600");
        send(p, new Payloads.SelectCharacter("v1"), 1);
        assertEquals("v1", d.active());
        for (int i = 0; i < 3; i++) {
            send(p, new Payloads.Roll(0), 1);
            assertEquals(4, d.cooldown("combat_roll"), "dash " + i);
            Game.run("tick 5");
        }
        send(p, new Payloads.Roll(0), 1);
        assertEquals(0, d.cooldown("combat_roll"), "out of dashes");
    }

    @Test
    void aJuggledPlayerBurstsOutOfTheCombo() {
        ServerPlayer ann = oath("T3Ann", "garden");
        ServerPlayer zed = oath("T3Zed", "cult");
        zed.teleportTo(ann.serverLevel(), ann.getX(), 64, ann.getZ() + 2, 180, 0);
        ShadowData z = ShadowService.data(zed);
        send(zed, new Payloads.Roll(CombatService.BURST), 1);
        assertEquals(0, z.cooldown(Combo.BURST_ID), "not caught, no burst");
        send(ann, new Payloads.Cast(CombatMoves.TECH_2), 1);
        assertTrue(AirCombo.juggled(zed), "the uppercut launched T3Zed");
        float mana = z.mana();
        send(zed, new Payloads.Roll(CombatService.BURST), 1);
        assertEquals(Combo.BURST_COOLDOWN - 1, z.cooldown(Combo.BURST_ID));
        assertTrue(z.mana() < mana);
        assertFalse(AirCombo.juggled(zed));
        assertTrue(ann.getDeltaMovement().z < 0, "the burst pushed T3Ann away");
    }

    @Test
    void slowMotionSlowsNearbyMobsUntilItEndsOrItsOwnerLeaves() {
        ServerPlayer p = oath("T3Sly", "garden");
        Mob husk = husk(p, 3);
        send(p, new Payloads.Cast(CombatMoves.GUARD), 1);
        husk.doHurtTarget(p);
        assertTrue(SlowMo.active(p), "a parry starts Shadow's slow motion");
        assertEquals(5, ticked(husk, 20));
        Game.run("tick 40");
        assertFalse(SlowMo.active(p));
        assertEquals(20, ticked(husk, 20));
        // Once its cooldown is over, a dodge with shift held starts it by hand.
        send(p, new Payloads.Release(CombatMoves.GUARD), 110);
        p.setShiftKeyDown(true);
        send(p, new Payloads.Roll(1), 1);
        assertTrue(SlowMo.active(p));
        assertEquals(2, ticked(husk, 8));
        // The owner leaves: the zone ends with them and is gone when they come back.
        Game.server().getPlayerList().remove(p);
        Game.run("tick");
        ServerPlayer back = Game.join("T3Sly");
        back.teleportTo(back.serverLevel(), husk.getX(), 64, husk.getZ() - 3, 0, 0);
        assertEquals(8, ticked(husk, 8));
        husk.discard();
    }

    /** How many of the next n game ticks the mob ticked in. */
    private static int ticked(Mob mob, int n) {
        int t = mob.tickCount;
        Game.run("tick " + n);
        return mob.tickCount - t;
    }
}
