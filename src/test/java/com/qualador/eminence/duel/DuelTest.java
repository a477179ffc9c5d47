/*
 * Drives duels from start to finish through the Game harness. Each test joins players and sends
 * DuelChallenge and DuelAnswer payloads as those players. It then advances the server with tick
 * commands and checks the chat, title and action-bar lines that the commands return. The pair
 * helper builds the shared starting state, so the stake indices (1 for the first player's
 * diamonds, 0 for the second player's gold) depend on the order of its give commands. Stakes are
 * followed three ways: held in escrow while the duel runs, voided when a staked stack changes
 * before the answer, and paid to the winner.
 */
package com.qualador.eminence.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Duels, from the challenge with stakes to the result, and the rules of the ring. */
class DuelTest {
    @Test
    void aStakedOneRoundDuelIsWonByDowningTheOpponentAndPaysBothStakes() {
        // pair returns only the first player, so the second one is looked up by name.
        ServerPlayer a = pair("T4Ann", "T4Bob");
        ServerPlayer b = Game.player("T4Bob");
        // Round index 0 and minute index 0 come back as 1 round and 1 minute in the received
        // message below. The stake list holds inventory indices, and index 1 is the stack of 3
        // diamonds.
        Game.sendAs("T4Ann", new Payloads.DuelChallenge(b.getUUID(), new DuelRules(0, 0, 0, 0, DuelItems.ALL), List.of(1)));
        assertTrue(Game.run("tick").contains("[T4Bob chat] duel.eminence.received(T4Ann, 1, 1)"));
        // Accepting carries the answerer's own stake, here index 0, which holds the 2 gold ingots.
        Game.sendAs("T4Bob", new Payloads.DuelAnswer(a.getUUID(), true, List.of(0)));
        assertTrue(Game.run("tick").contains("[T4Ann chat] duel.eminence.started(T4Bob, 1)"));
        assertTrue(a.getInventory().getItem(1).isEmpty() && b.getInventory().getItem(0).isEmpty()); // in escrow
        // The fight title only arrives after a 60-tick countdown, which the ring test also relies
        // on when it expects blows to do nothing before then.
        assertTrue(Game.run("tick 60").contains("[T4Bob title] duel.eminence.fight"));

        String fight = "";
        // Output from all three attack-and-wait rounds is joined, because the round_won title can
        // show up after any of them. The sword at index 0 is the selected item.
        for (int i = 0; i < 3; i++) fight += Game.run("as T4Ann attack " + b.getId(), "tick 10");
        assertTrue(fight.contains("[T4Ann title] duel.eminence.round_won"), fight);
        assertTrue(b.isAlive() && Duels.inDuel(b)); // the lethal blow is swallowed
        // A one-round duel ends with that round, so the victory title follows after another 60
        // ticks.
        assertTrue(Game.run("tick 60").contains("[T4Ann title] duel.eminence.victory"));
        assertFalse(Duels.inDuel(a));
        // The winner gets his 3 escrowed diamonds back plus the loser's 2 gold ingots, and the
        // loser is left with none.
        assertEquals(List.of(3, 2), List.of(count(a, Items.DIAMOND), count(a, Items.GOLD_INGOT)));
        assertEquals(0, count(b, Items.GOLD_INGOT));
        // Both players' duel records are updated, counting a win for one and a loss for the other.
        assertEquals(List.of(1, 1), List.of(ShadowService.data(a).duelWins(), ShadowService.data(b).duelLosses()));
    }

    @Test
    void challengesAreDeclinedVoidedByAMovedStakeOrForfeited() {
        ServerPlayer a = pair("T4Cid", "T4Dee");
        ServerPlayer b = Game.player("T4Dee");
        // Rules arrive wrapped into range: round index -1 is 5 rounds, minute index 4 is 3 minutes.
        Game.sendAs("T4Cid", new Payloads.DuelChallenge(b.getUUID(), new DuelRules(-1, 4, 0, 0, DuelItems.ALL), List.of()));
        assertTrue(Game.run("tick").contains("duel.eminence.received(T4Cid, 5, 3)"));
        // Declining by command sends a message to each side.
        String no = Game.run("as T4Dee /duel decline");
        assertTrue(no.contains("[T4Dee chat] duel.eminence.declined_you") && no.contains("[T4Cid chat] duel.eminence.declined(T4Dee)"), no);
        // Once declined, the challenge is gone, so a late acceptance finds nothing to answer and
        // gets err.none.
        Game.sendAs("T4Dee", new Payloads.DuelAnswer(a.getUUID(), true, List.of()));
        assertTrue(Game.run("tick").contains("[T4Dee chat] duel.eminence.err.none"));

        Game.sendAs("T4Cid", new Payloads.DuelChallenge(b.getUUID(), DuelRules.DEFAULT, List.of(1)));
        Game.run("tick");
        a.getInventory().getItem(1).shrink(1); // one staked diamond leaves before the answer: the deal is void
        Game.sendAs("T4Dee", new Payloads.DuelAnswer(a.getUUID(), true, List.of(0)));
        String moved = Game.run("tick");
        // A changed stake cancels the deal, and both players are told.
        assertTrue(moved.contains("[T4Cid chat] duel.eminence.err.stake_changed") && moved.contains("[T4Dee chat] duel.eminence.err.stake_changed"), moved);
        assertFalse(Duels.inDuel(a));
        // The answerer's 2 gold ingots stay in his inventory because the void deal never took them
        // into escrow.
        assertEquals(2, count(b, Items.GOLD_INGOT));

        // After one diamond was removed, the challenger has 2 diamonds left at index 1, and they
        // are staked again.
        Game.sendAs("T4Cid", new Payloads.DuelChallenge(b.getUUID(), DuelRules.DEFAULT, List.of(1)));
        Game.run("tick");
        Game.sendAs("T4Dee", new Payloads.DuelAnswer(a.getUUID(), true, List.of(0)));
        Game.run("tick");
        // Forfeiting gives the other player the win even at a 0 to 0 score, with forfeit given as
        // the reason.
        String ff = Game.run("as T4Cid /duel forfeit");
        assertTrue(ff.contains("[T4Dee subtitle] duel.eminence.final(0, 0, duel.eminence.end.forfeit)")
                && ff.contains("[T4Dee title] duel.eminence.victory"), ff);
        // The winner holds the challenger's 2 remaining diamonds and his own 2 gold ingots.
        assertEquals(List.of(2, 2), List.of(count(b, Items.DIAMOND), count(b, Items.GOLD_INGOT)));
        // After the duel ends, forfeiting again is refused because the player is no longer in a
        // duel.
        assertTrue(Game.run("as T4Cid /duel forfeit").contains("duel.eminence.err.not_in_duel"));
    }

    @Test
    void theRingFreezesTheCountdownBansItemsKeepsOutsidersOffAndPullsBackOrEndsOnLeaving() {
        ServerPlayer a = pair("T4Eve", "T4Fin");
        // The third player stands 2 blocks from the challenger and plays the outsider who is not
        // part of the duel.
        ServerPlayer b = Game.player("T4Fin"), c = Game.join("T4Gus");
        c.teleportTo(a.serverLevel(), a.getX() - 2, 64, a.getZ(), 0, 0);
        Game.run("as T4Gus give netherite_sword");
        // DuelItems.ALL is a bit mask, and clearing the SWORDS bit bans swords while every other
        // group stays allowed.
        Game.sendAs("T4Eve", new Payloads.DuelChallenge(b.getUUID(), new DuelRules(0, 0, 0, 0, DuelItems.ALL & ~(1 << DuelItems.SWORDS)), List.of()));
        Game.run("tick");
        Game.sendAs("T4Fin", new Payloads.DuelAnswer(a.getUUID(), true, List.of()));
        Game.run("tick", "as T4Fin slot 1", "as T4Eve slot 2"); // gold and diamonds in hand: no weapon at all
        // The duelists stand 6 blocks apart, so cx lies 3 blocks from each of them. The distance
        // checks below measure from this midpoint.
        double cx = (a.getX() + b.getX()) / 2;
        assertTrue(Game.run("as T4Eve attack " + b.getId()).contains("health 20.0 -> 20.0")); // frozen countdown
        // After the 60-tick countdown, slot 1 (1-based hotbar numbering) puts the netherite sword
        // back into the challenger's hand.
        Game.run("tick 60", "as T4Eve slot 1");
        assertTrue(Game.run("as T4Eve attack " + b.getId()).contains("health 20.0 -> 20.0")); // swords are banned
        assertTrue(Game.run("as T4Gus attack " + a.getId()).contains("health 20.0 -> 20.0")); // outsiders don't land hits
        assertTrue(Game.run("as T4Fin attack " + a.getId()).contains("health 20.0 -> 19.0")); // what is no weapon is always allowed

        // Moving 16 blocks from the centre takes the player past the 12-block ring, and the next
        // tick pulls him back with an edge warning.
        b.teleportTo(b.serverLevel(), cx + 16, 64, b.getZ(), 0, 0);
        assertTrue(Game.run("tick").contains("[T4Fin action bar] duel.eminence.edge"));
        assertTrue(Math.abs(b.getX() - cx) <= 11.01, "pulled back one block inside the 12-block ring: " + b.getX());
        // At 40 blocks from the centre the player is not pulled back. The duel ends with left as
        // the reason, and neither player is in a duel afterwards.
        b.teleportTo(b.serverLevel(), cx + 40, 64, b.getZ(), 0, 0);
        assertTrue(Game.run("tick").contains("[T4Eve subtitle] duel.eminence.final(0, 0, duel.eminence.end.left)"));
        assertFalse(Duels.inDuel(a) || Duels.inDuel(b));
    }

    /**
     * Only the main inventory list is counted, not armor or the offhand, and matching stacks in
     * different slots are added together.
     */
    private static int count(ServerPlayer p, Item item) {
        return p.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Two fresh players six blocks apart; the first holds a netherite sword and 3 diamonds (slot 2), the second 2 gold ingots. */
    private static ServerPlayer pair(String first, String second) {
        // Both players join fresh, and the second one is placed 6 blocks along +x from the first,
        // at y 64.
        ServerPlayer a = Game.join(first), b = Game.join(second);
        b.teleportTo(a.serverLevel(), a.getX() + 6, 64, a.getZ(), 0, 0);
        // The give order fills inventory indices 0, 1 and 0 in turn: the first player gets the
        // sword then the diamonds, and the second gets the gold.
        Game.run("as " + first + " give netherite_sword", "as " + first + " give diamond 3", "as " + second + " give gold_ingot 2");
        return a;
    }
}
