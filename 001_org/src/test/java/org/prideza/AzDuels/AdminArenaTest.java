/*
 * Drives /dueladmin arena, spawn and kit-binding commands through a scripted server, asserting on
 * the chat lines that type() returns, each prefixed with the receiving player in brackets. Several
 * tests call restart() partway through and then repeat a command or a look. This proves the change
 * was written to the data folder and read back, not only held in memory. After a restart, the
 * admin is joined and opped again before any command is sent.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /dueladmin arena create|delete|seticon|enable|disable|list, teleport, center, setspawn, bindkit
 * and listboundkits.
 */
class AdminArenaTest extends ServerTestBase {

    @Test
    void arenaCreateRefusesDuplicatesAndUnknownTypes() throws Exception {
        start();
        type("join admin", "op admin");
        // The second create differs only in the type's letter case and must fail as a duplicate.
        // CUBE is neither FFA nor DUEL, so box is never made and the list counts one arena.
        List<String> out = type("admin /dueladmin arena create DUEL ring", "admin /dueladmin arena create duel ring",
                "admin /dueladmin arena create CUBE box", "admin /dueladmin arena list");
        assertHas(out, "[admin] ✔ SUCCESS - Created DUEL arena 'ring'! Arena is ready for duels.");
        assertHas(out, "[admin] ℹ INFO - Spawn2: 10.5, 64.0, 0.5 in world");
        assertHas(out, "[admin] ✘ ERROR - Arena already exists!");
        assertHas(out, "[admin] ✘ ERROR - Invalid arena type! Use FFA or DUEL.");
        assertHas(out, "[admin] ✔ SUCCESS - Available Arenas (1):");
        assertHasNot(out, "box");
    }

    @Test
    void deletedArenaStaysGoneAfterARestart() throws Exception {
        start();
        arenas();
        // Deleting pit twice gives success and then not-found, and the Arenas/pit folder must be
        // gone from disk.
        List<String> out = type("admin /dueladmin arena delete pit", "admin /dueladmin arena delete pit");
        assertHas(out, "[admin] ✔ SUCCESS - Deleted arena 'pit'!");
        assertHas(out, "[admin] ✘ ERROR - Arena not found!");
        assertFalse(new File(dataFolder(), "Arenas/pit").exists());
        // After the restart only one arena is listed, so reloading the files does not bring pit
        // back.
        restart();
        out = type("join admin", "op admin", "admin /dueladmin arena list");
        assertHas(out, "[admin] ✔ SUCCESS - Available Arenas (1):");
        assertHasNot(out, "pit");
    }

    @Test
    void arenaIconIsKeptAndShownInTheArenaSelector() throws Exception {
        start();
        arenas();
        // seticon is refused while the admin's hand is empty. Once give puts a DIAMOND_SWORD in
        // hand, that item becomes ring's icon.
        assertHas(type("admin /dueladmin arena seticon ring"), "[admin] ✘ ERROR - You must hold an item to set as the arena icon!");
        assertHas(type("admin give DIAMOND_SWORD", "admin /dueladmin arena seticon ring"),
                "[admin] ✔ SUCCESS - Set icon for arena 'ring' to DIAMOND_SWORD!");
        restart();
        // After the restart, /duel bob opens the selector, and look shows slot 0 holding the sword
        // named ring, proving the icon was saved.
        List<String> out = type("join admin", "join bob", "admin /duel bob", "admin look");
        assertHas(out, "[admin]   0: DIAMOND_SWORD x1 \"ring\"");
    }

    @Test
    void disabledArenaRefusesDuelsUntilEnabled() throws Exception {
        start();
        arenas();
        type("join bob");
        // A second disable reports the arena already disabled. Bob's accept of a duel on ring is
        // then refused, and no duel starts.
        List<String> out = type("admin /dueladmin arena disable ring", "admin /dueladmin arena disable ring",
                "admin /duel bob ring 1", "bob /duel accept");
        assertHas(out, "[admin] ℹ INFO - Arena 'ring' is already disabled!");
        assertHas(out, "[bob] ✘ ERROR - Arena 'ring' is not available right now!");
        assertHasNot(out, "Duel Started");
        // Once ring is enabled again, the same request and accept start the duel.
        out = type("admin /dueladmin arena enable ring", "admin /duel bob ring 1", "bob /duel accept");
        assertHas(out, "[admin] ✔ SUCCESS - Arena 'ring' has been enabled!");
        assertHas(out, "[bob] ⚔ Duel Started! ⚔");
    }

    @Test
    void teleportGoesToTheCenterSetByCenter() throws Exception {
        start();
        arenas();
        // The center is set at 20 70 20 and the admin then moves away. teleport must land exactly
        // on 20.0 70.0 20.0, and an unknown arena name gives not-found.
        List<String> out = type("admin tp world 20 70 20", "admin /dueladmin center ring", "admin tp world 0 64 0",
                "admin /dueladmin teleport ring", "admin look", "admin /dueladmin teleport nowhere");
        assertHas(out, "[admin] ✔ SUCCESS - Teleported to arena 'ring'!");
        assertHas(out, "[admin] at world 20.0 70.0 20.0");
        assertHas(out, "[admin] ✘ ERROR - Arena not found!");
    }

    @Test
    void setspawnMovesWhereDuelsAndFfaPutPlayers() throws Exception {
        start();
        arenas();
        // The two DUEL spawns sit nine blocks apart on x. ring with no number shows the usage
        // line, 3 is rejected, and the FFA arena pit takes a single spawn without a number.
        List<String> out = type("admin tp world 20 70 20", "admin /dueladmin setspawn ring 1",
                "admin tp world 29 70 20", "admin /dueladmin setspawn ring 2",
                "admin /dueladmin setspawn ring", "admin /dueladmin setspawn ring 3",
                "admin tp world 210 65 210", "admin /dueladmin setspawn pit");
        assertHas(out, "[admin] Usage for DUEL arena: /duel admin setspawn <arenaname> <1|2>");
        assertHas(out, "[admin] ✘ ERROR - Invalid spawn number! Use 1 or 2.");
        assertHas(out, "[admin] ✔ SUCCESS - Set FFA spawn for arena 'pit'!");
        restart();
        // After the restart the challenger alice stands on spawn 1, bob on spawn 2 and carol on
        // pit's FFA spawn, so all three were saved.
        out = type("join alice", "join bob", "join carol", "alice /duel bob ring 1", "bob /duel accept",
                "carol /ffa join pit", "alice look", "bob look", "carol look");
        assertHas(out, "[alice] at world 20.0 70.0 20.0");
        assertHas(out, "[bob] at world 29.0 70.0 20.0");
        assertHas(out, "[carol] at world 210.0 65.0 210.0");
    }

    @Test
    void bindkitBindsOnceAndTogglesOff() throws Exception {
        start();
        arenas();
        type("admin give DIAMOND_SWORD", "admin /dueladmin kit create sword", "admin /dueladmin kit create bow");
        // bow cannot take ring once sword holds it, while sword may bind to both ring and pit. axe
        // was never created. The order of ring and pit in listboundkits is not fixed, so the
        // assert below only checks that each name appears.
        List<String> out = type("admin /dueladmin bindkit sword ring", "admin /dueladmin bindkit bow ring",
                "admin /dueladmin bindkit sword pit", "admin /dueladmin bindkit axe ring",
                "admin /dueladmin listboundkits sword");
        assertHas(out, "[admin] ✔ SUCCESS - Bound kit 'sword' to arena 'ring'!");
        assertHas(out, "[admin] ✘ ERROR - Arena 'ring' is already bound to kit 'sword'.");
        assertHas(out, "[admin] ✘ ERROR - Kit 'axe' not found!");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[admin] ℹ INFO - Kit 'sword' is bound to: ")
                && l.contains("ring") && l.contains("pit")), out.toString());
        restart();
        // After the restart, repeating bindkit sword ring unbinds it, so the command toggles.
        // listboundkits with no name lists each bound kit, now only sword: pit.
        out = type("join admin", "op admin", "admin /dueladmin bindkit sword ring", "admin /dueladmin listboundkits",
                "admin /dueladmin listboundkits bow");
        assertHas(out, "[admin] ✔ SUCCESS - Unbound kit 'sword' from arena 'ring'!");
        assertHas(out, "[admin] ℹ INFO -   sword: pit");
        assertHas(out, "[admin] ℹ INFO - Kit 'bow' is not bound to any arenas.");
    }

    @Test
    void deletedArenaWithAFlatFileBesideItsFolderStaysGone() throws Exception {
        start();
        arenas();
        // pit was loaded from a flat file and saved since, so both exist
        Files.copy(new File(dataFolder(), "Arenas/pit/arena.yml").toPath(), new File(dataFolder(), "Arenas/pit.yml").toPath());
        assertHas(type("admin /dueladmin arena delete pit"), "[admin] ✔ SUCCESS - Deleted arena 'pit'!");
        assertFalse(new File(dataFolder(), "Arenas/pit.yml").exists());
        restart();
        assertHasNot(type("join admin", "op admin", "admin /dueladmin arena list"), "pit");
    }
}
