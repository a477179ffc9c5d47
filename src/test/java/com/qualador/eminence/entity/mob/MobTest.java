/*
 * Holds the helpers that BossTest also imports, and tests ordinary mobs and the drops from deaths.
 * Each test joins a uniquely named player, summons mobs near them through the Game harness, and
 * checks targets, health, and the chat and action-bar text. deathDropsGoToTheirPlayers is one long
 * scenario with two shielded players. It covers the dagger pity count, damage shares and grimoire
 * drops from Olivier, Diablos sealed by both players, and the gear a Garden player keeps on death.
 * Each test ends by clearing non-player entities around its player.
 */
package com.qualador.eminence.entity.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Mobs: spawned with `summon`, fighting a player, and what their deaths drop. */
class MobTest {
    static String as(String name, String... lines) {
        // Each line gets the prefix "as <name> ", and all lines go to Game.run in one call, which
        // returns their output as a single string.
        return Game.run(Arrays.stream(lines).map(l -> "as " + name + " " + l).toArray(String[]::new));
    }

    static <T extends Entity> List<T> near(Entity at, Class<T> type, double r) {
        // The search box is the player's block inflated by r on every side, so it is a cube rather
        // than a sphere. For example, r 16 gives a box 33 blocks wide. Only living entities are
        // returned.
        return at.level().getEntitiesOfClass(type, new AABB(at.blockPosition()).inflate(r), Entity::isAlive);
    }

    static void discardNear(ServerPlayer p) {
        // Players are skipped, so joined players stay in the world while mobs and dropped items
        // are removed.
        near(p, Entity.class, 48).forEach(e -> { if (!(e instanceof ServerPlayer)) e.discard(); });
    }

    /** Resistance V: the player is still hunted but takes no damage (bosses hit hard). */
    static void shield(ServerPlayer p) {
        // Duration -1 makes the effect last with no end, and amplifier 4 is level V.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 4));
    }

    @Test
    void mobsHuntPlayersAndTakeTheirHits() {
        ServerPlayer p = Game.join("T5Prey");
        try {
            // With no coordinates the wolf spawns at the player, and 40 ticks are enough for it to
            // target and hurt him.
            CorruptedWolf wolf = Game.summon("T5Prey", "eminence:corrupted_wolf");
            String out = as("T5Prey", "tick 40");
            assertEquals(p, wolf.getTarget());
            assertTrue(out.contains("T5Prey health 20.0 -> "), out);
            out = as("T5Prey", "give minecraft:iron_sword", "attack " + wolf.getId());
            assertTrue(wolf.getHealth() < wolf.getMaxHealth(), out);
            // A Garden member is friendly and takes no hits.
            GardenMember member = Game.summon("T5Prey", "eminence:garden_member ~3 ~ ~");
            as("T5Prey", "attack " + member.getId());
            // The Garden member is hit but keeps its full health.
            assertEquals(member.getMaxHealth(), member.getHealth());
        } finally {
            discardNear(p);
        }
    }

    @Test
    void cultKnightsSpareCultPlayersUntilHit() {
        ServerPlayer p = Game.join("T5Cultist");
        try {
            // Joining the cult is what makes the knight ignore this player for the first 60 ticks.
            Game.sendAs("T5Cultist", new Payloads.ChooseFaction("cult"));
            CultKnight knight = Game.summon("T5Cultist", "eminence:cult_knight");
            assertTrue(knight.getMainHandItem().is(Items.IRON_SWORD));
            float health = p.getHealth();
            as("T5Cultist", "tick 60");
            assertNull(knight.getTarget());
            // The player's health must not fall while the knight leaves him alone.
            assertTrue(p.getHealth() >= health);
            // Hit, it turns on the player.
            String out = as("T5Cultist", "attack " + knight.getId());
            // The knight may take a few ticks to switch targets, so the loop polls up to 10 times,
            // 5 ticks apart.
            for (int i = 0; i < 10 && knight.getTarget() != p; i++) out += as("T5Cultist", "tick 5");
            assertEquals(p, knight.getTarget(), out);
            // The hit may have knocked it several blocks back: it walks in, then strikes.
            health = p.getHealth();
            // The loop waits up to 100 ticks, in steps of 5, for the knight's first blow to land.
            for (int i = 0; i < 20 && p.getHealth() >= health; i++) as("T5Cultist", "tick 5");
            assertTrue(p.getHealth() < health);
        } finally {
            discardNear(p);
        }
    }

    @Test
    void aHitGardenAgentAlertsTheAgentsBesideIt() {
        ServerPlayer p = Game.join("T5Rogue");
        try {
            GardenAgent hit = Game.summon("T5Rogue", "eminence:garden_agent");
            // The second agent stands 3 blocks from the one that is hit.
            GardenAgent other = Game.summon("T5Rogue", "eminence:garden_agent ~3 ~ ~");
            as("T5Rogue", "tick 20");
            assertNull(other.getTarget(), "agents hunt only the cult");
            // The hit itself combo-locks the agent that takes it; the one beside it turns on the attacker.
            as("T5Rogue", "attack " + hit.getId(), "tick 5");
            assertEquals(p, other.getTarget());
        } finally {
            discardNear(p);
        }
    }

    @Test
    void aSummonedEchoKnightKeepsItsOwnerAfterAReload() {
        ServerPlayer p = Game.join("T5Nelson");
        // The save and load below must keep the owner that summonFor sets.
        EchoKnight knight = EchoKnight.summonFor(p, p.position().add(2, 0, 0), 200);
        EchoKnight reloaded = ModEntities.ECHO_KNIGHT.get().create(p.level());
        // Only the NBT written by the first knight reaches the reloaded copy, so ownedBy is
        // answered from saved data.
        reloaded.load(knight.saveWithoutId(new CompoundTag()));
        knight.discard();
        assertTrue(reloaded.ownedBy(p.getUUID()));
    }

    @Test
    void deathDropsGoToTheirPlayers() {
        ServerPlayer ann = Game.join("T5Ann"), bob = Game.join("T5Bob");
        // Bob stands 2 blocks from Ann, so both are near enough to join the boss fights.
        bob.teleportTo(ann.getX() + 2, ann.getY(), ann.getZ());
        shield(ann);
        shield(bob);
        as("T5Ann", "give minecraft:netherite_sword");
        // Bob's give is followed by 20 ticks before the scenario starts.
        as("T5Bob", "give minecraft:netherite_sword", "tick 20");
        try {
            // A player without a side finds the Spatial Dagger on the 12th enemy kill at the latest,
            // unless they carry one already.
            ShadowData d = ShadowService.data(ann);
            // A pity count of 11 makes the next kill the 12th, which must give the dagger.
            d.setDaggerPity(11);
            CorruptedWolf wolf = Game.summon("T5Ann", "eminence:corrupted_wolf");
            // At 1 health the wolf dies from the single attack.
            wolf.setHealth(1);
            String out = as("T5Ann", "attack " + wolf.getId());
            assertTrue(out.contains("[T5Ann chat] item.eminence.spatial_dagger.found"), out);
            assertEquals(0, d.daggerPity());
            ItemEntity dagger = near(ann, ItemEntity.class, 8).stream()
                    .filter(i -> i.getItem().is(ModItems.SPATIAL_DAGGER.get())).findFirst().orElseThrow();
            // Ann walks onto the dropped dagger, and 2 ticks later she carries it.
            ann.teleportTo(dagger.getX(), dagger.getY(), dagger.getZ());
            as("T5Ann", "tick 2");
            d.setDaggerPity(11);
            wolf = Game.summon("T5Ann", "eminence:corrupted_wolf");
            wolf.setHealth(1);
            out = as("T5Ann", "attack " + wolf.getId());
            assertFalse(out.contains("spatial_dagger.found"), out);
            // While she carries a dagger, the kill neither drops another nor advances her pity
            // count.
            assertEquals(11, d.daggerPity());

            // A boss's kill is shared by damage; Olivier's grimoire goes to the one whose pity is full.
            ShadowService.data(bob).setGrimoirePity(11);
            Olivier olivier = Game.summon("T5Ann", "eminence:olivier ~1 ~ ~3");
            as("T5Ann", "tick 90");
            // Ann lands three hits and Bob one, so Ann's share of the damage is over 70% and Bob's
            // under 30%.
            for (int i = 0; i < 3; i++) as("T5Ann", "attack " + olivier.getId(), "tick 11");
            as("T5Bob", "attack " + olivier.getId(), "tick 11");
            // At 0.1 health Ann's next hit kills the boss, and that hit's output carries the share
            // lines.
            olivier.setHealth(0.1F);
            out = as("T5Ann", "attack " + olivier.getId());
            // These patterns take the whole-percent share out of each player's action-bar line.
            Matcher a = Pattern.compile("T5Ann action bar\\] Share: (\\d+)%").matcher(out);
            Matcher b = Pattern.compile("T5Bob action bar\\] Share: (\\d+)%").matcher(out);
            assertTrue(a.find() && b.find(), out);
            assertTrue(Integer.parseInt(a.group(1)) > 70 && Integer.parseInt(b.group(1)) < 30, out);
            assertTrue(out.contains("item.eminence.forbidden_grimoire.dropped(T5Bob)"), out);
            // Bob's full pity gives him a grimoire and resets his count to 0.
            assertEquals(0, ShadowService.data(bob).grimoirePity());
            boolean annsToo = out.contains("item.eminence.forbidden_grimoire.dropped(T5Ann)"); // her 8% chance
            // Ann's count goes up to 1 if she got no grimoire, or resets to 0 if she got one.
            assertEquals(annsToo ? 0 : 1, d.grimoirePity());
            // Each grimoire can be picked up only by its player.
            List<ItemEntity> grimoires = near(olivier, ItemEntity.class, 4).stream()
                    .filter(i -> i.getItem().is(ModItems.FORBIDDEN_GRIMOIRE.get())).toList();
            assertEquals(annsToo ? 2 : 1, grimoires.size());
            // Both players are moved 12 blocks away for 30 ticks before any pickup is tried.
            ann.teleportTo(ann.getX() + 12, ann.getY(), ann.getZ());
            bob.teleportTo(bob.getX() + 12, bob.getY(), bob.getZ());
            as("T5Ann", "tick 30");
            // Ann walks over every grimoire, but only one dropped for her can end up in her
            // inventory.
            for (ItemEntity g : grimoires) {
                ann.teleportTo(g.getX(), g.getY(), g.getZ());
                as("T5Ann", "tick 2");
            }
            assertEquals(annsToo, ann.getInventory().hasAnyMatching(s -> s.is(ModItems.FORBIDDEN_GRIMOIRE.get())));
            // The grimoire still lying on the ground after Ann's walk is Bob's, and he can pick it
            // up.
            ItemEntity grimoire = grimoires.stream().filter(Entity::isAlive).findFirst().orElseThrow();
            bob.teleportTo(grimoire.getX(), grimoire.getY(), grimoire.getZ());
            as("T5Bob", "tick 2");
            assertTrue(bob.getInventory().hasAnyMatching(s -> s.is(ModItems.FORBIDDEN_GRIMOIRE.get())));

            // Diablos sealed by both: each contributor gets his drop from his loot table.
            discardNear(ann);
            Diablos diablos = Game.summon("T5Ann", "eminence:diablos ~1 ~ ~3");
            as("T5Ann", "tick 100");
            diablos.setHealth(1); // under 5% in his first life he rises in his true form
            as("T5Ann", "tick 45");
            as("T5Ann", "attack " + diablos.getId(), "tick 11");
            // Both players hit Diablos in his last life, so both count as contributors.
            as("T5Bob", "attack " + diablos.getId(), "tick 11");
            diablos.setHealth(1); // downed in his last life
            for (ServerPlayer sealer : List.of(ann, bob))
                sealer.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.HEROES_SEAL.get()));
            // The loop runs up to 40 rounds. Each round puts the players 2 blocks on either side
            // of Diablos, and both use the seal until he dies.
            for (int i = 0; i < 40 && diablos.isAlive(); i++) {
                ann.teleportTo(diablos.getX() + 2, diablos.getY(), diablos.getZ());
                bob.teleportTo(diablos.getX() - 2, diablos.getY(), diablos.getZ());
                as("T5Ann", "use " + diablos.getId());
                as("T5Bob", "use " + diablos.getId(), "tick 5");
            }
            assertFalse(diablos.isAlive());
            // 2 ticks give both sealers time to pick up their own drop.
            as("T5Ann", "tick 2");
            for (ServerPlayer sealer : List.of(ann, bob))
                assertTrue(sealer.getInventory().hasAnyMatching(st -> st.is(ModItems.DIABLOS_DROP.get())), sealer.getName().getString());

            // A Garden player's summoned gear is not dropped at death; the rest of the inventory is.
            discardNear(ann);
            // Joining the Garden, then setting mana to 40 and turning gear on, places the slime
            // blade in Bob's inventory.
            Game.sendAs("T5Bob", new Payloads.ChooseFaction("garden"));
            as("T5Bob", "tick");
            ShadowService.data(bob).setMana(40);
            Game.sendAs("T5Bob", new Payloads.ToggleGear(true));
            as("T5Bob", "tick");
            assertTrue(bob.getInventory().hasAnyMatching(s -> s.is(ModItems.SLIME_BLADE.get())));
            // A generic kill of the largest float amount takes Bob down despite his resistance.
            bob.hurt(bob.damageSources().genericKill(), Float.MAX_VALUE);
            as("T5Bob", "tick");
            // Drops are read from items within 4 blocks. The netherite sword must be among them,
            // but the summoned blade must not.
            List<ItemStack> dropped = near(bob, ItemEntity.class, 4).stream().map(ItemEntity::getItem).toList();
            assertTrue(dropped.stream().anyMatch(s -> s.is(Items.NETHERITE_SWORD)), dropped.toString());
            assertFalse(dropped.stream().anyMatch(s -> s.is(ModItems.SLIME_BLADE.get())), dropped.toString());
        } finally {
            discardNear(ann);
            // Bob is moved 20 blocks along z from Ann after the cleanup.
            Game.player("T5Bob").teleportTo(ann.getX(), ann.getY(), ann.getZ() + 20);
        }
    }
}
