/*
 * Edits config.yml, messages.yml and a GUI file on disk after start, then reloads them one section
 * at a time. The lobby height, the lobby message and the request window title each show which file
 * has been read again. Each step expects only the section it reloads to change. The last commands
 * check that storage, all and an unknown section get their own replies.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /ds reload [config|lang|gui|storage|all] picks up files edited on disk. */
class ReloadTest extends JobTestBase {

    /**
     * Checking that the old text is present makes the test fail if the default file no longer has
     * it, instead of replacing nothing.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path p = tempDir.resolve("plugins/AzDuels").resolve(file);
        String text = Files.readString(p);
        assertTrue(text.contains(from), file + " has no " + from);
        Files.writeString(p, text.replace(from, to));
    }

    @Test
    void reloadPicksUpEditedFiles() throws Exception {
        edit("config.yml", "  y: 64.0", "  y: 80.0");
        edit("messages.yml", "teleported: '&aTeleported to the lobby.'", "teleported: '&bBack in the lobby!'");
        edit("gui/duel_request.yml", "title: '&8Duel &e{target_player} &8- &6{selected_kit}'", "title: 'Fight {target_player}'");

        List<String> out = c.type("alice /ds reload lang", "alice /duel lobby", "alice look");
        assertTrue(out.contains("[alice] Language/messages reloaded and defaults merged."), out::toString);
        assertTrue(out.contains("[alice] Back in the lobby!"), out::toString);
        // After a language reload the lobby is still at y 64, so the config was not reread.
        assertTrue(out.contains("[alice] at world 0.0 64.0 0.0, health 20.0, SURVIVAL"), out::toString);

        // A bare reload reads the config, and the lobby moves to y 80.
        out = c.type("alice /ds reload", "alice /duel lobby", "alice look");
        assertTrue(out.contains("[alice] Config reloaded and defaults merged."), out::toString);
        assertTrue(out.contains("[alice] at world 0.0 80.0 0.0, health 20.0, SURVIVAL"), out::toString);

        // Picking the kit and waiting a tick opens the request window under the edited title.
        out = c.type("alice /ds reload gui", "alice /duel bob", "alice click 0", "tick");
        assertTrue(out.contains("[alice] GUI configs reloaded and defaults merged."), out::toString);
        assertTrue(out.contains("[alice] window: Fight bob (27 slots)"), out::toString);

        out = c.type("alice close", "alice /ds reload storage", "alice /ds reload all", "alice /ds reload everything");
        assertEquals(List.of("[alice] Storage reloaded.", "[alice] All modules reloaded. Defaults merged where applicable.",
                "[alice] Usage: /ds reload [config|lang|gui|storage|all]"), out);
    }
}
