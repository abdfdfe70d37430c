/*
 * Covers what happens on join and quit, on the autosave timer, and when a world loads after the
 * plug-in has started. Files are read straight from the temporary data folder to see what was
 * written. restart starts the console again on the same folder.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Join and quit handling, autosave and a world that loads after start.
 */
class ServerEventsTest extends JobTestBase {

    @Test
    void joinSendsToTheLobby() {
        // Bob is moved away from the lobby first, so the teleport on join can be seen.
        c.type("alice tp world 30 64 30", "alice /ds setlobby", "bob tp world 9 64 9", "quit bob");
        assertHas(c.type("join bob"), "[bob] Teleported to the lobby.");
        assertHas(c.type("bob look"), "[bob] at world 30.0 64.0 30.0");
    }

    @Test
    void quitLeavesTheQueueAndSavesThePlayer() throws Exception {
        // The quit must both empty the queue and write bob's new elo.
        c.type("bob /queue nodebuff", "alice /ds setelo bob nodebuff 1300", "quit bob");
        assertFalse(has(c.type("alice /queue nodebuff"), "Match found"));
        String saved = Files.readString(new File(tempDir.toFile(), "plugins/AzDuels/playerdata.yml").toPath());
        assertTrue(saved.contains("elo: 1300"), saved);
    }

    @Test
    void autosaveWritesPlayerDataEveryInterval() throws Exception {
        // A player who joined is kept in memory only, until the next save
        c.type("join carol");
        File data = new File(tempDir.toFile(), "plugins/AzDuels/playerdata.yml");
        // 5990 ticks after the join no save has happened, and 20 more bring one, so the interval
        // falls between the two.
        c.type("tick 5990");
        assertFalse(data.exists() && Files.readString(data.toPath()).contains("name: carol"));
        c.type("tick 20");
        assertTrue(Files.readString(data.toPath()).contains("name: carol"));
    }

    @Test
    void arenasInAWorldThatLoadsLaterGetTheirSpawnsAndCornersBack() throws Exception {
        // The world command creates a second world, and the arena Far is built in it.
        c.type("world arenas", "alice tp arenas 0 64 0", "alice /ds wand",
                "alice interact left -10 60 -10", "alice interact right 10 70 10", "alice /ds create Far");
        restart();
        // After the restart that world is not loaded, so Far is incomplete.
        assertHas(c.type("alice /ds info Far"), "[alice] Complete: No");
        c.type("world arenas");
        assertHas(c.type("alice /ds info Far"), "[alice] Complete: Yes");
        // Spawn 1 is at -5 71 0, above the box.
        assertHas(c.type("alice /ds tp Far 1", "alice look"), "[alice] at arenas -5.0 71.0 0.0");
        // Its corners come back too: a hit from outside the box is cancelled, and the next stop keeps them
        duel("nodebuff");
        // At x 50 bob is outside the box, so his hit on alice is cancelled.
        c.type("bob tp arenas 50 67 0");
        assertHas(c.type("bob hit alice 2"), "[alice] (damage cancelled)");
        restart();
        // The corners are still in arenas.json after the last stop.
        assertTrue(Files.readString(tempDir.resolve("plugins/AzDuels/arenas.json")).contains("corner1"));
    }
}
