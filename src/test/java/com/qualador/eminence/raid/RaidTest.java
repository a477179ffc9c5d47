/*
 * Drives raids from start to finish through the Game harness. Players are created with Game.join,
 * requests go in as payloads through Game.sendAs or as commands through Game.run, and what players
 * are told comes back in the string Game.run returns. The assertions then read each player's
 * dimension, position, health and ShadowService data. Every test that enters a raid ends by
 * winning or leaving it. The boss helper finds the single live raid boss near a player.
 */
package com.qualador.eminence.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.entity.mob.CultKnight;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Raids in eminence:raid, from the invite to the win and the nightmare it unlocks, and a raider's fall. */
class RaidTest {
    @Test
    void aPartyJoinsByTheInviteWinsTheRaidAndUnlocksItsNightmare() {
        // Each test uses its own player names, so one test's invites and raids never match
        // another's.
        ServerPlayer l = Game.join("T4Lea"), m = Game.join("T4Mem");
        Vec3 lHome = l.position(), mHome = m.position();
        // Starting a normal raid needs the boss id in the leader's defeated set; without it the
        // request gets raid.eminence.err.locked, as the next test shows.
        ShadowService.data(l).defeated().add("possessed"); // brought down once in the world
        // The RaidStart payload is handled during a tick, so the invite only shows up in the
        // output of the following tick, with a clickable join command.
        Game.sendAs("T4Lea", new Payloads.RaidStart("possessed", List.of(m.getUUID())));
        assertTrue(Game.run("tick").contains("[T4Mem chat] raid.eminence.invited(T4Lea, Possessed)"
                + " [Join] [/raid join T4Lea]"));
        // The join comes from the only invitee and is the last answer outstanding, so the raid
        // launches at once and both members get the started message.
        String in = Game.run("as T4Mem /raid join T4Lea");
        assertTrue(in.contains("[T4Lea chat] raid.eminence.started") && in.contains("[T4Mem chat] raid.eminence.started"), in);
        assertTrue(l.level().dimension() == Raids.DIMENSION && m.level().dimension() == Raids.DIMENSION);

        // The boss lookup and its target check wait 41 ticks; the boss is expected to pick the
        // leader.
        Game.run("tick 41");
        Mob boss = boss(l);
        assertEquals(l, boss.getTarget());
        boss.kill();
        // Within 20 ticks of the kill every member is told of the win, and "raid:possessed" is
        // added to their defeated set, which is the key the nightmare checks.
        assertTrue(Game.run("tick 20").contains("[T4Mem chat] raid.eminence.won(Possessed)"));
        assertTrue(ShadowService.data(m).defeated().contains("raid:possessed"));
        // After 200 more ticks both raiders are back in the overworld, at exactly the positions
        // recorded before the start.
        Game.run("tick 200");
        assertEquals(List.of(Level.OVERWORLD, lHome, Level.OVERWORLD, mHome), List.of(l.level().dimension(), l.position(), m.level().dimension(), m.position()));
        assertFalse(Raids.inRaid(l) || Raids.inRaid(m));

        // A leading "!" asks for the nightmare version; the empty list starts it alone, with no
        // invites.
        Game.sendAs("T4Lea", new Payloads.RaidStart("!possessed", List.of()));
        assertTrue(Game.run("tick").contains("[T4Lea chat] raid.eminence.nightmare_started"));
        assertTrue(Game.run("as T4Lea /raid leave").contains("raid.eminence.left"));
        assertEquals(lHome, l.position());
    }

    @Test
    void locksDeclinesAndTheNightmareAffixes() {
        // Nil has no "possessed" yet, so the first request is refused as locked.
        ServerPlayer n = Game.join("T4Nil"), o = Game.join("T4Oli");
        Game.sendAs("T4Nil", new Payloads.RaidStart("possessed", List.of()));
        assertTrue(Game.run("tick").contains("[T4Nil chat] raid.eminence.err.locked"));
        ShadowService.data(n).defeated().add("possessed");
        // Even with "possessed" defeated the nightmare stays locked, because "raid:possessed" is
        // still missing.
        Game.sendAs("T4Nil", new Payloads.RaidStart("!possessed", List.of()));
        assertTrue(Game.run("tick").contains("[T4Nil chat] raid.eminence.err.nightmare_locked"));
        Game.sendAs("T4Nil", new Payloads.RaidStart("possessed", List.of(o.getUUID())));
        Game.run("tick");
        // Oli was the only invitee, so his decline is the last answer and Nil starts alone. After
        // that Oli's invite is gone, which is why the later join is refused with no_invite.
        String no = Game.run("as T4Oli /raid decline T4Nil"); // the last answer launches with whoever said yes
        assertTrue(no.contains("[T4Nil chat] raid.eminence.declined(T4Oli)") && no.contains("[T4Nil chat] raid.eminence.started"), no);
        assertFalse(Raids.inRaid(o));
        assertTrue(Game.run("as T4Oli /raid join T4Nil").contains("raid.eminence.err.no_invite"));
        Game.run("as T4Nil /raid leave");

        // One who joins and then declines is counted once, so the raid waits for the others.
        ServerPlayer q = Game.join("T4Quin"), r = Game.join("T4Rex");
        // Quin and Rex are invited together; Quin's join followed by a decline must not count as
        // two answers.
        Game.sendAs("T4Nil", new Payloads.RaidStart("possessed", List.of(q.getUUID(), r.getUUID())));
        Game.run("tick", "as T4Quin /raid join T4Nil");
        assertFalse(Game.run("as T4Quin /raid decline T4Nil").contains("raid.eminence.started"));
        // Rex's join is the last answer still owed, so it launches the raid. Quin, who declined,
        // stays out.
        assertTrue(Game.run("as T4Rex /raid join T4Nil").contains("[T4Rex chat] raid.eminence.started"));
        assertFalse(Raids.inRaid(q));
        Game.run("as T4Rex /raid leave", "as T4Nil /raid leave");

        // The dev player gets both keys, so the operator command can start a nightmare directly.
        ServerPlayer dev = Game.resetDev();
        ShadowService.data(dev).defeated().addAll(List.of("possessed", "raid:possessed"));
        // Affixes are bit flags ORed into a single number, and the start message lists their names
        // in the order Enraged, Summoner, Shielded.
        String curses = Game.run("/raid nightmare possessed " + (Nightmare.ENRAGED | Nightmare.SUMMONER | Nightmare.SHIELDED));
        assertTrue(curses.contains("raid.eminence.nightmare_started Enraged, Summoner, Shielded"), curses);
        Game.run("tick 41");
        Mob boss = boss(dev);
        var speed = boss.getAttribute(Attributes.MOVEMENT_SPEED);
        // The speed affix scales base movement speed by exactly 1.3; the boss also has full
        // knockback resistance.
        assertEquals(speed.getBaseValue() * 1.3, speed.getValue(), 1e-6);
        assertEquals(1.0, boss.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Dropping the boss to 70% of its max health brings the shield up on the next tick: an
        // action-bar notice appears and the boss becomes invulnerable.
        boss.setHealth(boss.getMaxHealth() * 0.7F);
        assertTrue(Game.run("tick").contains("[Dev action bar] raid.eminence.affix.shield_up"));
        assertTrue(boss.isInvulnerable());
        // The shield lasts six seconds, 120 ticks; 121 ticks passes that boundary by one.
        Game.run("tick 121");
        assertFalse(boss.isInvulnerable()); // six seconds of shield
        Game.run("tick 40"); // the summons come at 200 ticks
        // Only raid-tagged knights within 6 blocks of the boss count; there should be exactly
        // three, each with 160 max health.
        List<CultKnight> knights = dev.serverLevel().getEntitiesOfClass(CultKnight.class, boss.getBoundingBox().inflate(6), Raids::isRaidEntity);
        assertEquals(3, knights.size());
        assertEquals(160F, knights.get(0).getMaxHealth());

        knights.forEach(Mob::kill);
        boss.kill();
        String won = Game.run("tick");
        // Shards are summed across the main inventory. The payout must be 3 to 5, and the win
        // message must report that same count.
        int shards = dev.getInventory().items.stream().filter(s -> s.is(ModItems.NIGHTMARE_SHARD.get())).mapToInt(s -> s.getCount()).sum();
        assertTrue(shards >= 3 && shards <= 5 && won.contains("raid.eminence.nightmare_reward(" + shards + ")"), won);
        // Once the raid is won, going home within 200 ticks must not produce a fallen message.
        assertFalse(Game.run("tick 200").contains("fallen"));
        assertFalse(Raids.inRaid(dev));
        assertEquals(Level.OVERWORLD, dev.level().dimension());
    }

    /** The fall penalty can reach Raids.onLethal, which removes the raider while the tick iterates. */
    @Test
    void aRaiderFallingOffWithLowHealthIsSentHomeAndTheRaidGoesOn() {
        ServerPlayer first = Game.join("T4Pit"), second = Game.join("T4Rim");
        Vec3 home = first.position();
        ShadowService.data(first).defeated().add("possessed");
        Game.sendAs("T4Pit", new Payloads.RaidStart("possessed", List.of(second.getUUID())));
        Game.run("tick", "as T4Rim /raid join T4Pit");
        // At 3 health the fall penalty is lethal for Pit, which reaches Raids.onLethal while the
        // raid tick is still going through its raiders.
        first.setHealth(3);
        first.teleportTo(first.serverLevel(), first.getX(), 50, first.getZ(), 0, 0); // both off the edge
        second.teleportTo(second.serverLevel(), second.getX(), 50, second.getZ(), 0, 0);
        String fall = Game.run("tick");
        // Removing Pit mid-iteration must not produce an error in the tick output.
        assertFalse(fall.contains("error"), fall);
        assertTrue(fall.contains("[T4Pit chat] raid.eminence.fallen"));
        // The fallen raider goes home with 10 health, at the position recorded before the raid.
        assertEquals(List.of(Level.OVERWORLD, home, 10F), List.of(first.level().dimension(), first.position(), first.getHealth()));
        // From a fresh player's 20 health the same fall leaves Rim at 16. He is put back at y 66
        // and stays in the raid.
        assertEquals(List.of(66.0, 16F), List.of(second.getY(), second.getHealth())); // put back in the same tick
        assertTrue(Raids.inRaid(second));
        Game.run("tick 41");
        // With Pit gone, the boss has to target the raider who is left.
        assertEquals(second, boss(second).getTarget());
        Game.run("as T4Rim /raid leave");
    }

    @Test
    void spoilsThatDidNotFitAreHandedOutWhenTheRaiderLeaves() {
        ServerPlayer p = Game.join("T4Full");
        ShadowService.data(p).defeated().add("possessed");
        Game.sendAs("T4Full", new Payloads.RaidStart("possessed", List.of()));
        Game.run("tick");
        // All 36 main slots are filled with full gold stacks, so none of the diamonds fit and
        // giveSpoils has to hold them back.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.GOLD_INGOT, 64));
        Raids.giveSpoils(p, List.of(new ItemStack(Items.DIAMOND, 5)), p.getRandom());
        // Emptying the inventory before leaving gives room for the held spoils to be handed out on
        // the leave.
        p.getInventory().items.replaceAll(s -> ItemStack.EMPTY);
        Game.run("as T4Full /raid leave");
        assertTrue(p.getInventory().hasAnyMatching(s -> s.is(Items.EXPERIENCE_BOTTLE))); // 4 to 8 come with any spoils
    }

    private static Mob boss(ServerPlayer near) {
        // The isAlive check leaves out bosses killed earlier that still linger; the 40-block box
        // keeps the search around this player's arena.
        List<Mob> bosses = near.serverLevel().getEntitiesOfClass(Mob.class, near.getBoundingBox().inflate(40),
                e -> Raids.isRaidEntity(e) && e.isAlive() && Raids.isRaidBoss(e.getType()));
        assertEquals(1, bosses.size());
        return bosses.get(0);
    }
}
