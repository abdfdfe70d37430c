/*
 * Plays whole 1v1 duels on a scripted server and checks rounds, forfeits, stats, wagers, results
 * screens, the lobby return and the arena reset. setUp builds arena a1 with a sword kit, sets a
 * lobby, and funds both players. startDuel challenges, accepts and waits out the countdown. Most
 * tests then type hits, leaves or quits and read the output, balances and placeholder stats.
 * Assertions print the whole output when they fail.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A 1v1 duel from the countdown to its end: rounds, forfeits, stats, bet, results and lobby.
 */
class DuelMatchTest extends ServerTestBase {

    /**
     * Order matters. alice stands at 100 64 200 when a1 is created, holds the sword when the kit
     * is made, and is back at 0 64 0 when the lobby is set. Each player holds $1000 for the wager
     * tests.
     */
    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "op alice",
                "alice tp world 100 64 200", "alice /dueladmin arena create DUEL a1",
                "alice give diamond_sword", "alice /dueladmin kit create sword", "alice /dueladmin bindkit sword a1",
                "alice tp world 0 64 0", "alice /dueladmin setlobby",
                "money alice 1000", "money bob 1000");
    }

    /** alice challenges bob, bob accepts, and the countdown runs out. */
    private void startDuel(int rounds) {
        // The 120 ticks cover the countdown: the movement test shows play still held after 119
        // ticks and FIGHT on the 120th.
        c.type("alice /duel bob a1 " + rounds, "bob /duel accept", "tick 120");
    }

    @Test
    void bestOfThreePlayedToTheEnd() throws Exception {
        // The apple is bob's own item. It must be replaced by the kit during the duel and come
        // back after the duel ends.
        c.type("bob give apple");
        startDuel(3);
        assertTrue(has(c.type("bob look"), "[bob] inventory: [0=DIAMOND_SWORD x1]"));

        // 30 damage is more than the 20 health, so bob dies and round 1 goes to alice.
        List<String> out = c.type("alice hit bob 30", "tick 5");
        assertTrue(has(out, "[bob] Round 1 to alice - Score: alice 1:0 bob"), out.toString());
        assertTrue(has(out, "[bob] alice won round 1!"), out.toString());

        // After 55 more ticks round 2 has begun, with bob back at the arena spawn 110 64 200 at
        // full health.
        out = c.type("tick 55", "bob look");
        assertTrue(has(out, "[bob] Round 2 - Score: alice 1:0 bob"), out.toString());
        assertTrue(has(out, "[bob] at world 110.0 64.0 200.0, health 20.0, SURVIVAL"), out.toString());

        // bob's hit of 8 leaves alice at 12 of 20, which the results screen must show. alice's
        // kill makes the score 2-0 and ends the best of three, so both players see DUEL RESULTS
        // and bob is back in the lobby with his apple.
        out = c.type("tick 120", "bob hit alice 8", "alice hit bob 30", "tick 5", "bob look", "alice look", "alice click 25", "alice look",
                "papi alice %azduels_wins% %azduels_losses%", "papi bob %azduels_wins% %azduels_losses%");
        assertTrue(has(out, "[alice] ✔ SUCCESS - You won the duel against bob (2-0)!"), out.toString());
        assertTrue(has(out, "[bob] alice won the duel!"), out.toString());
        assertTrue(has(out, "[alice] window: DUEL RESULTS") && has(out, "[bob] window: DUEL RESULTS"), out.toString());
        assertTrue(has(out, "[bob] at world 0.0 64.0 0.0, health 20.0, SURVIVAL"), out.toString());
        assertTrue(has(out, "[bob] inventory: [0=APPLE x1]"), out.toString());
        // The results screen shows health and items as the duel ended, not as restored.
        assertTrue(has(out, "alice (Winner)\" [, Health: 12.0/20.0"), out.toString());
        assertTrue(has(out, "[alice] window: bob's Inventory") && has(out, "[alice]   0: DIAMOND_SWORD"), out.toString());
        // The papi lines give wins then losses: alice 1 0 and bob 0 1.
        assertTrue(out.contains("[papi] 1 0") && out.contains("[papi] 0 1"), out.toString());
    }

    @Test
    void bothStakeTheQueueWagerAndTheWinnerIsPaidThePot() throws Exception {
        // Both players queue for a1 with a 100 wager, and the kill moves the stake: alice 1000 +
        // 100 = 1100, bob 1000 - 100 = 900.
        c.type("alice /duel createqueue a1 100", "bob /duel createqueue a1 100", "tick 120");
        List<String> out = c.type("alice hit bob 30", "money alice", "money bob");
        assertTrue(has(out, "[money] alice $1100.00") && has(out, "[money] bob $900.00"), out.toString());
        assertFalse(has(out, "draw"), out.toString());
    }

    @Test
    void movementAndPvpAreHeldDuringTheCountdown() {
        c.type("alice /duel bob a1 1", "bob /duel accept");
        // During the 119 countdown ticks the move is cancelled, and both hits are cancelled, which
        // gives exactly two damage cancels.
        List<String> out = c.type("bob move world 111 64 200", "alice hit bob 5", "tick 119", "alice hit bob 5");
        assertTrue(has(out, "[bob] (move cancelled)"), out.toString());
        assertEquals(2, out.stream().filter(l -> l.equals("[bob] (damage cancelled)")).count(), out.toString());

        // The 120th tick ends the countdown, so the same move and hit now go through.
        out = c.type("tick 1", "bob move world 111 64 200", "alice hit bob 5");
        assertTrue(has(out, "[bob] FIGHT!"), out.toString());
        assertFalse(has(out, "cancelled"), out.toString());
    }

    @Test
    void quitInTheRoundBreakCountsAsForfeit() {
        startDuel(3);
        // bob is dead after round 1 when alice, who won it, quits
        List<String> out = c.type("alice hit bob 30", "quit alice", "tick 1");
        assertTrue(has(out, "[bob] alice left the game. You win by forfeit!"), out.toString());
        assertTrue(has(out, "[bob] ✔ SUCCESS - You won the duel against alice (2-1)!"), out.toString());

        // After rejoining, alice has a leave count of 1 from the quit, and bob has a win. The new
        // challenge starting shows that the arena and both players were freed.
        out = c.type("join alice", "op alice", "alice /dueladmin checkban alice", "papi bob %azduels_wins%",
                "alice /duel bob a1 1", "bob /duel accept");
        assertTrue(out.contains("[alice] ℹ INFO - Leave count: 1"), out.toString());
        assertTrue(out.contains("[papi] 1"), out.toString());
        assertTrue(has(out, "[bob] ⚔ Duel Started! ⚔"), out.toString());
    }

    @Test
    void duelLeaveForfeitsAndFreesTheArena() {
        startDuel(1);
        // A /duel leave forfeits, counts one leave for bob, and logs the forfeit to the console.
        List<String> out = c.type("bob /duel leave", "alice /dueladmin checkban bob");
        assertTrue(has(out, "[bob] ✘ ERROR - You have forfeited the duel!"), out.toString());
        assertTrue(out.contains("[alice] ℹ INFO - Leave count: 1"), out.toString());
        assertTrue(has(out, "[console] [DUEL] alice won against bob by forfeit!"), out.toString());

        // A new duel on a1 starting at once shows the forfeit freed the arena.
        out = c.type("alice /duel bob a1 1", "bob /duel accept");
        assertTrue(has(out, "[bob] ⚔ Duel Started! ⚔"), out.toString());
    }

    @Test
    void arenaIsResetFromItsSnapshotWhenTheDuelEnds() {
        // The wand's left and right clicks mark the corners 98 63 198 and 112 66 202 around the
        // arena spawn, and re-creating a1 takes that area as its snapshot.
        c.type("alice tp world 100 64 200", "alice /azduels ar wand", "alice hold 1",
                "alice interact left 98 63 198", "alice interact right 112 66 202", "alice /azduels ar create a1",
                "alice tp world 0 64 0");
        startDuel(1);
        // A stone put inside the area during the duel must be gone once bob's leave ends it.
        c.type("block world 105 64 200 STONE", "bob /duel leave");
        assertEquals(Material.AIR, c.getServer().getWorld("world").getBlockAt(105, 64, 200).getType());
    }

    @Test
    void leaveFightWhileDeadBetweenRoundsForfeitsTheMatch() {
        startDuel(3);
        c.type("alice hit bob 30");
        // bob is dead after round 1. Leaving then must end the match at 2-0 with no round 2, send
        // him to the lobby at full health, and count one leave.
        List<String> out = c.type("bob /leavefight", "tick 60", "bob look", "alice /dueladmin checkban bob");
        assertTrue(has(out, "[alice] ✔ SUCCESS - You won the duel against bob (2-0)!"), out.toString());
        assertFalse(has(out, "Round 2"), out.toString());
        assertTrue(has(out, "[bob] at world 0.0 64.0 0.0, health 20.0, SURVIVAL"), out.toString());
        assertTrue(out.contains("[alice] ℹ INFO - Leave count: 1"), out.toString());
    }

    @Test
    void queueWagerIsNoBetWhenOneCannotCoverIt() throws Exception {
        // bob holds only $50, below the 100 wager, so no money moves and both balances stay as
        // they were.
        c.type("money bob 50", "alice /duel createqueue a1 100", "bob /duel createqueue a1 100", "tick 120");
        List<String> out = c.type("bob hit alice 30", "money alice", "money bob");
        assertTrue(has(out, "[money] alice $1000.00") && has(out, "[money] bob $50.00"), out.toString());
    }

    @Test
    void arrowsAreHeldDuringTheCountdownToo() {
        c.type("alice /duel bob a1 1", "bob /duel accept");
        // A shot during the countdown is cancelled like a melee hit, so bob's health stays at 20.
        List<String> out = c.type("alice shoot bob 5", "bob look");
        assertTrue(out.contains("[bob] (damage cancelled)"), out.toString());
        assertTrue(has(out, "health 20.0"), out.toString());
    }
}
