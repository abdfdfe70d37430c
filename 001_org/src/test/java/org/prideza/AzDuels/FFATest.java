/*
 * Drives the FFA feature through scripted console lines: each test boots the server with start(),
 * usually sets up arenas with arenas(), then sends player commands through type() and checks the
 * returned output with assertHas. The assertions expect an FFA arena named pit whose spawn is at
 * 200 64 200, so joining moves a player there and leaving brings them back to where they stood.
 * Money, deaths and FFA membership stay in the server between type() calls, so the order of lines
 * within a test matters.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /ffa, the FFA screen, FFA deaths and quits, and /leavefight in FFA.
 */
class FFATest extends ServerTestBase {

    @Test
    void joinListAndLeave() throws Exception {
        start();
        arenas();
        // Placing alice at 50 64 50 before she joins gives a known spot for the leave check, which
        // expects her back there.
        type("join alice", "alice tp world 50 64 50");
        List<String> out = type("alice /ffa join pit", "alice /ffa list", "alice look");
        assertHas(out, "[alice] ✔ SUCCESS - Joined FFA arena: pit");
        assertHas(out, "[alice] - pit (1 players)");
        assertHas(out, "[alice] at world 200.0 64.0 200.0");
        // The second leave is the edge case: once out of the arena, leaving again must give an
        // error, not a second success.
        out = type("alice /ffa leave", "alice look", "alice /ffa leave");
        assertHas(out, "[alice] ✔ SUCCESS - Left FFA arena: pit");
        assertHas(out, "[alice] at world 50.0 64.0 50.0");
        assertHas(out, "[alice] ✘ ERROR - You are not in an FFA arena!");
    }

    @Test
    void aliasesStandForTheirSubcommand() throws Exception {
        start();
        arenas();
        type("join alice");
        // Each alias must give the same messages as its subcommand in joinListAndLeave, word for
        // word.
        List<String> out = type("alice /ffajoin pit", "alice /ffalist", "alice /ffaleave");
        assertHas(out, "[alice] ✔ SUCCESS - Joined FFA arena: pit");
        assertHas(out, "[alice] - pit (1 players)");
        assertHas(out, "[alice] ✔ SUCCESS - Left FFA arena: pit");
    }

    @Test
    void joinWithoutArenaOpensTheScreen() throws Exception {
        start();
        type("join alice");
        // Before arenas() there is nothing to offer, so joining without a name reports that
        // instead of opening an empty screen.
        assertHas(type("alice /ffa join"), "[alice] No FFA arenas are available!");
        arenas();
        List<String> out = type("alice /ffa join", "alice look");
        assertHas(out, "[alice] window: FFA Arena Selector");
        // Slot 0 holds the only arena as a diamond sword named after it; clicking it joins just as
        // the named command does.
        assertHas(out, "[alice]   0: DIAMOND_SWORD x1 \"pit\"");
        out = type("alice click 0");
        assertHas(out, "[alice] ✔ SUCCESS - Joined FFA arena: pit");
        assertHas(out, "[alice] You joined the FFA! Use /ffa leave to leave.");
    }

    @Test
    void aKillPaysTheKillerAndTheVictimComesBack() throws Exception {
        start();
        arenas();
        // Bob's 5 damage leaves alice at 15, so the later health 20.0 check shows she is healed
        // after her kill.
        type("join alice", "join bob", "alice /ffa join pit", "bob /ffa join pit", "bob hit alice 5");
        // 30 damage is more than a full 20 health, so one hit kills bob.
        List<String> out = type("alice hit bob 30", "money alice", "alice look");
        assertHas(out, "[alice] ✔ SUCCESS - You earned $10.00 for the kill!");
        assertHas(out, "[alice] ℹ INFO - alice killed bob!");
        assertHas(out, "[money] alice $10.00");
        assertHas(out, "health 20.0");
        // Bob is moved to 0 64 0 after respawning, so the location check can only pass if the
        // arena puts him back at its spawn.
        type("bob respawn", "bob tp world 0 64 0");
        // 60 ticks give the delayed return to the arena time to run before bob is looked at.
        out = type("tick 60", "bob look");
        assertHas(out, "[bob] ℹ INFO - Respawned in FFA arena!");
        assertHas(out, "[bob] at world 200.0 64.0 200.0");
        assertHas(out, "[bob]   Deaths: 1");
    }

    @Test
    void leavefightLeavesTheArena() throws Exception {
        start();
        arenas();
        type("join alice", "alice /ffa join pit");
        // The first /leavefight leaves FFA as /ffa leave would; the second finds no fight of any
        // kind.
        List<String> out = type("alice /leavefight", "alice /leavefight");
        assertHas(out, "[alice] ✔ SUCCESS - Left FFA arena: pit");
        assertHas(out, "[alice] ✘ ERROR - You are not in any fight!");
    }

    @Test
    void aQuitDropsTheFFAPlace() throws Exception {
        start();
        arenas();
        // Joining pit again succeeding after the quit and rejoin shows the quit removed alice from
        // the arena.
        type("join alice", "alice /ffa join pit", "quit alice", "join alice");
        List<String> out = type("alice /ffa join pit");
        assertHas(out, "[alice] ✔ SUCCESS - Joined FFA arena: pit");
    }
}
