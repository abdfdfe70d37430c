/*
 * Checks the stats screen opened by right-clicking another player: its title and items, that slot
 * 39 moves on to the arena picker, that slot 49 closes it, and that slot 41 obeys the spectator
 * setting at click time.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Right-clicking a player opens their stats screen (PlayerStatsGUI) with Duel, Spectate and Close
 * buttons.
 */
class PlayerStatsScreenTest extends ServerTestBase {

    @Test
    void rightClickingAPlayerOpensTheirStats() throws Exception {
        start();
        arenas();
        // Setwin gives bob one win, which the emerald item then shows as "Wins: 1".
        type("join alice", "join bob", "/dueladmin setwin bob");
        List<String> out = type("alice rightclick bob", "alice look");
        assertHas(out, "[alice] window: bob's Stats (54 slots)");
        assertHas(out, "EMERALD x1 \"Wins: 1\"");
        assertHas(out, "39: DIAMOND_SWORD x1 \"Duel bob\"");

        out = type("alice click 39", "alice look");
        assertHas(out, "[alice] window: Select Arena (54 slots)");
        assertHas(out, "\"ring\"");

        // The screen is reopened after closing, so slot 49 is clicked on the stats screen and not
        // on the arena picker.
        type("alice close", "alice rightclick bob");
        type("alice click 49");
        assertHasNot(type("alice look"), "[alice] window:");
    }

    @Test
    void aRefusedSpectateIsNotReportedAsStarted() throws Exception {
        start();
        arenas();
        type("join alice", "join bob", "alice /duel bob ring 1", "bob /duel accept", "tick 120");
        // The setting is changed in the live config after start, so the spectate button must read
        // it at the moment it is clicked.
        c.getPlugin().getConfig().set("spectator.enabled", false);
        type("join carol", "carol rightclick alice");
        List<String> out = type("carol click 41", "carol look");
        assertHas(out, "[carol] Spectating is currently disabled!");
        assertHasNot(out, "You are now spectating");
        assertHasNot(out, "SPECTATOR");
    }
}
