/*
 * Checks the plug-in's life cycle. The first start must write the bundled files into the data
 * folder. Arenas, lobby, kit, wins, ban and sign set in one run must be read back after restart(),
 * which stops the server and starts a new one on the same temporary folder. A jar placed in the
 * extensions folder before start must be enabled with the plug-in and disabled when the server
 * stops.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.prideza.AzDuels.ext.SampleExtension;

/**
 * The plug-in starts with its bundled files, keeps its data over a stop and start, and loads
 * extension jars.
 */
class StartStopTest extends ServerTestBase {

    @Test
    void startWritesTheBundledFiles() throws Exception {
        start();
        // Each name must be a file in the data folder; the name is the assertion message, so a
        // failure says which file is missing.
        for (String name : new String[] {"config.yml", "messages.yml", "settings.yml", "scoreboard.yml", "tab.yml",
                "signs.yml", "join_queue.yml", "gui/arena_selector.yml", "gui/challenge_player.yml",
                "gui/confirmation.yml", "gui/leaderboard.yml", "gui/round_selector.yml"}) {
            assertTrue(new File(dataFolder(), name).isFile(), name);
        }
        assertTrue(c.getPlugin().isEnabled());
    }

    @Test
    void stopSavesAllDataForTheNextStart() throws Exception {
        start();
        arenas();
        // The lobby is shown unset first, so the teleport after restart proves it was saved rather
        // than defaulted.
        assertHas(type("admin /dueladmin lobby"), "[admin] ✘ ERROR - Lobby location is not set! Use /duel admin setlobby first.");
        assertHas(type("join alice", "admin give DIAMOND_SWORD", "admin /dueladmin kit create warrior",
                "admin tp world 30 64 30", "admin /dueladmin setlobby",
                "/dueladmin setwin alice", "/dueladmin punish alice 30",
                "block world 50 64 50 OAK_SIGN", "admin target 50 64 50", "admin /dueladmin addsign queue ring 0"),
                "[admin] ✔ SUCCESS - Lobby location set successfully!");
        // Players and the placed sign block are not carried over, so they are joined and placed
        // again below before the saved data is read.
        restart();
        type("join admin", "op admin", "join alice", "block world 50 64 50 OAK_SIGN");
        List<String> out = type("admin /dueladmin arena list", "admin /dueladmin lobby", "admin look",
                "papi alice %azduels_wins%", "/dueladmin checkban alice", "admin /kiteditor list admin",
                "alice interact right 50 64 50");
        assertHas(out, "[admin] ℹ INFO -   - ring [Enabled] [Ready]");
        assertHas(out, "[admin] ℹ INFO -   - pit [Enabled] [Ready]");
        assertHas(out, "[admin] ✔ SUCCESS - Teleported to lobby!");
        // "admin look" prints the admin's position, and 30 64 30 is where setlobby was typed.
        assertHas(out, "[admin] at world 30.0 64.0 30.0");
        assertHas(out, "[papi] 1");
        assertHas(out, "[console] alice is banned for");
        assertHas(out, "[admin] ℹ INFO - • warrior");
        // The sign record survived: clicking the same block again joins the queue for ring.
        assertHas(out, "[alice] ✔ SUCCESS - Joined queue for arena 'ring'!");
    }

    @Test
    void anExtensionJarIsLoadedEnabledAndDisabledAtStop() throws Exception {
        File extensions = new File(dataFolder(), "extensions");
        extensions.mkdirs();
        // The jar is built before start() so that the server finds it while loading. It holds a
        // plugin.yml naming the main class and that class's bytes, read from the test classpath.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(extensions, "sample.jar")));
             InputStream classFile = SampleExtension.class.getResourceAsStream("SampleExtension.class")) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: SampleExtension\nversion: '1.0'\nmain: " + SampleExtension.class.getName() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The entry path follows the package, with dots turned into slashes, so the class can
            // be found inside the jar.
            jar.putNextEntry(new JarEntry(SampleExtension.class.getName().replace('.', '/') + ".class"));
            jar.write(classFile.readAllBytes());
        }
        start();
        assertTrue(c.getServer().getPluginManager().isPluginEnabled("SampleExtension"));
        // The line comes from SampleExtension.onEnable, which calls AzDuels.getInstance(), so it
        // shows that the extension reached the running plug-in.
        assertHas(c.getServer().getPrinted(), "[console] SampleExtension enabled beside AzDuels");
        assertTrue(c.getPlugin().isEnabled());
        c.stop();
        // Stopping must disable the extension as well, not only the plug-in.
        assertFalse(c.getServer().getPluginManager().isPluginEnabled("SampleExtension"));
    }
}
