/*
 * Writes a settings.yml before start so that each death sound shows up as a logger warning naming
 * the sound. A handler on the plugin's logger collects those warnings. setUp then gives alice op,
 * creates arena a1, and runs a one-round duel past its countdown, which both tests start from. One
 * test checks the score lines; the other matches a pvp kill and a fall to their configured sounds.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What a duel shows its players: the sidebar and tab list, and the death messages with their sounds.
 */
class DuelDisplayTest extends ServerTestBase {

    /**
     * Only warnings starting with this text are collected. The rest of each message is the sound
     * name that was played.
     */
    private static final String PREFIX = "Invalid sound name in settings.yml: ";
    private final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // Sound names no server knows, so each sound played is logged with its name.
        Path settings = dataFolder().toPath().resolve("settings.yml");
        // The data folder may not exist before the server starts, so its directories are created
        // first.
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "death_messages:\n  enabled: true\n  sounds:\n    enabled: true\n"
                + "    pvp_death: PVP_DEATH_SOUND\n    natural_death: NATURAL_DEATH_SOUND\n");
        // start() has to come after the file is written so the settings are read. It also has to
        // come before the handler is added, since the plugin's logger is reached through c.
        start();
        c.getPlugin().getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith(PREFIX)) warnings.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        type("join alice", "join bob", "op alice", "alice /dueladmin arena create DUEL a1",
                "alice /duel bob a1 1", "bob /duel accept", "tick 120");
    }

    @Test
    void sidebarAndTabShowTheOpponentScore() {
        List<String> out = c.type("alice look");
        assertTrue(out.contains("[alice]   Score: 0 - 0"), out.toString());
        assertTrue(out.contains("[alice] tab footer: Round 1/1 Score 0-0"), out.toString());
        // A placeholder name left unreplaced would show up in the output, so its absence proves
        // the score was substituted.
        assertHasNot(out, "opponent_score");
    }

    @Test
    void killAndFallPlayTheirOwnSounds() {
        List<String> out = c.type("bob hit alice 25", "tick 10");
        assertTrue(out.contains("[alice] alice was slain by bob"), out.toString());
        assertEquals(List.of(PREFIX + "PVP_DEATH_SOUND"), warnings);

        // The list is cleared so that only the second duel's sound is checked. alice respawns and
        // challenges again because the first duel ended with her death.
        warnings.clear();
        c.type("alice respawn", "alice /duel bob a1 1", "bob /duel accept", "tick 120", "alice hurt FALL 25", "tick 10");
        assertEquals(List.of(PREFIX + "NATURAL_DEATH_SOUND"), warnings);
    }
}
