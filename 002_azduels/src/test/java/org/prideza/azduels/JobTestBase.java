package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the plug-in in the stand-in server as it loads it, with alice (op) and bob online.
 */
abstract class JobTestBase {

    @TempDir
    Path tempDir;
    Console c;

    @BeforeEach
    void start() throws Exception {
        c = new Console(new File("target/classes"), tempDir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        c.type("join alice", "join bob", "op alice");
    }

    @AfterEach
    void stop() {
        c.stop();
    }

    void restart() throws Exception {
        c.stop();
        start();
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    static void assertHas(List<String> out, String text) {
        assertTrue(has(out, text), "no \"" + text + "\" in " + out);
    }

    /** Arena "Arena1" from wand corners -10 60 -10 .. 10 70 10; its spawns are at y 71, above the box. */
    void arena() {
        c.type("alice /ds wand", "alice interact left -10 60 -10", "alice interact right 10 70 10", "alice /ds create Arena1");
    }

    /** alice challenges bob with the kit (and bet), bob accepts and the countdown runs out. */
    void duel(String kitAndBet) {
        c.type("alice /duel bob " + kitAndBet, "bob /duel accept alice", "tick 160");
    }

    /** Both fighters step down into the arena box, where hits count. */
    void intoArena() {
        c.type("alice move world 5 65 0", "bob move world -5 65 0");
    }
}
