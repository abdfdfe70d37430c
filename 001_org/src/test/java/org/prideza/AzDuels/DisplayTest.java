/*
 * Checks what players see through a "look" line, and placeholder values through a "papi" line.
 * duelAliceAgainstBob builds the running duel that three tests share; most tests call arenas()
 * first because that duel queues on 'ring'. The sidebar and tab tests tick before looking, and the
 * screen tests follow a right-click or command with a click and a look.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The sidebar and tab lines, the %azduels_...% placeholders, the leaderboard screen and spectating.
 */
class DisplayTest extends ServerTestBase {

    private void duelAliceAgainstBob() {
        // The 25 ticks after bob joins the queue let the duel begin, so later looks show the Duel
        // sidebar and the placeholders report it.
        type("join alice", "join bob", "alice /duel createqueue ring", "bob /duel joinqueue ring", "tick 25");
    }

    @Test
    void sidebarAndTabFollowTheState() throws Exception {
        start();
        arenas();
        type("join alice");
        // The 40 ticks let the sidebar and tab lines refresh before the look reads them. The same
        // wait follows the FFA join.
        List<String> out = type("tick 40", "alice look");
        assertHas(out, "[alice] sidebar: AzDuels");
        assertHas(out, "[alice]   Player: alice");
        assertHas(out, "[alice] tab header: AzDuels / Welcome, alice");
        assertHas(out, "[alice] tab footer: Wins: 0 Losses: 0 / Online: 2");
        out = type("alice /ffa join pit", "tick 40", "alice look");
        assertHas(out, "[alice] sidebar: FFA");
        assertHas(out, "[alice]   Arena: pit");
        assertHas(out, "[alice] tab header: FFA / Arena: pit");
        assertHas(out, "[alice] list name: [FFA] alice");
    }

    @Test
    void duelSidebarNamesTheOpponent() throws Exception {
        start();
        arenas();
        duelAliceAgainstBob();
        List<String> out = type("tick 40", "alice look");
        assertHas(out, "[alice] sidebar: Duel");
        assertHas(out, "[alice]   Opponent: bob");
        assertHas(out, "[alice]   Arena: ring");
        assertHas(out, "[alice]   Round: 1/1");
        assertHas(out, "[alice] tab header: Duel / vs bob in ring");
    }

    @Test
    void placeholdersGiveStatsAndTheDuel() throws Exception {
        start();
        arenas();
        type("join carol", "/dueladmin setwin carol");
        // The expected "1 false carol" is carol's one win from setwin, then not in a duel, then
        // carol first on the wins list, where she is the only player with a win.
        assertHas(type("papi carol %azduels_wins% %azduels_in_duel% %azduels_top_wins_1%"), "[papi] 1 false carol");
        duelAliceAgainstBob();
        assertHas(type("papi alice %azduels_opponent% %azduels_arena% %azduels_in_duel% %azduels_active_duels%"),
                "[papi] bob ring true 1");
    }

    @Test
    void leaderboardScreenListsTheTopPlayers() throws Exception {
        start();
        type("join alice", "/dueladmin setwin alice");
        List<String> out = type("alice /duel top", "alice look");
        assertHas(out, "[alice] Opening leaderboard...");
        assertHas(out, "[alice] window: Duel Leaderboard");
        assertHas(out, "\"#1 alice\" [Wins: 1");
        // The console is refused because the leaderboard is a window. An op player gets the
        // window.
        assertHas(type("/dueladmin leaderboard"), "[console] This command can only be used by players!");
        type("op alice");
        assertHas(type("alice /dueladmin leaderboard", "alice look"), "[alice] window: Duel Leaderboard");
    }

    @Test
    void spectatingADuelFromTheStatsScreen() throws Exception {
        start();
        arenas();
        duelAliceAgainstBob();
        type("join carol", "carol rightclick alice");
        // The click follows carol's right-click on alice. assertOnce also fails if the spectate
        // message appears twice.
        List<String> out = type("carol click 41", "carol look");
        assertOnce(out, "[carol] You are now spectating alice's duel!");
        assertHas(out, "SPECTATOR");
        // bob leaving ends the duel, and carol must be told that the spectating is over.
        out = type("bob /leavefight");
        assertHas(out, "[carol] The duel you were spectating has ended.");
    }
}
