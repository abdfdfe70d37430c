/*
 * Wraps the plugin's config file. On construction it attaches the bundled config.yml as defaults,
 * or hard-coded values if that resource is missing, merges nested keys the file lacks and stamps a
 * config-version, saving after each step. Getters read single settings with inline fallbacks. Two
 * methods read ordered lists of menu ids written either as objects with name and enabled fields or
 * as plain strings. reload re-reads the file from disk and repeats the default merge only when the
 * bundled resource exists.
 */
package org.prideza.azduels.managers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.prideza.azduels.AzDuels;

public class ConfigManager {

    private AzDuels plugin;
    /**
     * Replaced in reload, because after reloadConfig the plugin hands out a new configuration
     * object and this reference would go stale.
     */
    private FileConfiguration config;

    public ConfigManager(AzDuels plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        // Defaults must be attached before the merge and version check, which read the same
        // bundled resource.
        setupDefaults();
        ensureConfigVersionAndMerge();
    }

    private void setupDefaults() {
        YamlConfiguration defConfig = null;
        // getResource gives null when config.yml is not bundled; then the hard-coded defaults
        // below are registered instead.
        InputStream defStream = plugin.getResource("config.yml");
        if (defStream != null) {
            defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream));
            config.setDefaults(defConfig);
        }

        // With copyDefaults on, saveConfig writes default values that the file does not yet hold.
        config.options().copyDefaults(true);

        if (defConfig == null) {
            // These values are used only when the bundled file is missing, and they go into the
            // defaults, not straight into the file's values.
            config.addDefault("storage.type", "JSON");
            config.addDefault("settings.request-timeout", 60);
            config.addDefault("settings.duel-countdown", 5);
            config.addDefault("settings.betting-enabled", true);
            config.addDefault("settings.spectating-enabled", true);
            config.addDefault("settings.default-elo", 1000);
            config.addDefault("settings.elo-change.win", 10);
            config.addDefault("settings.elo-change.loss", 10);
            config.addDefault("commands.kit-editor", "kiteditor");
            config.addDefault("messages.prefix", "&8[&6AzDuels&8] &r");
            config.addDefault("messages.no-permission", "&cYou don't have permission to use this command!");
            config.addDefault("messages.player-not-found", "&cPlayer not found!");
            config.addDefault("lobby.world", "world");
            config.addDefault("lobby.x", 0.0);
            config.addDefault("lobby.y", 64.0);
            config.addDefault("lobby.z", 0.0);
            config.addDefault("lobby.yaw", 0.0);
            config.addDefault("lobby.pitch", 0.0);
            config.addDefault("sounds.enabled", true);
            config.addDefault("sounds.duel-start", "ENTITY_EXPERIENCE_ORB_PICKUP");
            config.addDefault("sounds.duel-end", "ENTITY_PLAYER_LEVELUP");
            config.addDefault("sounds.queue-join", "BLOCK_NOTE_BLOCK_PLING");
            config.addDefault("sounds.queue-leave", "BLOCK_NOTE_BLOCK_BASS");
            config.addDefault("sounds.teleport", "ENTITY_ENDERMAN_TELEPORT");
            config.addDefault("arenas.min-distance", 100);
            config.addDefault("arenas.reset-blocks", true);
            config.addDefault("arenas.allow-spectators", true);
            config.addDefault("kits.allow-editing", true);
            config.addDefault("kits.preview-enabled", true);
            config.addDefault("queues.auto-match", true);
            config.addDefault("queues.timeout", 300);
            config.addDefault("queues.min-players-ranked", 10);
            config.addDefault("database.enabled", false);
            config.addDefault("database.type", "sqlite");
            config.addDefault("database.host", "localhost");
            config.addDefault("database.port", 3306);
            config.addDefault("database.name", "azduels");
            config.addDefault("database.username", "user");
            config.addDefault("database.password", "password");
            
            config.addDefault("commands.deluxemenus.enabled", false);
        }

        plugin.saveConfig();
    }

    /**
     * Every "&" becomes "§", literal ones included, before the prefix is put in; e.g.
     * "{prefix}&cDenied" with the default prefix gives "§8[§6AzDuels§8] §r§cDenied". A missing
     * path gives a red "Message not found" text naming the path.
     */
    public String getMessage(String path) {
        return config.getString("messages." + path, "&cMessage not found: " + path)
                .replace("&", "§")
                .replace("{prefix}", getPrefix());
    }

    public String getPrefix() {
        return config.getString("messages.prefix", "&8[&6AzDuels&8] &r").replace("&", "§");
    }

    public int getRequestTimeout() {
        return config.getInt("settings.request-timeout", 60);
    }

    public int getDuelCountdown() {
        return config.getInt("settings.duel-countdown", 5);
    }

    public boolean isBettingEnabled() {
        return config.getBoolean("settings.betting-enabled", true);
    }

    public boolean isDeluxeMenusEnabled() {
        return config.getBoolean("commands.deluxemenus.enabled", false);
    }

    public String getDeluxeMenusKitSelectorMenu() {
        return config.getString("commands.deluxemenus.kit_selector_menu", "deluxemenus_kit_selector");
    }

    /**
     * Returns a list of enabled DeluxeMenus IDs to try in order for the kit selector.
     * Supports both formats:
     * 
     * Format 1 (list of objects):
     * commands:
     *   deluxemenus:
     *     kit_selector_menus:
     *       - name: id1
     *         enabled: true
     *       - name: id2
     *         enabled: false
     *       - name: id3
     * 
     * Format 2 (simple string list):
     * commands:
     *   deluxemenus:
     *     kit_selector_menus:
     *       - id1
     *       - id2
     *       - id3
     */
    public List<String> getDeluxeMenusKitSelectorMenus() {
        List<String> enabled = new ArrayList<>();
        // If the key holds anything other than a list, the list is skipped and the single-id
        // fallback below applies.
        if (config.isList("commands.deluxemenus.kit_selector_menus")) {
            List<?> rawList = config.getList("commands.deluxemenus.kit_selector_menus");
            if (rawList != null) {
                // Elements of any other type, such as bare numbers, are dropped without notice.
                for (Object o : rawList) {
                    // Format 1: Configuration sections with name and enabled properties
                    if (o instanceof ConfigurationSection) {
                        ConfigurationSection sec = (ConfigurationSection) o;
                        String name = sec.getString("name");
                        boolean enabledFlag = sec.getBoolean("enabled", true);
                        if (enabledFlag && name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    } else if (o instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) o;
                        Object nameObj = map.get("name");
                        Object enabledObj = map.get("enabled");
                        String name = nameObj != null ? String.valueOf(nameObj) : null;
                        boolean enabledFlag = enabledObj == null ? true : Boolean.parseBoolean(String.valueOf(enabledObj));
                        if (enabledFlag && name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    }
                    // Format 2: Simple string list
                    else if (o instanceof String) {
                        String name = (String) o;
                        if (name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    }
                }
            }
        }
        // Fallback to single field if list empty
        if (enabled.isEmpty()) {
            // The single id falls back to "deluxemenus_kit_selector" when its key is absent, so
            // the list is empty only if that key is set to an empty string.
            String single = getDeluxeMenusKitSelectorMenu();
            if (single != null && !single.isEmpty()) {
                enabled.add(single);
            }
        }
        return enabled;
    }

    /**
     * Returns a list of enabled DeluxeMenus IDs to try in order for duel requests.
     * Supports the same two formats as getDeluxeMenusKitSelectorMenus():
     * 
     * Format 1 (list of objects):
     * commands:
     *   deluxemenus:
     *     duel_request_menus:
     *       - name: duel_request_menu
     *         enabled: true
     *       - name: duel_request_menu_compact
     *         enabled: false
     * 
     * Format 2 (simple string list):
     * commands:
     *   deluxemenus:
     *     duel_request_menus:
     *       - duel_request_menu
     *       - duel_request_menu_compact
     */
    public List<String> getDeluxeMenusDuelRequestMenus() {
        List<String> enabled = new ArrayList<>();
        // Unlike the kit selector list this has no single-id fallback, so a missing key or
        // all-disabled entries give an empty list.
        if (config.isList("commands.deluxemenus.duel_request_menus")) {
            List<?> rawList = config.getList("commands.deluxemenus.duel_request_menus");
            if (rawList != null) {
                for (Object o : rawList) {
                    // Format 1: Configuration sections with name and enabled properties
                    if (o instanceof ConfigurationSection) {
                        ConfigurationSection sec = (ConfigurationSection) o;
                        String name = sec.getString("name");
                        boolean enabledFlag = sec.getBoolean("enabled", true);
                        if (enabledFlag && name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    } else if (o instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) o;
                        Object nameObj = map.get("name");
                        Object enabledObj = map.get("enabled");
                        String name = nameObj != null ? String.valueOf(nameObj) : null;
                        boolean enabledFlag = enabledObj == null ? true : Boolean.parseBoolean(String.valueOf(enabledObj));
                        if (enabledFlag && name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    }
                    // Format 2: Simple string list
                    else if (o instanceof String) {
                        String name = (String) o;
                        if (name != null && !name.isEmpty()) {
                            enabled.add(name);
                        }
                    }
                }
            }
        }
        return enabled;
    }

    public boolean isSpectatingEnabled() {
        return config.getBoolean("settings.spectating-enabled", true);
    }

    public int getDefaultElo() {
        return config.getInt("settings.default-elo", 1000);
    }

    public int getEloWinChange() {
        return config.getInt("settings.elo-change.win", 25);
    }

    public int getEloLossChange() {
        return config.getInt("settings.elo-change.loss", 25);
    }

    public String getKitEditorCommand() {
        return config.getString("commands.kit-editor", "kiteditor");
    }

    public String getStorageType() {
        return config.getString("storage.type", "JSON");
    }

    public void reload() {
        // Reads the file from disk again; anything set in memory and not saved is lost.
        plugin.reloadConfig();
        config = plugin.getConfig();
        
        // Reload defaults and merge any new keys
        YamlConfiguration defConfig = null;
        InputStream defStream = plugin.getResource("config.yml");
        // Without the bundled resource, nothing is merged or saved, and the hard-coded defaults
        // from setupDefaults are not attached to the new configuration object.
        if (defStream != null) {
            defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream));
            config.setDefaults(defConfig);
            config.options().copyDefaults(true);
            ensureConfigVersionAndMerge();
            plugin.saveConfig();
        }
    }

    private void ensureConfigVersionAndMerge() {
        // The file's version defaults to 1; the bundled version falls back to the file's own
        // value, so a bundle without the key never changes it.
        int currentVersion = config.getInt("config-version", 1);
        int resourceVersion = 1;

        InputStream defStream = plugin.getResource("config.yml");
        if (defStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream));
            resourceVersion = defConfig.getInt("config-version", currentVersion);

            // Missing keys are merged before the version is stamped, so both are saved together.
            deepMerge(config, defConfig, "");
        }

        // The version is only raised, never lowered; e.g. file 2 and bundle 3 gives 3, while file
        // 4 and bundle 3 keeps 4.
        if (resourceVersion > currentVersion) {
            config.set("config-version", resourceVersion);
        } else if (!config.contains("config-version")) {
            config.set("config-version", currentVersion);
        }

        plugin.saveConfig();
    }

    /**
     * Walks the defaults tree one section at a time: subsections are recursed into, and a leaf is
     * written only where the target lacks that path, so user values are kept; e.g. defaults a.b=1
     * and a.c=2 against a file with a.b=5 keep 5 for a.b and add 2 for a.c.
     */
    private void deepMerge(FileConfiguration target, YamlConfiguration defaults, String pathPrefix) {
        // Walk the keys of the section at pathPrefix, not the root keys again
        ConfigurationSection section = pathPrefix.isEmpty() ? defaults : defaults.getConfigurationSection(pathPrefix);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            // Values are read by full path from the root of the defaults, which is why fullPath
            // carries the prefix.
            Object defVal = defaults.get(fullPath);

            if (defVal instanceof ConfigurationSection) {
                // If the file holds a plain value where the defaults have a section, createSection
                // replaces that value with an empty section before recursing.
                if (!target.isConfigurationSection(fullPath)) {
                    target.createSection(fullPath);
                }
                deepMerge(target, defaults, fullPath);
            } else {
                if (!target.contains(fullPath)) {
                    target.set(fullPath, defVal);
                }
            }
        }
    }
}
