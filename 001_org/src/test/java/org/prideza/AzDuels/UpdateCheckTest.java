/*
 * Runs the update check against three kinds of source: a local file, an HTTP server on a free
 * loopback port, and sources that are missing or hold no version. Each check sets updater.url in
 * the live config, then types /azupdate check followed by two ticks, after which the console reply
 * is read. The expected replies show that a leading "v" is dropped and that "1.0.0" counts as
 * equal to the 1.0 in plugin.yml.
 */
package org.prideza.AzDuels;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * UpdateManager reads the newest version from updater.url, here a file or a loopback server, and
 * compares it with plugin.yml's version (1.0).
 */
class UpdateCheckTest extends ServerTestBase {

    /**
     * Setting the URL in the in-memory config points the next check at it without a restart.
     */
    private List<String> checkAgainst(String url) {
        c.getPlugin().getConfig().set("updater.url", url);
        // The reply is checked only after "tick 2", so both lines are typed in one call.
        return type("/azupdate check", "tick 2");
    }

    @Test
    void aNewerVersionInAFileIsReported() throws Exception {
        File latest = tempDir.resolve("latest.txt").toFile();
        // The file holds "v1.2.1" and a newline, yet the reply must name 1.2.1.
        Files.writeString(latest.toPath(), "v1.2.1\n", StandardCharsets.UTF_8);
        start();
        assertHas(checkAgainst(latest.toURI().toString()), "[console] A new version of AzDuels is available: 1.2.1 (you have 1.0)");
    }

    @Test
    void whileEnabledTheStartFindsANewerVersionForTheConsoleAndAdminsWhoJoin() throws Exception {
        // The file is written before start because ServerTestBase points updater.url at
        // latest.txt, and the check made at start reads it.
        Files.writeString(tempDir.resolve("latest.txt"), "1.2.1\n", StandardCharsets.UTF_8);
        start();
        // Bob is not an op and gets no notice; the admin joins after two ticks, once the start
        // check has finished, and does get one.
        List<String> out = type("op admin", "join bob", "tick 2", "join admin");
        assertHas(out, "[console] A new version of AzDuels is available: 1.2.1 (you have 1.0)");
        assertHas(out, "[admin] A new version of AzDuels is available: 1.2.1 (you have 1.0)");
        assertHasNot(out, "[bob] A new version");

        // After the toggle turns notices off, an op who joins next gets none.
        assertHasNot(type("/azupdate toggle", "op carol", "join carol"), "[carol] A new version");
        restart();
        // The toggle is saved, so after restart the start check announces nothing, even to an op.
        assertHasNot(type("op admin", "tick 2", "join admin"), "A new version");
    }

    @Test
    void theSameVersionOverHttpIsUpToDate() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", exchange -> {
            // The body "1.0.0" is compared with the plug-in's version 1.0 and must count as up to
            // date.
            byte[] body = "1.0.0".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            start();
            List<String> out = checkAgainst("http://127.0.0.1:" + http.getAddress().getPort() + "/version");
            assertHas(out, "[console] AzDuels is up to date (version 1.0).");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void anUnreadableSourceCannotBeChecked() throws Exception {
        start();
        File page = tempDir.resolve("page.html").toFile();
        Files.writeString(page.toPath(), "<html>store page</html>\n", StandardCharsets.UTF_8);
        // A missing file and a page that is not a version must both give the same message.
        assertHas(checkAgainst(tempDir.resolve("missing.txt").toUri().toString()), "[console] Could not check for updates.");
        assertHas(checkAgainst(page.toURI().toString()), "[console] Could not check for updates.");
    }
}
