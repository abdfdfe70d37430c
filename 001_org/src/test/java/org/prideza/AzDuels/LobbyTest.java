package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /dueladmin setlobby and lobby, and the lobby kept in the data folder.
 */
class LobbyTest extends ServerTestBase {

    @Test
    void lobbyIsSetUsedAndKeptAcrossRestart() throws Exception {
        start();
        List<String> out = type("join alice", "op alice", "alice /dueladmin lobby",
                "alice tp world 5 70 -5", "alice /dueladmin setlobby");
        assertTrue(out.contains("[alice] ✘ ERROR - Lobby location is not set! Use /duel admin setlobby first."), out.toString());
        assertTrue(out.contains("[alice] ✔ SUCCESS - Lobby location set successfully!"), out.toString());

        restart();
        out = type("join alice", "op alice", "alice /dueladmin lobby", "alice look");
        assertTrue(out.contains("[alice] ✔ SUCCESS - Teleported to lobby!"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[alice] at world 5.0 70.0 -5.0")), out.toString());
    }
}
