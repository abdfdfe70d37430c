/*
 * Loads messages.yml into memory at construction and again on reload, and turns keys into coloured
 * text for callers. A load copies the bundled file when none exists, then sets the bundled file as
 * defaults with copyDefaults on and saves. That writes any missing keys into the file on disk
 * while keeping the values already there. getMessage never returns null: an unknown key becomes a
 * red "Message not found" line naming the key.
 */
package org.prideza.azduels.managers;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.prideza.azduels.AzDuels;

/**
 * Player-facing texts from messages.yml in the data folder. The bundled messages.yml is copied
 * there on first start, and keys missing from the copy are filled from it on every load.
 */
public class LanguageManager {

    private static final String FILE_NAME = "messages.yml";

    private AzDuels plugin;
    private File messagesFile;
    private FileConfiguration messages;

    public LanguageManager(AzDuels plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), FILE_NAME);
        loadMessages();
    }

    public void reload() {
        loadMessages();
    }

    private void loadMessages() {
        if (!messagesFile.exists()) {
            // With false, an existing file would not be overwritten; here it only runs when the
            // file is absent.
            plugin.saveResource(FILE_NAME, false);
        }

        // The file on disk is loaded first, so its values win over the bundled defaults merged in
        // below.
        messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Merge in any keys missing from the bundled defaults
        try (InputStream in = plugin.getResource(FILE_NAME)) {
            if (in != null) {
                YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                messages.setDefaults(def);
                messages.options().copyDefaults(true);
                // The save runs on every load while the bundled file is present, even when no key
                // was missing.
                messages.save(messagesFile);
            }
        } catch (Exception e) {
            // A failed merge only logs a warning; the messages already loaded from the file stay
            // in use.
            plugin.getLogger().warning("Could not merge " + FILE_NAME + ": " + e.getMessage());
        }
    }

    public String getMessage(String key) {
        String message = messages.getString(key);
        if (message == null) {
            message = "&cMessage not found: " + key;
        }
        // '&' codes are translated before placeholders are filled, so an '&' inside a placeholder
        // value is left as it is.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public String getMessage(String key, String name, String value) {
        // Every {name} is replaced: text "Hi {player}" with name "player" and value "bob" gives
        // "Hi bob".
        return getMessage(key).replace("{" + name + "}", value);
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        // Placeholders are applied in the map's order, so a value that contains another {key} may
        // itself be replaced when that key comes later.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }
}
