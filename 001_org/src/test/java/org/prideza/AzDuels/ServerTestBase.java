package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the plug-in in the stand-in server, as the server loads it, in a fresh folder per test.
 */
abstract class ServerTestBase {

    @TempDir
    Path tempDir;

    Console c;

    Console start() throws Exception {
        // The update check at start reads latest.txt in the test folder, never the store.
        File config = new File(dataFolder(), "config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), Files.readString(Path.of("target/classes/config.yml"))
                    .replaceAll("url: .*", "url: \"" + tempDir.resolve("latest.txt").toUri() + "\""));
        }
        c = new Console(new File("target/classes"), tempDir.toFile(),
                new PrintStream(OutputStream.nullOutputStream()));
        return c;
    }

    /** Stops the running server and starts a new one on the same folder. */
    Console restart() throws Exception {
        c.stop();
        return start();
    }

    @AfterEach
    void stopServer() {
        if (c != null) {
            c.stop();
        }
    }

    List<String> type(String... lines) {
        return c.type(lines);
    }

    File dataFolder() {
        return new File(tempDir.toFile(), "plugins/AzDuels");
    }

    /** An op "admin" who makes a DUEL arena "ring" at the world spawn and an FFA arena "pit" at 200 64 200. */
    void arenas() {
        type("join admin", "op admin",
                "admin /dueladmin arena create DUEL ring",
                "admin tp world 200 64 200",
                "admin /dueladmin arena create FFA pit",
                "admin tp world 0.5 64 0.5");
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    static void assertHas(List<String> out, String text) {
        assertTrue(has(out, text), () -> "no line with \"" + text + "\" in\n" + String.join("\n", out));
    }

    static void assertOnce(List<String> out, String text) {
        assertEquals(1, out.stream().filter(l -> l.contains(text)).count(), () -> "\"" + text + "\" not once in\n" + String.join("\n", out));
    }

    static void assertHasNot(List<String> out, String text) {
        assertFalse(has(out, text), () -> "a line with \"" + text + "\" in\n" + String.join("\n", out));
    }
}
