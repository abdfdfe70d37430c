/*
 * Checks admin commands that change player records: stats set by hand, duel bans and reload.
 * Results are read back through chat replies and PlaceholderAPI expansions typed as "papi <player>
 * <text>". Two tests edit the YAML files on disk before /dueladmin reload. This shows which values
 * are re-read from the files and which ones live on in the running plug-in.
 */
package org.prideza.AzDuels;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /dueladmin setwin, setloss, resetstats, punish, checkban, unban, leaderboard and reload.
 */
class AdminPlayerTest extends ServerTestBase {

    @Test
    void statsAreSetByHandAndReset() throws Exception {
        start();
        type("join admin", "op admin", "join bob");
        // Two setwin calls and one setloss give wins 2 and losses 1. The best streak reads 2
        // because both wins came before the loss. The unknown name nobody gives player-not-found.
        List<String> out = type("admin /dueladmin setwin bob", "admin /dueladmin setwin bob", "admin /dueladmin setloss bob",
                "admin /dueladmin setwin nobody", "papi bob %azduels_wins% %azduels_losses% %azduels_best_streak%");
        assertHas(out, "[admin] ✔ SUCCESS - Added 1 win to bob's stats!");
        assertHas(out, "[admin] ✔ SUCCESS - Added 1 loss to bob's stats!");
        assertHas(out, "[admin] ✘ ERROR - Player not found!");
        assertHas(out, "[papi] 2 1 2");
        // resetstats from the console sets both counters back to 0.
        out = type("/dueladmin resetstats bob", "papi bob %azduels_wins% %azduels_losses%");
        assertHas(out, "[console] Reset stats for bob!");
        assertHas(out, "[papi] 0 0");
    }

    @Test
    void punishCheckbanAndUnban() throws Exception {
        start();
        type("join admin", "op admin", "join bob");
        // "soon" is not a number of minutes and is rejected. The ban of 10 is reported to bob
        // himself, and checkban shows no leaves counted.
        List<String> out = type("admin /dueladmin punish bob soon", "admin /dueladmin punish bob 10",
                "admin /dueladmin checkban bob");
        assertHas(out, "[admin] ✘ ERROR - Invalid time format!");
        assertHas(out, "[bob] ✘ ERROR - You have been banned from dueling for 10 minutes!");
        // the minutes left are rounded down, so a fresh 10-minute ban reads 9 or 10
        assertHas(out, "[admin] ℹ INFO - bob is banned for ");
        assertHas(out, "[admin] ℹ INFO - Leave count: 0");
        // unban tells bob directly, and checkban afterwards finds no ban.
        out = type("admin /dueladmin unban bob", "admin /dueladmin checkban bob");
        assertHas(out, "[bob] ✔ SUCCESS - You have been unbanned from dueling!");
        assertHas(out, "[admin] ✔ SUCCESS - bob is not banned.");
    }

    @Test
    void reloadReadsTheConfigAndKeepsTheData() throws Exception {
        start();
        arenas();
        // The duel between alice and carol starts and 120 ticks pass, so after the reload alice's
        // hit lands in a running duel. bob's win, bob's ban, ring's disabled state and pit's
        // deletion are all set before the files change.
        type("join alice", "join carol", "alice /duel carol ring 1", "carol /duel accept", "tick 120",
                "join bob", "admin /dueladmin setwin bob", "admin /dueladmin punish bob 30",
                "admin /dueladmin arena disable ring", "admin /dueladmin arena delete pit");
        Path config = dataFolder().toPath().resolve("config.yml");
        // Both text edits must appear after reload, while every value set above must survive it.
        Files.writeString(config, Files.readString(config).replace("No FFA arenas are available!", "Nothing open."));
        Path messages = dataFolder().toPath().resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("was slain by", "fell to"));
        List<String> out = type("admin /dueladmin reload", "bob /ffa join", "papi bob %azduels_wins%",
                "/dueladmin checkban bob", "/dueladmin arena list", "alice hit carol 30", "tick 5");
        assertHas(out, "[alice] carol fell to alice");
        assertHas(out, "[admin] ✔ SUCCESS - AzDuels configuration reloaded successfully!");
        assertHas(out, "[bob] Nothing open.");
        assertHas(out, "[papi] 1");
        assertHas(out, "[console] bob is banned for");
        assertHas(out, "  - ring [Disabled]");
        // bob is not an op, so reload is refused.
        assertHas(type("bob /dueladmin reload"), "[bob] You don't have permission to use admin commands!");
    }

    @Test
    void reloadDropsABanRemovedFromTheFile() throws Exception {
        start();
        type("join admin", "op admin", "join bob", "admin /dueladmin punish bob 10");
        // Emptying punishments.yml and reloading must clear bob's ban, so bans are read back from
        // that file on reload.
        Files.writeString(dataFolder().toPath().resolve("punishments.yml"), "");
        List<String> out = type("admin /dueladmin reload", "admin /dueladmin checkban bob");
        assertHas(out, "[admin] ✔ SUCCESS - bob is not banned.");
    }
}
