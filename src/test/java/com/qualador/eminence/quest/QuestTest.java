package com.qualador.eminence.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.ShadowService;


import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Cast, kill and kill-with quests, and kill credit kept until the death. */
class QuestTest {
    private static final String NAME = "T3Quest";

    @Test
    void castKillAndKillWithAbilityQuestsAdvanceAndComplete() {
        ServerPlayer p = Game.join(NAME);
        Game.sendAs(NAME, new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        CharacterProgress c = ShadowService.data(p).current();
        // Cast: each Shadow Slash counts toward "shadow_first_cut" (30 casts); the last one completes it.
        slash(p);
        assertEquals(1, c.quests().get("shadow_first_cut"));
        c.quests().put("shadow_first_cut", 29);
        Game.run("tick 40");
        slash(p);
        assertTrue(c.completedQuests().contains("shadow_first_cut"));
        assertEquals(3, c.level(), "its 400 XP");
        // Kill: a corrupted wolf counts toward "shadow_night_hunt", now open at level 3.
        LivingEntity wolf = summon(p, "eminence:corrupted_wolf");
        wolf.setHealth(1);
        Game.run("as " + NAME + " attack " + wolf.getId());
        assertEquals(1, c.quests().get("shadow_night_hunt"));
        // Kill with: a husk killed by the slash completes "shadow_blade_test" (60 kills with the slash).
        c.completedQuests().add("shadow_night_hunt");
        ShadowService.setLevel(p, 10);
        c.quests().put("shadow_blade_test", 59);
        LivingEntity husk = summon(p, "minecraft:husk");
        husk.setHealth(1);
        Game.run("tick 40");
        slash(p);
        assertTrue(husk.isDeadOrDying());
        assertTrue(c.completedQuests().contains("shadow_blade_test"), c.quests().toString());
        // A mark older than 3 seconds credits no ability: the slash's victim, finished later by a fist.
        c.quests().put("shadow_unseen", 0);
        c.completedQuests().remove("shadow_blade_test");
        c.quests().put("shadow_blade_test", 5);
        husk = summon(p, "minecraft:husk");
        Game.run("tick 40");
        slash(p);
        Game.run("tick 80");
        husk.setHealth(1);
        Game.run("as " + NAME + " attack " + husk.getId());
        assertTrue(husk.isDeadOrDying());
        assertEquals(5, c.quests().get("shadow_blade_test"));
    }

    /** Taps the first ability key: the slash charges from the cast and fires at its minimum charge. */
    private static void slash(ServerPlayer p) {
        Game.sendAs(NAME, new Payloads.Cast(0));
        Game.sendAs(NAME, new Payloads.Release(0));
        Game.run("tick 5");
    }

    /** Summons a mob 2 blocks in front of the player, who faces +z from where it stands. */
    private static LivingEntity summon(ServerPlayer p, String type) {
        return Game.summon(NAME, type + " ~ ~ ~2");
    }
}
