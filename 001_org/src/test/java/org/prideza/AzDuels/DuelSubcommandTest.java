package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /duel subcommands that other parts point users to: /duel admin and /duel spectate stop.
 */
class DuelSubcommandTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "op alice");
    }

    @Test
    void duelAdminGoesToTheAdminCommandForPlayersAndConsole() {
        List<String> out = c.type("alice /duel admin arena create DUEL a1", "/duel admin arena list");
        assertTrue(has(out, "[alice] ✔ SUCCESS - Created DUEL arena 'a1'!"), out.toString());
        assertTrue(has(out, "[console] ") && has(out, "a1 [Enabled] [Ready]"), out.toString());

        out = c.type("bob /duel admin reload");
        assertTrue(has(out, "[bob] You don't have permission to use admin commands!"), out.toString());
    }

    @Test
    void spectatorStopsWithDuelSpectateStop() {
        c.type("alice /dueladmin arena create DUEL a1", "alice /duel bob a1 1", "bob /duel accept");
        List<String> out = c.type("carol rightclick alice", "carol click 41");
        assertTrue(has(out, "[carol] Use /duel spectate stop to stop spectating."), out.toString());

        out = c.type("carol /duel spectate stop");
        assertTrue(has(out, "[carol] You are no longer spectating."), out.toString());
        assertEquals(GameMode.SURVIVAL, c.getServer().getPlayerExact("carol").getGameMode());
    }
}
