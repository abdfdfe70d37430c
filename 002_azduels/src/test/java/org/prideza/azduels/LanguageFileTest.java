/*
 * Starts the plug-in once so it writes messages.yml, then edits that copy by deleting one key and
 * rewording another, and starts it again. A key deleted from the copy returns from the bundled
 * file. A reworded key keeps the text from the data folder.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** messages.yml in the data folder is merged with the bundled one. */
class LanguageFileTest {

    @TempDir
    Path dir;

    private Console start() throws Exception {
        return new Console(new File("target/classes"), dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    void aKeyMissingFromTheDataFolderCopyComesBackFromTheBundledFile() throws Exception {
        // This first start and stop only create the files in the data folder.
        start().stop();
        Path messages = dir.resolve("plugins/AzDuels/messages.yml");
        String text = Files.readString(messages);
        // The removed text includes the two leading spaces and the newline, so the whole key line
        // goes.
        Files.writeString(messages, text
                .replace("  teleported: '&aTeleported to the lobby.'\n", "")
                .replace("cannot-duel-self: '&cYou cannot duel yourself!'", "cannot-duel-self: '&cNot with yourself.'"));

        Console c = start();
        List<String> out = c.type("join alice", "alice /duel lobby", "alice /duel alice");
        c.stop();
        assertTrue(out.contains("[alice] Teleported to the lobby."), out::toString);
        assertTrue(out.contains("[alice] Not with yourself."), out::toString);
        // The restored key is also written back into the file on disk.
        assertTrue(Files.readString(messages).contains("teleported: '&aTeleported to the lobby.'"));
    }
}
