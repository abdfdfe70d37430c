/*
 * Covers /azupdate info and toggle for an op and for the console, and its refusal for a player who
 * is not an op. The toggle writes updater.enabled to config.yml and a restart reads it back, so
 * toggling again after the restart turns notices on.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * /azupdate info and toggle, and who may use /azupdate. The check itself is in UpdateCheckTest.
 */
class UpdateCommandTest extends ServerTestBase {

    @Test
    void infoShowsTheVersionAndToggleIsKept() throws Exception {
        start();
        type("join admin", "op admin");
        assertHas(type("admin /azupdate info"), "[admin] Current Version: 1.0");
        assertHas(type("admin /azupdate toggle"), "[admin] Update notifications disabled!");
        // The file is read from disk, not from the live config, to prove that the toggle was
        // saved.
        assertFalse(YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml")).getBoolean("updater.enabled"));

        restart();
        assertHas(type("/azupdate toggle"), "[console] Update notifications enabled!");
    }

    @Test
    void onlyAdminsMayUseIt() throws Exception {
        start();
        type("join bob");
        // A player without permission must be refused, offered no completions, and the check must
        // never begin.
        List<String> out = type("bob /azupdate check", "bob tab /azupdate t");
        assertHas(out, "[bob] You don't have permission to use this command!");
        assertHas(out, "[bob] tab: []");
        assertHasNot(out, "Checking for updates");
    }
}
