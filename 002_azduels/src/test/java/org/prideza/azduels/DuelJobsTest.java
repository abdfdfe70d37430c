/*
 * Runs whole duels by typing console commands as the players and checking the lines each one sees,
 * with Arena1 built before every test. The usual order is challenge, accept, tick through the
 * countdown, then intoArena so that hits land inside the box. The end-of-duel checks depend on
 * that order. Stats are read back through the papi placeholders. Where a test restarts, it checks
 * what was written to disk.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /duel <player> through the screens, accept and decline, the countdown, the end of a duel with
 * Elo, stats and bet, /leavefight, quits, blocked commands and the PvP rules.
 */
class DuelJobsTest extends JobTestBase {

    @BeforeEach
    void setUp() {
        // Without a free arena an accept is refused, as the carol and dave test shows while Arena1
        // is still held.
        arena();
    }

    @Test
    void duelRequestThroughKitSelectorAndRequestScreen() {
        // With no kit on the command, /duel opens the kit selector first, titled with the target's
        // name.
        assertHas(c.type("alice /duel bob"), "[alice] window: Select Kit - Duel bob");
        // Slot 0 holds nodebuff, and the request screen named after target and kit is expected
        // once a tick has passed.
        assertHas(c.type("alice click 0", "tick"), "[alice] window: Duel bob - nodebuff");
        List<String> out = c.type("alice click 10");
        assertHas(out, "[alice] Duel request sent to bob!");
        assertHas(out, "[bob] alice has challenged you to a duel! Type /duel accept alice to accept.");
    }

    @Test
    void declineTellsBothAndLeavesNoRequest() {
        // With the request format on, bob's notice carries clickable accept and deny parts, which
        // the output shows as click targets.
        c.getPlugin().getConfig().set("duel-request-format.enabled", true);
        assertHas(c.type("alice /duel bob nodebuff"), "[bob] [ACCEPT] [DENY] <click: /duel accept alice> <click: /duel decline alice>");
        List<String> out = c.type("bob /duel decline alice");
        assertHas(out, "[bob] You declined the duel request.");
        assertHas(out, "[alice] bob declined your duel request.");
        // A decline removes the request, so a later accept finds nothing to accept.
        assertHas(c.type("bob /duel accept alice"), "[bob] You have no duel request from alice.");
    }

    @Test
    void acceptCountdownAndDeathEndTheDuelWithEloStatsAndBet() {
        // Both players start with 500 and the bet is 100, so the winner should end at 600 and the
        // loser at 400.
        c.type("money alice 500", "money bob 500", "alice /duel bob nodebuff 100", "bob /duel accept alice");
        // 160 ticks cover the whole countdown, from the first title to GO!.
        List<String> out = c.type("tick 160");
        assertHas(out, "[bob] title: 5 | subtitle: The duel is starting...");
        assertHas(out, "[bob] title: GO! | subtitle: Fight!");

        // The fighters stand above the box at the start, and hits only count once both are inside
        // it.
        intoArena();
        // 30 damage is more than the 20 health a player has, so bob dies and the duel ends.
        out = c.type("alice hit bob 30");
        assertHas(out, "[alice] VICTORY! You beat bob (+25 elo)");
        assertHas(out, "[bob] DEFEAT! You lost to alice (-25 elo)");
        assertHas(c.type("money alice", "money bob"), "[money] alice $600.00");
        assertHas(c.type("money bob"), "[money] bob $400.00");
        // Kit elo starts at 1000 and moves by 25, giving 1025 for the winner and 975 for the
        // loser.
        assertHas(c.type("papi alice %azduels_kit_elo_nodebuff% %azduels_wins%"), "[papi] 1025 1");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff% %azduels_losses%"), "[papi] 975 1");
        // Once the 120-tick end countdown is over, alice is back at the configured lobby at 0 64
        // 0.
        assertHas(c.type("tick 120", "alice look"), "[alice] at world 0.0 64.0 0.0");
    }

    @Test
    void betIsNotPaidWhenTheLoserCannotPay() {
        // Alice has nothing, so when she loses, the 100 bet is neither taken from her nor paid to
        // bob.
        c.type("money alice 0", "money bob 50");
        duel("nodebuff 100");
        intoArena();
        c.type("bob hit alice 30");
        assertHas(c.type("money alice", "money bob"), "[money] bob $50.00");
        assertHas(c.type("money alice"), "[money] alice $0.00");
    }

    @Test
    void leavefightGivesTheDuelToTheOpponent() {
        assertHas(c.type("alice /leavefight"), "[alice] You are not in a duel!");
        // 60 ticks fall inside the countdown, so the duel exists but has not begun.
        c.type("alice /duel bob nodebuff", "bob /duel accept alice", "tick 60");
        assertHas(c.type("bob /leavefight"), "[bob] Your duel has not started yet!");
        // By now 160 ticks have passed in all, so the countdown is over and leaving counts as a
        // loss.
        c.type("tick 100");
        List<String> out = c.type("bob /leavefight");
        assertHas(out, "[bob] You left the fight and lost the duel.");
        assertHas(out, "[alice] bob left the fight. You win!");
        assertHas(c.type("papi alice %azduels_wins%"), "[papi] 1");
    }

    @Test
    void quitInAStartedDuelLetsTheOpponentWin() {
        duel("nodebuff");
        // Once the fight has started, even /duel subcommands are blocked for the fighters.
        assertHas(c.type("bob /duel stats"), "[bob] You cannot use commands during a duel!");
        List<String> out = c.type("quit bob");
        assertHas(out, "[alice] You won! bob disconnected.");
        assertHas(c.type("papi alice %azduels_kit_wins_nodebuff%"), "[papi] 1");
    }

    @Test
    void commandsAreBlockedInADuelExceptLeavefightAndOpDuelAdmin() {
        duel("nodebuff");
        assertHas(c.type("bob /kits"), "[bob] You cannot use commands during a duel! Use /leavefight to give up.");
        // Alice is op, so /ds still works during her duel.
        assertHas(c.type("alice /ds list"), "[alice] === Arenas ===");
        assertHas(c.type("bob /leavefight"), "[bob] You left the fight and lost the duel.");
    }

    @Test
    void pvpCountsOnlyInsideTheArenaOnceTheDuelHasStarted() {
        c.type("alice /duel bob nodebuff", "bob /duel accept alice", "tick 60");
        // Before the start, every damage is cancelled, player hits and fall damage alike.
        assertHas(c.type("alice hit bob 5"), "[bob] (damage cancelled)");
        assertHas(c.type("bob hurt fall 5"), "[bob] (damage cancelled)");
        c.type("tick 100");
        intoArena();
        assertFalse(has(c.type("alice hit bob 5"), "cancelled"));
        assertFalse(has(c.type("bob shoot alice 5"), "cancelled"));
        // x 50 lies outside the box, which spans -10 to 10, so hits in both directions are
        // cancelled again.
        c.type("alice move world 50 65 0");
        assertHas(c.type("alice hit bob 5"), "[bob] (damage cancelled)");
        assertHas(c.type("bob hit alice 5"), "[alice] (damage cancelled)");
    }

    // A duel on "NoDebuff" kept its kit stats under that spelling, which nothing saves or shows.
    @Test
    void kitStatsOfAMixedCaseKitNameAreKeptAndSaved() throws Exception {
        // The kit is typed in mixed case, yet the stats must land under the lower-case key that
        // the placeholders read.
        duel("NoDebuff");
        intoArena();
        c.type("alice hit bob 30");
        assertHas(c.type("papi alice %azduels_kit_wins_nodebuff% %azduels_kit_elo_nodebuff%"), "[papi] 1 1025");
        // The restart keeps the data folder, so bob's figures here can only come from saved data.
        restart();
        assertHas(c.type("papi bob %azduels_kit_losses_nodebuff% %azduels_kit_elo_nodebuff%"), "[papi] 1 975");
    }

    // The loser was shown the win change instead of the loss applied.
    @Test
    void loserIsShownTheLossChange() {
        // The loss change is 10 while the win change stays at 25, so bob goes from 1000 to 990 and
        // must be told -10.
        c.getPlugin().getConfig().set("settings.elo-change.loss", 10);
        duel("nodebuff");
        intoArena();
        List<String> out = c.type("alice hit bob 30");
        assertHas(out, "[bob] DEFEAT! You lost to alice (-10 elo)");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff%"), "[papi] 990");
    }

    // The loser's respawn never went to the lobby.
    @Test
    void loserRespawnsAtTheLobby() {
        // The lobby is set at 30 64 30 so that it can be told apart from the world spawn.
        c.type("alice tp world 30 64 30", "alice /ds setlobby");
        duel("nodebuff");
        intoArena();
        c.type("alice hit bob 30");
        assertHas(c.type("bob respawn", "bob look"), "[bob] at world 30.0 64.0 30.0");
        // Used up by that respawn: a later death elsewhere respawns normally
        c.type("bob tp world 5 64 5", "bob hurt void 30");
        // A plain death respawns at the world spawn, 0.5 64 0.5.
        assertHas(c.type("bob respawn", "bob look"), "[bob] at world 0.5 64.0 0.5");
    }

    // A quit during the countdown left the other player stuck in the duel.
    @Test
    void quitDuringTheCountdownEndsTheDuel() {
        c.type("alice /duel bob nodebuff", "bob /duel accept alice", "tick 60");
        List<String> out = c.type("quit bob");
        assertHas(out, "[alice] You won! bob disconnected.");
        // 200 ticks run past any pending countdown, after which alice can use commands again and
        // the arena is free.
        c.type("tick 200");
        assertHas(c.type("alice /kits"), "[alice] window: Select Kit");
        assertHas(c.type("alice /ds info Arena1"), "[alice] In Use: No");
    }

    @Test
    void quitBeforeTheTeleportEndsTheDuelOnce() {
        // Bob quits 10 ticks after accepting, before the fighters are moved, and the 200 ticks
        // that follow would show any second ending.
        c.type("alice /duel bob nodebuff", "bob /duel accept alice", "tick 10", "quit bob", "tick 200");
        // One win and no loss show that the duel ended exactly once.
        assertHas(c.type("papi alice %azduels_wins% %azduels_losses%"), "[papi] 1 0");
        assertHas(c.type("alice look"), "[alice] at world 0.0 64.0 0.0");
    }

    @Test
    void arenaIsNotGivenToAnotherDuelDuringTheEndCountdown() {
        c.type("join carol", "join dave");
        duel("nodebuff");
        intoArena();
        // The kill starts the end countdown, and during it carol challenges dave.
        c.type("alice hit bob 30", "carol /duel dave nodebuff");
        assertHas(c.type("dave /duel accept carol"), "[dave] No arenas are available right now!");
        c.type("tick 120");
        // After 120 ticks Arena1 is released.
        assertHas(c.type("alice /ds info Arena1"), "[alice] In Use: No");
    }

    @Test
    void noOneIsPutIntoTwoDuels() {
        // A second arena is made so that bob's refusal below comes from alice being busy, not from
        // a lack of arenas.
        c.type("join carol", "alice interact left 40 60 40", "alice interact right 60 70 60", "alice /ds create Arena2");
        // Alice has a request pending to bob but accepts carol's, so she is in a duel with carol
        // first.
        c.type("alice /duel bob nodebuff", "carol /duel alice nodebuff", "alice /duel accept carol");
        assertHas(c.type("bob /duel accept alice"), "[bob] That player is already in a duel!");
        // Alice's quit ends only the duel with carol.
        assertHas(c.type("tick 10", "quit alice"), "[carol] You won! alice disconnected.");
    }
}
