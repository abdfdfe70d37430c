/*
 * Checks that each storage backend (json, yaml, sqlite) keeps the plug-in's data across a restart,
 * by running a Console twice over one temporary folder. The first run writes a config.yml that
 * chooses the backend, builds the Desert arena from MAKE_ARENA, and adds a kit, a queue and player
 * data, then stops. The second run reads it all back through commands, a window and the
 * %azduels_kit_elo_archer% placeholder. A second test deletes an arena and a kit before the stop
 * and checks that neither returns.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Console;

/** Start and stop, and what each storage.type keeps across a restart. */
class StorageTest {

    @TempDir
    Path dir;

    private Console start() throws Exception {
        // Both start() calls in a test share the same temp folder, which is what carries data from
        // one run to the next; printed output goes to a null stream, so only the returned lines
        // are checked.
        return new Console(new File("target/classes"), dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
    }

    /**
     * alice, made operator, takes the wand and selects two corners, left at 10 64 10 and right at
     * -30 66 -10, then creates Desert from them.
     */
    private static final String[] MAKE_ARENA = {
        "join alice", "op alice", "alice /ds wand", "alice interact left 10 64 10",
        "alice interact right -30 66 -10", "alice /ds create Desert"};

    @ParameterizedTest
    @ValueSource(strings = {"json", "yaml", "sqlite"})
    void eachBackendKeepsArenasKitsQueuesAndPlayerData(String type) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/AzDuels"));
        // The config holds only storage.type, so the chosen backend is the single setting the test
        // fixes.
        Files.writeString(data.resolve("config.yml"), "storage:\n  type: " + type + "\n");

        Console c = start();
        c.type(MAKE_ARENA);
        // The arena is toggled (later shown as "Enabled: No"), the sword and 3 apples are saved as
        // kit Archer with a BOW icon and bound by a window click, a queue with a 50 bet is
        // created, and alice gets 3 wins, 1234 elo and requests toggled off.
        c.type("alice /ds toggle Desert",
                "alice give IRON_SWORD", "alice give GOLDEN_APPLE 3", "alice /ds savekit Archer",
                "alice /ds kiticon Archer BOW",
                "alice /ds bind Archer", "alice click 0 left", "alice close",
                "alice /ds createqueue archer 50",
                "alice /ds edit alice add wins 3", "alice /ds setelo alice archer 1234", "alice /duel toggle");
        c.stop();
        // After the first stop, these default files must exist beside config.yml.
        for (String file : new String[]{"messages.yml", "gui/duel_request.yml", "gui/kit_selector.yml", "gui/arena_binding.yml"}) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }

        c = start();
        List<String> out = c.type("join alice", "join bob", "op alice",
                "alice /ds info desert", "alice /ds list", "alice /duel stats",
                "papi alice %azduels_kit_elo_archer%", "alice /duel toggle",
                "alice /ds loadkit bob archer", "bob look", "alice /duel bob", "alice look", "alice close",
                // The arena's borders are kept too: a hit inside counts, one from outside does not
                "alice /ds toggle desert", "alice /duel bob nodebuff", "bob /duel accept alice", "tick 200",
                "bob hit alice 2", "bob tp world 50 67 0", "bob hit alice 2", "alice look");
        c.stop();

        assertTrue(out.contains("[alice] Enabled: No"), out::toString);
        assertTrue(out.contains("[alice] Spawn 1: Set") && out.contains("[alice] Spawn 2: Set"), out::toString);
        // Before the YAML queue mend this line read "QUEUE null": the bet's '.' split the section
        assertTrue(out.contains("[alice] QUEUE archer ($50.0) In Queue: 0 In Match: 0"), out::toString);
        assertTrue(out.contains("[alice] Wins: 3"), out::toString);
        assertTrue(out.contains("[papi] 1234"), out::toString);
        // alice toggles requests again in the second run, so "enabled" here proves that the first
        // run's toggle off was kept.
        assertTrue(out.contains("[alice] Duel requests: enabled"), out::toString);
        // Only the end of bob's inventory line is matched, so the slots before 1 are not checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[bob] inventory:") && l.endsWith("1=IRON_SWORD x1, 2=GOLDEN_APPLE x3]")),
                out::toString);
        String icon = out.stream().filter(l -> l.contains("BOW")).findFirst().orElse("");
        // The first printed line naming BOW must be the kit's icon, listed as "archer" and
        // available in the one arena it was bound to.
        assertTrue(icon.contains("\"archer\"") && icon.contains("Available in 1 arenas"), out::toString);
        // bob's first 2-damage hit lands inside the arena (20 to 18); from x=50, outside the
        // corners from -30 to 10, the hit is cancelled, so alice stays at 18.
        assertTrue(out.contains("[alice] (damage cancelled)") && out.contains("[alice] at world -20.0 67.0 0.0, health 18.0, SURVIVAL"),
                out::toString);
    }

    @ParameterizedTest
    @ValueSource(strings = {"json", "yaml", "sqlite"})
    void eachBackendForgetsADeletedArenaAndKit(String type) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/AzDuels"));
        Files.writeString(data.resolve("config.yml"), "storage:\n  type: " + type + "\n");

        Console c = start();
        c.type(MAKE_ARENA);
        // The deletes use lower-case names for Desert and Boxing, so they only work if those
        // lookups ignore case.
        c.type("alice give BOW", "alice /ds savekit Boxing", "alice /ds delete desert", "alice /ds deletekit boxing");
        c.stop();

        c = start();
        List<String> out = c.type("join alice", "op alice", "alice /ds info desert", "alice /ds loadkit boxing");
        c.stop();
        // Only the last two lines are compared, so the output of join and op before them does not
        // matter.
        assertEquals(List.of("[alice] Arena 'desert' does not exist!", "[alice] Kit 'boxing' does not exist!"),
                out.subList(out.size() - 2, out.size()));
    }
}
