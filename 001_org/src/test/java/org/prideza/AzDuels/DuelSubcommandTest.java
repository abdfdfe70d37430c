package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * /duel subcommands that other parts point users to: /duel admin and /duel spectate stop.
 */
class DuelSubcommandTest {

    @TempDir
    Path tempDir;
    private Console c;

    @BeforeEach
    void start() throws Exception {
        c = new Console(new File("target/classes"), tempDir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        c.type("join alice", "join bob", "join carol", "op alice");
    }

    @AfterEach
    void stop() {
        c.stop();
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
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
