package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Kill XP by damage share, level up, mastery, the skill tree, its respec and /eminence level. */
class LevelingTest {
    private static ServerPlayer shadow(String name) {
        ServerPlayer p = Game.join(name);
        Game.sendAs(name, new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        return p;
    }

    @Test
    void aKillsXpIsSplitByDamageShareAndLevelsUp() {
        ServerPlayer ada = shadow("T3Ada"), bea = shadow("T3Bea"), cy = shadow("T3Cy");
        bea.teleportTo(ada.serverLevel(), ada.getX() + 1, 64, ada.getZ(), 0, 0);
        cy.teleportTo(ada.serverLevel(), ada.getX() - 1, 64, ada.getZ(), 0, 0);
        LivingEntity husk = Game.summon("T3Ada", "minecraft:husk ~ ~ ~2");
        Game.run("as T3Ada give minecraft:iron_sword", "as T3Bea give minecraft:iron_sword", "as T3Cy attack " + husk.getId());
        for (int i = 0; i < 3; i++) Game.run("tick 10", "as T3Ada attack " + husk.getId());
        Game.run("tick 10", "as T3Bea attack " + husk.getId());
        assertTrue(husk.isDeadOrDying());
        // A husk is worth 15 XP: 3 sword hits against 1 take 3/4 and 1/4 of it; a fist's 4% share is below 5%.
        assertEquals(11, ShadowService.data(ada).current().xp());
        assertEquals(4, ShadowService.data(bea).current().xp());
        assertEquals(0, ShadowService.data(cy).current().xp());
        // A cult knight's 120 XP takes T3Ada to level 2, which heals her to her new maximum.
        float max = ada.getMaxHealth();
        ada.setHealth(5);
        LivingEntity knight = Game.summon("T3Ada", "eminence:cult_knight ~ ~ ~2");
        knight.setHealth(1);
        Game.run("as T3Ada attack " + knight.getId());
        CharacterProgress c = ShadowService.data(ada).current();
        assertEquals(2, c.level());
        assertEquals(11 + 120 - Leveling.xpToNext(1), c.xp());
        assertTrue(ada.getMaxHealth() > max);
        assertEquals(ada.getMaxHealth(), ada.getHealth());
    }

    @Test
    void castsEarnMasteryForEachHitTheyLand() {
        ServerPlayer mia = shadow("T3Mia");
        double x = mia.getX(), z = mia.getZ();
        LivingEntity[] husks = new LivingEntity[4];
        for (int i = 0; i < 4; i++) husks[i] = Game.summon("T3Mia", "minecraft:husk ~ ~ ~2");
        CharacterProgress c = ShadowService.data(mia).current();
        // Each slash landing on the four husks earns 1 + 4 mastery and twice that in character XP.
        for (int i = 0; i < 5; i++) {
            ShadowService.data(mia).setMana(60);
            mia.teleportTo(mia.serverLevel(), x, 64, z, 0, 0);
            for (int k = 0; k < 4; k++) husks[k].moveTo(x + k % 2 - 0.5, 64, z + 2 + k / 2, 0, 0);
            Game.sendAs("T3Mia", new Payloads.Cast(0));
            Game.sendAs("T3Mia", new Payloads.Release(0));
            Game.run("tick 40");
        }
        assertEquals(1, c.masteryLevel("shadow_slash"));
        assertEquals(0, c.masteryXp("shadow_slash"));
        assertEquals(50, c.xp());
        for (LivingEntity h : husks) h.discard();
    }

    @Test
    void skillsUnlockByTheTreesRulesAndTheShardOfOblivionRefundsThem() {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        CharacterProgress c = ShadowService.data(dev).current();
        assertTrue(unlock("body_vitality").contains("Not enough points"), "level 1 has no points");
        // Only an operator sets the level.
        assertTrue(Game.run("/eminence level 10").contains("Level set to 10"));
        assertEquals(10, c.level());
        assertTrue(unlock("blade_wide").contains("Needs the node before"));
        float max = dev.getMaxHealth();
        unlock("body_vitality");
        unlock("blade_honed");
        unlock("blade_wide");
        assertEquals(Set.of("body_vitality", "blade_honed", "blade_wide"), c.skills());
        assertEquals(max + 6, dev.getMaxHealth(), 0.01f);
        // Down at level 4 its 3 points still pay for all three, but the level-5 skill goes.
        Game.run("/eminence level 4");
        assertEquals(Set.of("body_vitality", "blade_honed"), c.skills());
        max = dev.getMaxHealth();
        Game.run("give eminence:shard_of_oblivion", "use");
        assertTrue(c.skills().isEmpty());
        assertEquals(max - 6, dev.getMaxHealth(), 0.01f);
        assertTrue(dev.getMainHandItem().isEmpty(), "the shard is used up");
    }

    /** Sends the skill tree's unlock for a node as Dev, and returns the HUD after it. */
    private static String unlock(String node) {
        Game.sendAs("Dev", new Payloads.UnlockSkill(node));
        Game.run("tick");
        return Game.run("screen hud");
    }
}
