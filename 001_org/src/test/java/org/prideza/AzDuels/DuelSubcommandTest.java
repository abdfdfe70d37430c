/*
 * Checks that /duel subcommands reach their handlers: admin is forwarded to the admin command,
 * spectate stop ends spectating, and kits lists the kits. setUp joins three players and makes
 * alice an op. The spectating tests start an alice and bob duel, and carol right-clicks alice and
 * then clicks to spectate. Game mode and position are read from the server's Player objects.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /duel subcommands that other parts point users to: /duel admin, /duel spectate stop and /duel kits.
 */
class DuelSubcommandTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "op alice");
    }

    @Test
    void duelAdminGoesToTheAdminCommandForPlayersAndConsole() {
        // The same forward works for an op player and for the console, and the console's arena
        // list shows a1 enabled and ready.
        List<String> out = c.type("alice /duel admin arena create DUEL a1", "/duel admin arena list");
        assertTrue(has(out, "[alice] ✔ SUCCESS - Created DUEL arena 'a1'!"), out.toString());
        assertTrue(has(out, "[console] ") && has(out, "a1 [Enabled] [Ready]"), out.toString());

        // bob has no op, so the forwarded admin command refuses him.
        out = c.type("bob /duel admin reload");
        assertTrue(has(out, "[bob] You don't have permission to use admin commands!"), out.toString());
    }

    @Test
    void spectatorStopsWithDuelSpectateStop() {
        c.type("alice /dueladmin arena create DUEL a1", "alice /duel bob a1 1", "bob /duel accept");
        // The message after carol's click tells her the subcommand that stops spectating.
        List<String> out = c.type("carol rightclick alice", "carol click 41");
        assertTrue(has(out, "[carol] Use /duel spectate stop to stop spectating."), out.toString());

        out = c.type("carol /duel spectate stop");
        assertTrue(has(out, "[carol] You are no longer spectating."), out.toString());
        // Stopping must put carol back in SURVIVAL.
        assertEquals(GameMode.SURVIVAL, c.getServer().getPlayerExact("carol").getGameMode());
    }

    @Test
    void duelKitsListsTheKits() {
        List<String> out = c.type("bob /duel kits");
        assertTrue(has(out, "[bob] ℹ INFO - === AVAILABLE KITS ==="), out.toString());
        // Without the subcommand, "kits" would be taken as a player name.
        assertFalse(has(out, "Player not found"), out.toString());
    }

    @Test
    void aSpectatorWhoQuitsGetsTheirModeAndPlaceBack() {
        c.type("alice /dueladmin arena create DUEL a1", "alice /duel bob a1 1", "bob /duel accept",
                "carol tp world 50 64 50", "carol rightclick alice", "carol click 41");
        // The Player object is kept so it can still be read after carol quits.
        Player carol = c.getServer().getPlayerExact("carol");
        assertEquals(GameMode.SPECTATOR, carol.getGameMode());

        // Quitting while spectating must restore SURVIVAL and carol's earlier place, whose x of 50
        // came from her teleport before spectating.
        c.type("quit carol");
        assertEquals(GameMode.SURVIVAL, carol.getGameMode());
        assertEquals(50.0, carol.getLocation().getX());
    }
}
