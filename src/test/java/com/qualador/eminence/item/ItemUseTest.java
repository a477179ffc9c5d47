/*
 * Checks what happens when each mod item is used. Each test runs give and use as a player through
 * Game.run, and the returned text includes result words such as CONSUME and FAIL, cooldown
 * notices, and item messages. The helpers follow MobTest's pattern, except that near here searches
 * 16 blocks and does not filter out dead entities, and clear empties every inventory slot. Items
 * that call bosses are checked for where the boss appears and whom it targets. Other items are
 * checked through effects, ShadowData fields, and inventory counts before and after use.
 */
package com.qualador.eminence.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.entity.mob.CultKnight;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.entity.mob.MidgarBosses;
import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.entity.mob.Zenon;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The items' use: each through `give` and `use` as a player. */
class ItemUseTest {
    private static String as(String name, String... lines) {
        return Game.run(Arrays.stream(lines).map(l -> "as " + name + " " + l).toArray(String[]::new));
    }

    private static <T extends Entity> List<T> near(ServerPlayer p, Class<T> type) {
        // The box is the player's block inflated by 16 on every side, and unlike MobTest.near it
        // also returns entities that are no longer alive.
        return p.serverLevel().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(16));
    }

    private static void clear(ServerPlayer p) {
        // getContainerSize covers the main slots, armor and offhand, so every slot is emptied.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
    }

    @Test
    void summonItemsCallTheirBossAheadOfThePlayer() {
        ServerPlayer p = Game.join("T5Summoner");
        try {
            // The festival invitation picks one of its three swordswomen, 8 blocks ahead (yaw 0: +z).
            String out = as("T5Summoner", "give eminence:festival_invitation", "use");
            assertTrue(out.contains("CONSUME"), out);
            GeoBoss boss = near(p, GeoBoss.class).get(0);
            assertTrue(boss instanceof MidgarBosses.Iris || boss instanceof MidgarBosses.Alexia || boss instanceof MidgarBosses.Claire, boss.toString());
            // At yaw 0 the player faces +z, so the boss stands exactly 8 blocks along z from the
            // player.
            assertEquals(p.getZ() + 8, boss.getZ(), 0.01);
            assertEquals(p, boss.getTarget());
            assertTrue(p.getMainHandItem().isEmpty());
            boss.discard();

            // The invitation of the Rounds calls one Zenon, and no second while he is near.
            out = as("T5Summoner", "give eminence:invitation_of_the_rounds 2", "use", "use");
            Zenon zenon = near(p, Zenon.class).get(0);
            assertEquals(p.getZ() + 10, zenon.getZ(), 0.01);
            assertEquals(p, zenon.getTarget());
            assertTrue(out.contains("[T5Summoner action bar] item.eminence.invitation_of_the_rounds.busy"), out);
            assertEquals(1, near(p, Zenon.class).size());
            assertEquals(1, p.getMainHandItem().getCount());
            zenon.discard();
            clear(p);

            // The seal of possession works only at night, outside creative mode.
            as("T5Summoner", "give eminence:seal_of_possession");
            // Time moves forward in 500-tick steps until it is day, capped at one 24000-tick
            // cycle. A use in daylight must fail and keep the seal.
            for (int i = 0; i < 24000 && !p.serverLevel().isDay(); i += 500) as("T5Summoner", "tick 500");
            out = as("T5Summoner", "use");
            assertTrue(out.contains("item.eminence.seal_of_possession.day") && out.contains("FAIL"), out);
            assertEquals(1, p.getMainHandItem().getCount());
            // The second loop moves time forward the same way until night, when the same seal is
            // used up.
            for (int i = 0; i < 24000 && p.serverLevel().isDay(); i += 500) as("T5Summoner", "tick 500");
            out = as("T5Summoner", "use");
            assertTrue(out.contains("CONSUME"), out);
            Possessed possessed = near(p, Possessed.class).get(0);
            assertEquals(p, possessed.getTarget());
            // The summoned Possessed arrives together with a lightning bolt.
            assertFalse(near(p, LightningBolt.class).isEmpty());
            assertTrue(p.getMainHandItem().isEmpty());
        } finally {
            near(p, Mob.class).forEach(Entity::discard);
        }
    }

    @Test
    void diablosDropBoostsThenCrashesAndCoolsDown() {
        ServerPlayer p = Game.join("T5Drinker");
        // Two uses in one run: the second hits the cooldown, so one drop stays in hand.
        String out = as("T5Drinker", "give eminence:diablos_drop 2", "use", "use");
        assertTrue(out.contains("on cooldown"), out);
        assertEquals(1, p.getMainHandItem().getCount());
        // Amplifier 1 means Strength II during the boost.
        assertEquals(1, p.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
        assertTrue(p.hasEffect(MobEffects.MOVEMENT_SPEED) && p.hasEffect(MobEffects.REGENERATION));
        assertFalse(p.hasEffect(MobEffects.WEAKNESS));
        // The crash lands as the 30 s boost runs out.
        out = as("T5Drinker", "tick 601");
        assertTrue(out.contains("[T5Drinker action bar] item.eminence.diablos_drop.crash"), out);
        assertFalse(p.hasEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(p.hasEffect(MobEffects.WEAKNESS) && p.hasEffect(MobEffects.HUNGER) && p.hasEffect(MobEffects.WITHER)
                && p.hasEffect(MobEffects.CONFUSION));
    }

    @Test
    void mirrorOfTruthRevealsInvisibleCreatures() {
        ServerPlayer p = Game.join("T5Seer");
        try {
            // One mob spawns 3 blocks on each side of the player.
            as("T5Seer", "summon eminence:cult_knight ~3 ~ ~", "summon eminence:corrupted_wolf ~-3 ~ ~");
            Mob knight = near(p, CultKnight.class).get(0), wolf = near(p, CorruptedWolf.class).get(0);
            knight.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 2000));
            wolf.setInvisible(true); // invisible without the effect
            String out = as("T5Seer", "give eminence:mirror_of_truth", "use");
            // The count in the revealed message covers both kinds of invisibility, with the effect
            // and with the flag.
            assertTrue(out.contains("[T5Seer action bar] item.eminence.mirror_of_truth.revealed(2)"), out);
            for (Mob m : List.of(knight, wolf)) {
                assertFalse(m.isInvisible(), m.toString());
                // Each revealed mob stops being invisible and gets Glowing.
                assertTrue(m.hasEffect(MobEffects.GLOWING), m.toString());
            }
            // A second use right away is refused with the cooldown notice.
            assertTrue(as("T5Seer", "use").contains("on cooldown"));
        } finally {
            near(p, Mob.class).forEach(Entity::discard);
        }
    }

    @Test
    void nightmareShardsRaiseTheInfusionTenAtATime() {
        ServerPlayer p = Game.join("T5Dreamer");
        ShadowData d = ShadowService.data(p);
        float health = p.getMaxHealth();
        // One use takes 10 of the 15 shards, leaving 5, and raises the infusion to 1.
        String out = as("T5Dreamer", "give eminence:nightmare_shard 15", "use");
        assertTrue(out.contains("item.eminence.nightmare_shard.used(1, 30)"), out);
        assertEquals(1, d.infusion());
        assertEquals(5, p.getMainHandItem().getCount());
        // Maximum health read before the use must now be lower than the player's maximum health.
        assertTrue(p.getMaxHealth() > health);
        // With only 5 shards left, the next use is refused and the message names the 10 it needs.
        assertTrue(as("T5Dreamer", "use").contains("item.eminence.nightmare_shard.need(10)"));
        d.setInfusion(NightmareShardItem.MAX_INFUSION);
        // With infusion at MAX_INFUSION and enough shards in hand, the refusal comes from the cap,
        // and infusion stays unchanged.
        out = as("T5Dreamer", "give eminence:nightmare_shard 10", "use");
        assertTrue(out.contains("item.eminence.nightmare_shard.max"), out);
        assertEquals(NightmareShardItem.MAX_INFUSION, d.infusion());
    }

    @Test
    void machineCoreWakesV1WhoseWeaponsCastTheirSlot() {
        ServerPlayer p = Game.join("T5Machine");
        ShadowData d = ShadowService.data(p);
        // Before the oath the core refuses; after it, it wakes V1 once.
        String out = as("T5Machine", "give eminence:machine_core", "use");
        assertTrue(out.contains("item.eminence.machine_core.early") && out.contains("FAIL"), out);
        Game.sendAs("T5Machine", new Payloads.ChooseFaction("garden"));
        // A tick runs before use, so the faction chosen by payload is in place when the core is
        // used.
        out = as("T5Machine", "tick", "use");
        assertTrue(out.contains("v1.eminence.wake.3") && out.contains("v1.eminence.wake.hint"), out);
        // Waking V1 unlocks v1 and uses up the core, and a second core then fails with awake.
        assertTrue(d.unlocked().contains("v1"));
        assertTrue(p.getMainHandItem().isEmpty());
        out = as("T5Machine", "give eminence:machine_core", "use");
        assertTrue(out.contains("item.eminence.machine_core.awake") && out.contains("FAIL"), out);
        clear(p);

        // V1 draws the three weapons (the gear key); the revolver casts slot 0.
        as("T5Machine", "tick 600"); // the character switch lock after the oath
        Game.sendAs("T5Machine", new Payloads.SelectCharacter("v1"));
        Game.sendAs("T5Machine", new Payloads.ToggleGear(true));
        as("T5Machine", "tick");
        assertEquals("v1", d.active());
        // With gear on, inventory index 2 holds the railcannon.
        assertTrue(p.getInventory().getItem(2).is(ModItems.V1_RAILCANNON.get()));
        d.setMana(50);
        // Hotbar slot 1 (1-based) selects index 0, which holds the revolver that is fired.
        out = as("T5Machine", "slot 1", "use");
        assertTrue(out.contains("v1_revolver") && out.contains("CONSUME"), out);
        // Firing sets the revolver's cooldown, spends mana from the 50 set above, and leaves the
        // player using the item.
        assertTrue(d.cooldown("v1_revolver") > 0);
        assertTrue(d.mana() < 50);
        assertTrue(p.isUsingItem());
    }

    @Test
    void shardOfOblivionIsKeptWithNothingToForget() {
        ServerPlayer p = Game.join("T5Forgetful");
        String out = as("T5Forgetful", "give eminence:shard_of_oblivion", "use");
        // With no character to forget, the use fails and the shard stays in hand.
        assertTrue(out.contains("item.eminence.shard_of_oblivion.no_character") && out.contains("FAIL"), out);
        assertEquals(1, p.getMainHandItem().getCount());
    }

    @Test
    void summonedGearMeltsInHandsThatDoNotOwnIt() {
        // Owner-less gear melts on the next tick; V1's revolver also refuses to fire.
        ServerPlayer p = Game.join("T5Finder");
        // The revolver is used before the blade and suit are given, and its use fails.
        String out = as("T5Finder", "give eminence:v1_revolver", "use", "give eminence:slime_blade", "give eminence:slime_suit");
        assertTrue(out.contains("v1_revolver") && out.contains("FAIL"), out);
        as("T5Finder", "tick");
        // One tick later every main inventory stack is empty, so all three owner-less items have
        // melted.
        for (ItemStack s : p.getInventory().items) assertTrue(s.isEmpty(), s.toString());
    }

    @Test
    void shadowCodexOpensTheShadowMenu() {
        Game.resetDev();
        // After resetDev the commands run with no as prefix. The screen command reports the open
        // screen, and close shuts it afterwards.
        String out = Game.run("give eminence:shadow_codex", "use", "screen");
        assertTrue(out.contains("screen ShadowMenuScreen"), out);
        Game.run("close");
    }
}
