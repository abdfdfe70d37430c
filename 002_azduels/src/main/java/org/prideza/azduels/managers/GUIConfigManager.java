/*
 * Loads three GUI layout files from the plugin's gui folder and builds GUI titles, row counts,
 * items, slots and commands from them. The constructor copies each bundled YAML into the data
 * folder only when the file is missing, merges in keys the user file lacks, and keeps the result
 * under the file name without ".yml". Each getter looks up that name and falls back to a fixed
 * default (title "GUI", 3 rows, STONE, slot -1, null command) when the GUI or key is absent. Item
 * text goes through colorize first and then through {placeholder} replacement. reloadConfigs
 * clears the whole map, so an entry added by loadGUIConfig is gone until that method is called
 * again.
 */
package org.prideza.azduels.managers;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.prideza.azduels.AzDuels;

public class GUIConfigManager {

    private AzDuels plugin;
    /**
     * Keyed by file name minus ".yml", for example "kit_selector"; loadGUIConfig adds a "gui"
     * entry.
     */
    private Map<String, FileConfiguration> guiConfigs;

    public GUIConfigManager(AzDuels plugin) {
        this.plugin = plugin;
        this.guiConfigs = new HashMap<>();
        loadGUIConfigs();
    }

    /**
     * Each name is handled on its own, so a failed copy or merge for one file still stores a
     * configuration for it, and the getters' defaults cover any key it lacks.
     */
    private void loadGUIConfigs() {
        String[] guiFiles = {"arena_binding.yml", "kit_selector.yml", "duel_request.yml"};

        File guiFolder = new File(plugin.getDataFolder(), "gui");
        if (!guiFolder.exists()) {
            guiFolder.mkdirs();
        }

        for (String fileName : guiFiles) {
            File configFile = new File(guiFolder, fileName);

            if (!configFile.exists()) {
                // getResource gives null when the jar has no such resource; then nothing is copied
                // and the load below works on a missing file.
                try (InputStream in = plugin.getResource("gui/" + fileName)) {
                    if (in != null) {
                        Files.copy(in, configFile.toPath());
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Could not create default GUI config: " + fileName);
                }
            }

            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

            // Merge in any keys missing from the bundled defaults
            try (InputStream in = plugin.getResource("gui/" + fileName)) {
                if (in != null) {
                    YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in));
                    // copyDefaults(true) followed by save writes only the keys absent from the
                    // user file back to disk, so values the user edited are kept; any failure here
                    // is swallowed and the in-memory config is still stored.
                    config.setDefaults(def);
                    config.options().copyDefaults(true);
                    config.save(configFile);
                }
            } catch (Exception ignored) {
            }

            // For example "duel_request.yml" becomes "duel_request", the name callers pass as
            // guiName.
            String configName = fileName.replace(".yml", "");
            guiConfigs.put(configName, config);
        }
    }

    /**
     * Colour codes are translated before placeholders are replaced, so '&' codes inside
     * placeholder values stay literal; "&aDuel {player}" with player=Steve yields "§aDuel Steve".
     */
    public String getGUITitle(String guiName, Map<String, String> placeholders) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return "GUI";

        String title = config.getString("gui.title", "GUI");
        return replacePlaceholders(colorize(title), placeholders);
    }

    /**
     * The value is returned as read, with no range check on the row count.
     */
    public int getGUIRows(String guiName) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return 3;

        return config.getInt("gui.rows", 3);
    }

    /**
     * Builds the item under items.<itemKey>. A material of the form "itemsadder:<id>" (prefix
     * matched in any case) or a custom_item key is tried first through the custom item plugin. If
     * that yields no item, the vanilla path below runs with the same material string.
     */
    public ItemStack createGUIItem(String guiName, String itemKey, Map<String, String> placeholders) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return new ItemStack(Material.STONE);

        String basePath = "items." + itemKey + ".";

        String materialName = config.getString(basePath + "material", "STONE");
        int data = config.getInt(basePath + "data", 0);

        String iaId = null;
        if (materialName != null && materialName.toLowerCase(Locale.ROOT).startsWith("itemsadder:")) {
            iaId = materialName.substring("itemsadder:".length());
        } else if (config.contains(basePath + "custom_item")) {
            iaId = config.getString(basePath + "custom_item");
        }

        if (iaId != null && !iaId.trim().isEmpty()) {
            ItemStack iaItem = createItemsAdderItem(iaId.trim());
            // The custom item keeps its own type and data; only name, lore and custom model data
            // from the config are applied, and the owner key is not read on this path.
            if (iaItem != null) {
                ItemMeta meta = iaItem.getItemMeta();
                applyDisplayMeta(config, basePath, meta, placeholders);
                iaItem.setItemMeta(meta);
                return iaItem;
            }
        }

        Material material;
        // A legacy pane with a data value becomes the matching coloured pane material. Data is
        // reset to 0 so the colour value is not also applied as durability, unless the server
        // only has the legacy pane, which takes its colour from the data value.
        if ("STAINED_GLASS_PANE".equalsIgnoreCase(materialName)) {
            // Example: data 14 gives RED_STAINED_GLASS_PANE with data reset to 0; on a server
            // without that name safeMaterial returns STAINED_GLASS_PANE and data 14 is kept.
            material = mapStainedGlassPane(data);
            if (!material.name().equals("STAINED_GLASS_PANE")) {
                data = 0;
            }
        } else {
            material = parseMaterial(materialName);
        }

        // For other materials the configured data value goes straight into the stack's short
        // damage value.
        ItemStack item = new ItemStack(material, 1, (short) data);
        ItemMeta meta = item.getItemMeta();

        applyDisplayMeta(config, basePath, meta, placeholders);

        // The owner name also takes placeholders, so a value like "{player}" can show the viewing
        // player's head.
        if (config.contains(basePath + "owner")) {
            String ownerName = replacePlaceholders(config.getString(basePath + "owner"), placeholders);
            applySkullOwner(meta, ownerName);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds an item with no custom item, pane mapping or owner handling. Lore comes from
     * items.<key>.lore.<condition>, so condition "enabled" reads lore.enabled; an empty or missing
     * list leaves the lore unset.
     */
    public ItemStack createConditionalItem(String guiName, String itemKey, String condition,
                                          Map<String, String> placeholders) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return new ItemStack(Material.STONE);

        String basePath = "items." + itemKey + ".";
        Material material = parseMaterial(config.getString(basePath + "material", "STONE"));
        int data = config.getInt(basePath + "data", 0);

        ItemStack item = new ItemStack(material, 1, (short) data);
        ItemMeta meta = item.getItemMeta();

        String name = config.getString(basePath + "name");
        if (name != null) {
            meta.setDisplayName(replacePlaceholders(colorize(name), placeholders));
        }

        List<String> lore = config.getStringList(basePath + "lore." + condition);
        if (!lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(replacePlaceholders(colorize(line), placeholders));
            }
            meta.setLore(coloredLore);
        }

        // setCustomModelData is found by reflection so servers without it skip this step; a
        // negative or absent value is ignored.
        if (config.contains(basePath + "custommodeldata")) {
            int cmd = config.getInt(basePath + "custommodeldata", -1);
            if (cmd >= 0) {
                try {
                    Method m = meta.getClass().getMethod("setCustomModelData", Integer.class);
                    m.invoke(meta, cmd);
                } catch (Throwable ignored) {
                }
            }
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Normalises the name by upper-casing it, turning spaces into underscores, stripping LEGACY_
     * and mapping PLAYER_SKULL or SKULL to SKULL_ITEM. For example "legacy player skull" becomes
     * "SKULL_ITEM". It then tries matchMaterial, then valueOf, then the skull swap below, and
     * never returns null.
     */
    private Material parseMaterial(String name) {
        if (name == null) return Material.STONE;
        if (name.isEmpty()) return Material.STONE;

        String n = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("LEGACY_")) {
            n = n.substring("LEGACY_".length());
        }

        if (n.equals("PLAYER_SKULL") || n.equals("SKULL")) {
            n = "SKULL_ITEM";
        }

        Material m = Material.matchMaterial(n);
        if (m != null) return m;

        try {
            return Material.valueOf(n);
        } catch (IllegalArgumentException ex) {
            // Fall back between legacy and modern skull names
            if (n.equals("PLAYER_HEAD")) {
                Material legacy = Material.matchMaterial("SKULL_ITEM");
                if (legacy != null) return legacy;
                try {
                    return Material.valueOf("SKULL_ITEM");
                } catch (Throwable ignored) {
                }
            }

            if (n.equals("SKULL_ITEM")) {
                Material modern = Material.matchMaterial("PLAYER_HEAD");
                if (modern != null) return modern;
                try {
                    return Material.valueOf("PLAYER_HEAD");
                } catch (Throwable ignored) {
                }
            }

            // Any name left unmatched becomes STONE rather than failing the whole GUI.
            return Material.STONE;
        }
    }

    // Maps legacy pane data values to the modern colored pane materials
    public static Material mapStainedGlassPane(int data) {
        // Data values other than the four listed, such as 3, give the light gray pane.
        switch (data) {
            case 5:
                return safeMaterial("LIME_STAINED_GLASS_PANE");
            case 14:
                return safeMaterial("RED_STAINED_GLASS_PANE");
            case 7:
                return safeMaterial("GRAY_STAINED_GLASS_PANE");
            case 0:
                return safeMaterial("WHITE_STAINED_GLASS_PANE");
            default:
                return safeMaterial("LIGHT_GRAY_STAINED_GLASS_PANE");
        }
    }

    /**
     * Falls back to the legacy STAINED_GLASS_PANE and then to STONE. createGUIItem checks for the
     * legacy name to decide whether the data value must be kept.
     */
    private static Material safeMaterial(String name) {
        Material m = Material.matchMaterial(name);
        if (m != null) return m;

        Material legacyPane = Material.matchMaterial("STAINED_GLASS_PANE");
        return legacyPane != null ? legacyPane : Material.STONE;
    }

    /**
     * Shared by both paths of createGUIItem. Absent keys leave the meta untouched, and lore here
     * is a plain list at "lore", unlike the per-condition lists read by createConditionalItem.
     */
    private void applyDisplayMeta(FileConfiguration config, String basePath, ItemMeta meta,
                                  Map<String, String> placeholders) {
        String name = config.getString(basePath + "name");
        if (name != null) {
            meta.setDisplayName(replacePlaceholders(colorize(name), placeholders));
        }

        List<String> lore = config.getStringList(basePath + "lore");
        if (!lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(replacePlaceholders(colorize(line), placeholders));
            }
            meta.setLore(coloredLore);
        }

        if (config.contains(basePath + "custommodeldata")) {
            int cmd = config.getInt(basePath + "custommodeldata", -1);
            if (cmd >= 0) {
                try {
                    Method m = meta.getClass().getMethod("setCustomModelData", Integer.class);
                    m.invoke(meta, cmd);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Uses reflection so both the newer setOwningPlayer and the older setOwner API work
    private void applySkullOwner(ItemMeta meta, String ownerName) {
        try {
            // SkullMeta is checked by name and isInstance, so non-skull items are left unchanged
            // instead of failing a cast.
            Class<?> skullMetaClass = Class.forName("org.bukkit.inventory.meta.SkullMeta");
            if (skullMetaClass.isInstance(meta)) {
                Object skullMeta = meta;

                try {
                    Class<?> offlinePlayerClass = Class.forName("org.bukkit.OfflinePlayer");
                    // The player is looked up by name for setOwningPlayer; if that call is
                    // unavailable or fails, setOwner(String) is tried, and if both fail the head
                    // simply has no owner.
                    Object offlinePlayer = Bukkit.getOfflinePlayer(ownerName);
                    skullMetaClass.getMethod("setOwningPlayer", offlinePlayerClass).invoke(skullMeta, offlinePlayer);
                } catch (Throwable t) {
                    try {
                        skullMetaClass.getMethod("setOwner", String.class).invoke(skullMeta, ownerName);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the plugin is absent or disabled, when the id is unknown, or on any
     * reflective failure, which sends the caller to the vanilla material path.
     */
    private ItemStack createItemsAdderItem(String id) {
        try {
            Plugin ia = plugin.getServer().getPluginManager().getPlugin("ItemsAdder");
            if (ia == null || !plugin.getServer().getPluginManager().isPluginEnabled(ia)) return null;

            Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Object customStack = customStackClass.getMethod("getInstance", String.class).invoke(null, id);
            if (customStack == null) return null;

            return (ItemStack) customStackClass.getMethod("getItemStack").invoke(customStack);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * getIntegerList gives an empty list when the key is missing, so callers can iterate without a
     * null check.
     */
    public List<Integer> getItemSlots(String guiName, String itemKey) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return new ArrayList<>();

        return config.getIntegerList("items." + itemKey + ".slots");
    }

    /**
     * -1 means no single slot is configured.
     */
    public int getItemSlot(String guiName, String itemKey) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return -1;

        return config.getInt("items." + itemKey + ".slot", -1);
    }

    /**
     * Placeholders are replaced in the command, but no colour translation is applied.
     */
    public String getItemCommand(String guiName, String itemKey, Map<String, String> placeholders) {
        FileConfiguration config = guiConfigs.get(guiName);
        if (config == null) return null;

        String cmd = config.getString("items." + itemKey + ".cmd");
        if (cmd == null) return null;

        return replacePlaceholders(cmd, placeholders);
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Each key is wrapped in braces and replaced literally in the map's iteration order, so a
     * value that itself contains "{key}" can be replaced again by a later entry.
     */
    private String replacePlaceholders(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null) return text;

        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    public void reloadConfigs() {
        guiConfigs.clear();
        loadGUIConfigs();
    }

    /**
     * saveResource with false copies gui.yml only when it is missing. The result is stored under
     * "gui", which the constructor does not load and reloadConfigs drops.
     */
    public void loadGUIConfig() {
        File configFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!configFile.exists()) {
            plugin.saveResource("gui.yml", false);
        }
        FileConfiguration guiConfig = YamlConfiguration.loadConfiguration(configFile);
        guiConfigs.put("gui", guiConfig);
    }
}
