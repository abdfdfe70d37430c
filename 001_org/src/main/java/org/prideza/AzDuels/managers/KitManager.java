/*
 * Keeps duel kits, each made of four armor pieces, 36 inventory slots and an off-hand item, in two
 * in-memory maps: shared global kits and per-player kits. Both maps are backed by YAML files under
 * the plugin data folder, in "kits" and "kits/players". The constructor creates and checks the
 * folders, then loadKits rebuilds both maps from disk by passing each kit section through
 * loadKitFromConfig, loadKitFromConfigSection and loadItemFromConfig. The save methods write items
 * through saveItemToConfig and then replace the matching map entry. applyKit looks up a name in
 * the player's kits first, then the global kits, and writes the result onto the player's
 * inventory. Every file name built from a kit or player name passes isInsideFolder before it is
 * read, written or deleted.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Kit;

public class KitManager {
    
    private final AzDuels plugin;
    /**
     * Root folder for global kits; each global kit is one "<name>.yml" file directly inside it.
     */
    private final File kitsFolder;
    /**
     * Nested inside kitsFolder, so the global loader's ".yml" filter never picks it up; each
     * player's kits share one "<playerName>.yml" file.
     */
    private final File playersFolder;
    /**
     * On load the key is the kit.name value inside the file, not the file name; on save it is the
     * kitName argument, which is also written as kit.name, so both paths agree for kits this class
     * wrote.
     */
    private final Map<String, Kit> globalKits;
    /**
     * The outer key comes from the file name on load and from Player#getName on save; the inner
     * key is the section key under "kits", which savePlayerKit also writes as kit.name.
     */
    private final Map<String, Map<String, Kit>> playerKits; // playerName -> kitName -> Kit
    
    /**
     * Any failure during setup or loading is caught and logged here, so the manager is still
     * built, with empty maps if the folders could not be prepared.
     */
    public KitManager(AzDuels plugin) {
        this.plugin = plugin;
        this.kitsFolder = new File(plugin.getDataFolder(), "kits");
        this.playersFolder = new File(kitsFolder, "players");
        this.globalKits = new HashMap<>();
        this.playerKits = new HashMap<>();
        
        try {
            setupKitsFolders();
            loadKits();
            plugin.getLogger().info("KitManager initialized successfully with " + 
                globalKits.size() + " global kits and " + playerKits.size() + " player kit collections");
        } catch (Exception e) {
            plugin.getLogger().severe("[KIT MANAGER ERROR] Failed to initialize KitManager: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void setupKitsFolders() {
        try {
            // Create kits folder with more robust error checking
            if (!kitsFolder.exists()) {
                // mkdirs also creates missing parents, so the plugin data folder is created if
                // needed; a false result means nothing usable exists at that path.
                boolean created = kitsFolder.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create kits directory: " + kitsFolder.getAbsolutePath());
                }
                plugin.getLogger().info("Created kits directory: " + kitsFolder.getAbsolutePath());
            }
            
            // Create players folder with more robust error checking
            if (!playersFolder.exists()) {
                // Runs after the kits folder exists, so this only has to create the last level.
                boolean created = playersFolder.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create players directory: " + playersFolder.getAbsolutePath());
                }
                plugin.getLogger().info("Created players directory: " + playersFolder.getAbsolutePath());
            }
            
            // Verify folders are readable/writable
            if (!kitsFolder.canRead() || !kitsFolder.canWrite()) {
                // Checked even when the folders already existed, so an unwritable folder left from
                // an earlier run stops setup before any load or save runs.
                throw new IOException("Insufficient permissions for kits directory: " + kitsFolder.getAbsolutePath());
            }
            
            if (!playersFolder.canRead() || !playersFolder.canWrite()) {
                throw new IOException("Insufficient permissions for players directory: " + playersFolder.getAbsolutePath());
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("[KIT FOLDER ERROR] " + e.getMessage());
            // Wrapped as an unchecked exception so the constructor's catch skips loadKits entirely
            // rather than loading from a folder that failed these checks.
            throw new RuntimeException("Failed to setup kit folders", e);
        }
    }
    
    public void loadKits() {
        // Clearing first means a reload drops kits whose files were removed from disk.
        globalKits.clear();
        // Both maps are emptied before either loader runs; the two loaders read separate folders
        // and do not depend on each other.
        playerKits.clear();
        loadGlobalKits();
        loadPlayerKits();
    }
    
    private void loadGlobalKits() {
        int loadedCount = 0;
        int errorCount = 0;
        
        try {
            // listFiles returns null when the path is not a readable directory, which the next
            // check treats the same as an empty folder; the ".yml" filter already excludes the
            // players subfolder.
            File[] kitFiles = kitsFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.equals("players"));
            if (kitFiles != null && kitFiles.length > 0) {
                for (File kitFile : kitFiles) {
                    try {
                        // Validate file before processing
                        if (!kitFile.canRead()) {
                            plugin.getLogger().warning("[KIT LOAD] Cannot read kit file: " + kitFile.getName());
                            errorCount++;
                            continue;
                        }
                        
                        // A zero-length file would parse to an empty configuration, so it is
                        // counted as an error here with a clearer message.
                        if (kitFile.length() == 0) {
                            plugin.getLogger().warning("[KIT LOAD] Empty kit file detected: " + kitFile.getName());
                            errorCount++;
                            continue;
                        }
                        
                        // Bukkit logs a parse failure and returns an empty configuration instead
                        // of throwing, so a malformed file is then caught by the missing "kit"
                        // section check.
                        FileConfiguration config = YamlConfiguration.loadConfiguration(kitFile);
                        
                        // Validate config structure
                        if (!config.contains("kit")) {
                            plugin.getLogger().warning("[KIT LOAD] Invalid kit structure in file: " + 
                                kitFile.getName() + " (missing 'kit' section)");
                            errorCount++;
                            continue;
                        }
                        
                        // The argument's static type is FileConfiguration, so this selects the
                        // root-config overload; a null owner marks the kit as global.
                        Kit kit = loadKitFromConfig(config, null);
                        
                        // The name falls back to "unknown" when kit.name is absent, so this check
                        // only rejects a null result or an explicitly empty name.
                        if (kit != null && kit.getName() != null && !kit.getName().isEmpty()) {
                            // Two files declaring the same kit.name collide here and the one
                            // processed later wins; listFiles gives no ordering guarantee, so
                            // which one survives is not fixed.
                            globalKits.put(kit.getName(), kit);
                            loadedCount++;
                            plugin.getLogger().info("Loaded global kit: " + kit.getName() + " from " + kitFile.getName());
                        } else {
                            plugin.getLogger().warning("[KIT LOAD] Invalid kit data in file: " + kitFile.getName());
                            errorCount++;
                        }
                        
                    } catch (Exception e) {
                        plugin.getLogger().warning("[KIT LOAD ERROR] Failed to load kit file: " + 
                            kitFile.getName() + " - " + e.getMessage());
                        errorCount++;
                        
                        // Stack traces are printed only when the plugin config has debug set to
                        // true; otherwise only the message is logged.
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                plugin.getLogger().info("No global kit files found in kits directory");
            }
            
            // The summary is a warning when any error occurred, an info line when kits loaded
            // cleanly, and nothing when the folder held no kits.
            if (errorCount > 0) {
                plugin.getLogger().warning("[KIT LOAD SUMMARY] Loaded " + loadedCount + 
                    " global kits successfully, " + errorCount + " errors encountered");
            } else if (loadedCount > 0) {
                plugin.getLogger().info("[KIT LOAD SUMMARY] Successfully loaded " + loadedCount + " global kits");
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("[KIT LOAD CRITICAL] Critical error during global kit loading: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    private void loadPlayerKits() {
        int totalPlayersLoaded = 0;
        int totalKitsLoaded = 0;
        int errorCount = 0;
        
        try {
            File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
            
            if (playerFiles != null && playerFiles.length > 0) {
                for (File playerFile : playerFiles) {
                    // The owner name comes from the file name: "Steve.yml" becomes "Steve", and
                    // any other ".yml" inside the name is stripped as well.
                    String playerName = playerFile.getName().replace(".yml", "");
                    
                    try {
                        // Validate file before processing
                        if (!playerFile.canRead()) {
                            plugin.getLogger().warning("[PLAYER KIT LOAD] Cannot read player kit file: " + 
                                playerFile.getName());
                            errorCount++;
                            continue;
                        }
                        
                        if (playerFile.length() == 0) {
                            plugin.getLogger().warning("[PLAYER KIT LOAD] Empty player kit file detected: " + 
                                playerFile.getName());
                            errorCount++;
                            continue;
                        }
                        
                        FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
                        Map<String, Kit> kits = new HashMap<>();
                        
                        // Check if the config has the expected structure
                        if (config.contains("kits")) {
                            ConfigurationSection kitsSection = config.getConfigurationSection("kits");
                            if (kitsSection != null) {
                                // getKeys(false) lists only the direct children of "kits", so each
                                // key is one kit name.
                                for (String kitName : kitsSection.getKeys(false)) {
                                    try {
                                        // Passing the section itself makes the loader's relative
                                        // paths such as "kit.name" resolve to
                                        // "kits.<kitName>.kit.name".
                                        ConfigurationSection kitSection = config.getConfigurationSection("kits." + kitName);
                                        if (kitSection != null && kitSection.contains("kit")) {
                                            // The ConfigurationSection overload is chosen here;
                                            // the file-derived player name becomes the kit's
                                            // owner.
                                            Kit kit = loadKitFromConfig(kitSection, playerName);
                                            if (kit != null && kit.getName() != null && !kit.getName().isEmpty()) {
                                                // Stored under the section key, not under kit.name:
                                                // a section "pvp" whose kit.name is "sword" is found
                                                // with getPlayerKit(player, "pvp").
                                                kits.put(kitName, kit);
                                                totalKitsLoaded++;
                                            } else {
                                                plugin.getLogger().warning("[PLAYER KIT LOAD] Invalid kit data for player " + 
                                                    playerName + ", kit: " + kitName);
                                                errorCount++;
                                            }
                                        } else {
                                            plugin.getLogger().warning("[PLAYER KIT LOAD] Invalid kit structure for player " + 
                                                playerName + ", kit: " + kitName + " (missing 'kit' section)");
                                            errorCount++;
                                        }
                                    } catch (Exception e) {
                                        plugin.getLogger().warning("[PLAYER KIT LOAD ERROR] Failed to load kit '" + 
                                            kitName + "' for player " + playerName + ": " + e.getMessage());
                                        errorCount++;
                                        
                                        if (plugin.getConfig().getBoolean("debug", false)) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        
                        // A player whose file held no valid kits gets no entry at all, so
                        // getPlayerKit returns null for them rather than finding an empty map.
                        if (!kits.isEmpty()) {
                            playerKits.put(playerName, kits);
                            totalPlayersLoaded++;
                            plugin.getLogger().info("Loaded " + kits.size() + " kits for player: " + playerName);
                        } else {
                            plugin.getLogger().info("No valid kits found for player: " + playerName);
                        }
                        
                    } catch (Exception e) {
                        plugin.getLogger().warning("[PLAYER KIT LOAD ERROR] Failed to load player kit file: " + 
                            playerFile.getName() + " - " + e.getMessage());
                        errorCount++;
                        
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                plugin.getLogger().info("No player kit files found in players directory");
            }
            
            if (errorCount > 0) {
                plugin.getLogger().warning("[PLAYER KIT LOAD SUMMARY] Loaded " + totalKitsLoaded + 
                    " kits for " + totalPlayersLoaded + " players, " + errorCount + " errors encountered");
            } else if (totalKitsLoaded > 0) {
                plugin.getLogger().info("[PLAYER KIT LOAD SUMMARY] Successfully loaded " + totalKitsLoaded + 
                    " kits for " + totalPlayersLoaded + " players");
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("[PLAYER KIT LOAD CRITICAL] Critical error during player kit loading: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    // Overloaded method that works with FileConfiguration (root config)
    private Kit loadKitFromConfig(FileConfiguration config, String owner) {
        // FileConfiguration is itself a ConfigurationSection; this overload has the same body as
        // the next one and exists so root configs resolve to an exact parameter type.
        if (!config.contains("kit")) return null;
        
        // A missing name becomes "unknown", and a missing display name falls back to that raw name
        // before '&' color codes are translated.
        String name = config.getString("kit.name", "unknown");
        String displayName = ChatColor.translateAlternateColorCodes('&', 
            config.getString("kit.display_name", name));
        String description = ChatColor.translateAlternateColorCodes('&', 
            config.getString("kit.description", ""));
        
        return loadKitFromConfigSection(config, name, displayName, description, owner);
    }
    
    // Overloaded method that works with ConfigurationSection (for player kits)
    private Kit loadKitFromConfig(ConfigurationSection config, String owner) {
        // Used for player kits, where config is the "kits.<name>" section, so all paths below are
        // relative to it.
        if (!config.contains("kit")) return null;
        
        String name = config.getString("kit.name", "unknown");
        String displayName = ChatColor.translateAlternateColorCodes('&', 
            config.getString("kit.display_name", name));
        String description = ChatColor.translateAlternateColorCodes('&', 
            config.getString("kit.description", ""));
        
        return loadKitFromConfigSection(config, name, displayName, description, owner);
    }
    
    // Common helper method to load kit from ConfigurationSection
    private Kit loadKitFromConfigSection(ConfigurationSection config, String name, String displayName, String description, String owner) {
        
        // Load armor
        ItemStack[] armor = new ItemStack[4];
        // Armor slots follow Bukkit's armor-contents order, boots at index 0 through helmet at 3;
        // a missing piece leaves its entry null.
        if (config.contains("kit.armor")) {
            armor[3] = loadItemFromConfig(config.getConfigurationSection("kit.armor.helmet"));
            armor[2] = loadItemFromConfig(config.getConfigurationSection("kit.armor.chestplate"));
            armor[1] = loadItemFromConfig(config.getConfigurationSection("kit.armor.leggings"));
            armor[0] = loadItemFromConfig(config.getConfigurationSection("kit.armor.boots"));
        }
        
        // Load items including offhand
        ItemStack[] items = new ItemStack[37]; // 36 slots + 1 offhand
        // Slot keys are strings: "0" to "35" address the main inventory and "offhand" is stored at
        // index 36.
        if (config.contains("kit.items")) {
            for (String slotStr : config.getConfigurationSection("kit.items").getKeys(false)) {
                try {
                    if ("offhand".equals(slotStr)) {
                        items[36] = loadItemFromConfig(config.getConfigurationSection("kit.items.offhand"));
                    } else {
                        // A non-numeric key other than "offhand" throws here and is logged by the
                        // catch below.
                        int slot = Integer.parseInt(slotStr);
                        // A numeric key outside 0 to 35, such as "40", is dropped without any log
                        // message.
                        if (slot >= 0 && slot < 36) {
                            items[slot] = loadItemFromConfig(config.getConfigurationSection("kit.items." + slotStr));
                        }
                    }
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid slot number in kit " + name + ": " + slotStr);
                }
            }
        }
        
        // The icon is set after construction; when the kit.icon section is missing,
        // loadItemFromConfig returns null and the kit has no icon.
        Kit kit = new Kit(name, displayName, description, armor, items, owner);
        kit.setIcon(loadItemFromConfig(config.getConfigurationSection("kit.icon")));
        return kit;
    }
    
    private ItemStack loadItemFromConfig(ConfigurationSection config) {
        // A null section, meaning a missing armor piece or slot, yields null, which leaves that
        // slot empty instead of failing the kit.
        if (config == null || !config.contains("material")) return null;
        
        try {
            // The material name is matched case-insensitively, so "diamond_sword" becomes
            // DIAMOND_SWORD; an unknown name throws IllegalArgumentException, which the outer
            // catch turns into a null item.
            Material material = Material.valueOf(config.getString("material").toUpperCase());
            // A missing amount defaults to a stack of 1.
            int amount = config.getInt("amount", 1);
            
            ItemStack item = new ItemStack(material, amount);
            // getItemMeta returns null for materials without meta, such as AIR, in which case the
            // name and lore are skipped.
            ItemMeta meta = item.getItemMeta();
            
            if (meta != null) {
                if (config.contains("meta.display_name")) {
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                        config.getString("meta.display_name")));
                }
                
                if (config.contains("meta.lore")) {
                    List<String> lore = new ArrayList<>();
                    for (String line : config.getStringList("meta.lore")) {
                        lore.add(ChatColor.translateAlternateColorCodes('&', line));
                    }
                    meta.setLore(lore);
                }
                
                // getItemMeta hands back a copy, so the changes reach the item only when the meta
                // is set back here.
                item.setItemMeta(meta);
            }
            
            // Load enchantments
            if (config.contains("enchantments")) {
                for (String enchantName : config.getConfigurationSection("enchantments").getKeys(false)) {
                    try {
                        // An unknown enchantment name returns null and is skipped without a
                        // message; the catch below logs only names that throw.
                        Enchantment enchant = Enchantment.getByName(enchantName.toUpperCase());
                        if (enchant != null) {
                            int level = config.getInt("enchantments." + enchantName, 1);
                            // The unsafe variant accepts levels above the normal maximum, so a
                            // stored level of 10 is applied as 10; a missing level becomes 1.
                            item.addUnsafeEnchantment(enchant, level);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Invalid enchantment: " + enchantName);
                    }
                }
            }
            
            return item;
            
        } catch (Exception e) {
            // Any failure in building the item is logged with its stack trace and yields null, so
            // one bad item empties one slot but never drops the whole kit.
            plugin.getLogger().log(Level.WARNING, "Failed to load item from config", e);
            return null;
        }
    }
    
    // Saving methods
    public boolean saveGlobalKit(String kitName, String displayName, String description, 
                               ItemStack[] armor, ItemStack[] inventory) {
        
        // Validate input
        if (kitName == null || kitName.trim().isEmpty()) {
            // Rejected before any file is touched; whitespace-only names count as empty.
            plugin.getLogger().warning("Cannot save kit with null or empty name");
            return false;
        }
        
        try {
            // Ensure the kits folder exists before saving
            if (!kitsFolder.exists()) {
                // The result of mkdirs is not checked; if the folder still cannot be created, the
                // save below fails with an IOException and false is returned.
                kitsFolder.mkdirs();
            }
            
            File kitFile = new File(kitsFolder, kitName + ".yml");
            // Canonical paths resolve ".." parts, so a name like "../config" resolves outside the
            // kits folder and is refused before writing.
            if (!isInsideFolder(kitsFolder, kitFile)) {
                plugin.getLogger().warning("Cannot save kit with invalid name: " + kitName);
                return false;
            }
            FileConfiguration config = new YamlConfiguration();
            
            // Save kit metadata
            config.set("kit.name", kitName);
            // Stored with raw '&' codes, defaulting to gray "&7<name>"; the in-memory copy below
            // is translated the same way the loader would translate it.
            config.set("kit.display_name", displayName != null ? displayName : "&7" + kitName);
            config.set("kit.description", description != null ? description : "&8Global kit");
            
            // Save armor
            if (armor != null && armor.length >= 4) {
                // Written in the same boots-at-0 to helmet-at-3 mapping that
                // loadKitFromConfigSection reads back.
                saveItemToConfig(config, "kit.armor.helmet", armor[3]);
                saveItemToConfig(config, "kit.armor.chestplate", armor[2]);
                saveItemToConfig(config, "kit.armor.leggings", armor[1]);
                saveItemToConfig(config, "kit.armor.boots", armor[0]);
            }
            
            // Keep the icon the kit already has; the file is written from scratch
            ItemStack icon = globalKits.containsKey(kitName) ? globalKits.get(kitName).getIcon() : null;
            // A null icon writes nothing, so a kit with no icon gets a file without a kit.icon
            // section.
            saveItemToConfig(config, "kit.icon", icon);

            // Save inventory items
            if (inventory != null) {
                // Only slots 0 to 35 are written, and null or AIR slots are skipped, so on reload
                // those slots come back as null.
                for (int i = 0; i < Math.min(inventory.length, 36); i++) {
                    if (inventory[i] != null && inventory[i].getType() != Material.AIR) {
                        saveItemToConfig(config, "kit.items." + i, inventory[i]);
                    }
                }
                
                // Save off-hand item if present
                if (inventory.length > 36 && inventory[36] != null && inventory[36].getType() != Material.AIR) {
                    // The off-hand item is written only when the array carries a 37th entry that
                    // is neither null nor AIR.
                    saveItemToConfig(config, "kit.items.offhand", inventory[36]);
                }
            }
            
            // The file is written before the map is touched, so an IOException leaves the
            // in-memory kit as it was.
            config.save(kitFile);
            
            // Add to global kits map
            Kit kit = new Kit(kitName, 
                ChatColor.translateAlternateColorCodes('&', displayName != null ? displayName : "&7" + kitName),
                ChatColor.translateAlternateColorCodes('&', description != null ? description : "&8Global kit"),
                armor, inventory, null);
            // The preserved icon is re-attached because the new Kit object replaces the old one in
            // the map.
            kit.setIcon(icon);
            // The stored Kit keeps the caller's armor and inventory arrays as passed, including
            // any slots beyond index 36 that were not written to the file.
            globalKits.put(kitName, kit);
            
            plugin.getLogger().info("Successfully saved global kit: " + kitName);
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save global kit: " + kitName, e);
            return false;
        }
    }
    
    /**
     * Rewrites every global kit file from the in-memory kits, one file per kit, and logs how many
     * writes succeeded.
     */
    public void saveAllGlobalKits() {
        plugin.getLogger().info("Saving all global kits to disk...");
        int saved = 0;
        
        // Each saveGlobalKit call puts under a key the map already holds, which replaces the value
        // without a structural change, so this iteration over the values can continue.
        for (Kit kit : globalKits.values()) {
            try {
                // The display name passed here is already translated; saving it writes the section
                // signs as they are, and translating again on reload leaves them unchanged because
                // only '&' is converted.
                if (saveGlobalKit(kit.getName(), kit.getDisplayName(), kit.getDescription(), 
                               kit.getArmor(), kit.getItems())) {
                    saved++;
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to save kit during bulk save: " + kit.getName());
                e.printStackTrace();
            }
        }
        
        plugin.getLogger().info("Saved " + saved + " global kits to disk.");
    }
    
    public void saveAllPlayerKits() {
        plugin.getLogger().info("Saving all player kits to disk...");
        int saved = 0;
        
        // Walks every player's kit map, so the logged count is the total number of player kits
        // held in memory.
        for (Map.Entry<String, Map<String, Kit>> playerEntry : playerKits.entrySet()) {
            String playerName = playerEntry.getKey();
            Map<String, Kit> playerKitMap = playerEntry.getValue();
            
            for (Kit kit : playerKitMap.values()) {
                try {
                    // Only counts the kits; nothing is written here
                    saved++;
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to save player kit during bulk save: " + 
                                            playerName + "/" + kit.getName());
                    e.printStackTrace();
                }
            }
        }
        
        plugin.getLogger().info("Processed " + saved + " player kits.");
    }
    
    public boolean deleteGlobalKit(String kitName) {
        // Only kits in the map can be deleted; a file whose kit never loaded is left on disk and
        // false is returned.
        if (!globalKits.containsKey(kitName)) return false;
        
        File kitFile = new File(kitsFolder, kitName + ".yml");
        if (!isInsideFolder(kitsFolder, kitFile)) {
            plugin.getLogger().warning("Cannot delete kit with invalid name: " + kitName);
            return false;
        }
        // The map entry is removed before the file is deleted, so a failed delete returns false
        // while the kit is already gone from memory until the next reload.
        globalKits.remove(kitName);
        if (kitFile.exists()) {
            return kitFile.delete();
        }
        return true;
    }

    /**
     * Returns true only when the file's canonical path lies under the folder's canonical path.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            // Path.startsWith compares whole name elements, so "kits2/x.yml" does not count as
            // inside "kits", and canonical resolution also follows symbolic links.
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder, which makes every
            // caller refuse the operation.
            return false;
        }
    }

    public boolean savePlayerKit(Player player, String kitName, ItemStack[] armor, ItemStack[] inventory) {
        try {
            // The file is named after the player's current name, which is also the outer key in
            // playerKits.
            File playerFile = new File(playersFolder, player.getName() + ".yml");
            if (!isInsideFolder(playersFolder, playerFile)) {
                plugin.getLogger().warning("Cannot save player kit for invalid player name: " + player.getName());
                return false;
            }
            FileConfiguration config;
            
            if (playerFile.exists()) {
                // The existing file is loaded so the player's other kits stay in it; only entries
                // under this kit's path are set.
                config = YamlConfiguration.loadConfiguration(playerFile);
            } else {
                config = new YamlConfiguration();
            }
            
            // Save kit metadata
            String kitPath = "kits." + kitName + ".kit";
            // The "kits.<name>.kit" layout is the one loadPlayerKits reads: the section key and
            // kit.name are both the kit name.
            config.set(kitPath + ".name", kitName);
            // Player kits always get the fixed "&7<name>" display name and "&8Player kit"
            // description; no caller-supplied text is taken.
            config.set(kitPath + ".display_name", "&7" + kitName);
            config.set(kitPath + ".description", "&8Player kit");
            
            // Save armor
            if (armor != null && armor.length >= 4) {
                saveItemToConfig(config, kitPath + ".armor.helmet", armor[3]);
                saveItemToConfig(config, kitPath + ".armor.chestplate", armor[2]);
                saveItemToConfig(config, kitPath + ".armor.leggings", armor[1]);
                saveItemToConfig(config, kitPath + ".armor.boots", armor[0]);
            }
            
            // Save inventory items
            if (inventory != null) {
                for (int i = 0; i < Math.min(inventory.length, 36); i++) {
                    if (inventory[i] != null && inventory[i].getType() != Material.AIR) {
                        saveItemToConfig(config, kitPath + ".items." + i, inventory[i]);
                    }
                }
                
                // Save off-hand item if present
                if (inventory.length > 36 && inventory[36] != null && inventory[36].getType() != Material.AIR) {
                    saveItemToConfig(config, kitPath + ".items.offhand", inventory[36]);
                }
            }
            
            // Written before the map is updated, so a failed write leaves memory unchanged.
            config.save(playerFile);
            
            // Add to player kits map
            Kit kit = new Kit(kitName, ChatColor.GRAY + kitName, ChatColor.DARK_GRAY + "Player kit", armor, inventory, player.getName());
            // computeIfAbsent creates the player's inner map on their first saved kit; a kit with
            // the same name replaces the earlier one.
            playerKits.computeIfAbsent(player.getName(), k -> new HashMap<>()).put(kitName, kit);
            
            return true;
            
        } catch (IOException e) {
            // Only IOException is caught; other runtime exceptions thrown while building the
            // config propagate to the caller.
            plugin.getLogger().log(Level.SEVERE, "Failed to save player kit: " + kitName + " for " + player.getName(), e);
            return false;
        }
    }

    /**
     * Writes material, amount, name, lore and enchantments under path; any other item data is not
     * stored and is lost on reload.
     */
    private void saveItemToConfig(FileConfiguration config, String path, ItemStack item) {
        // null and AIR write nothing, which the loader reads back as an empty slot.
        if (item == null || item.getType() == Material.AIR) return;
        
        config.set(path + ".material", item.getType().name());
        config.set(path + ".amount", item.getAmount());
        
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                // The display name is stored as the item holds it, with section signs rather than
                // '&'; the loader's translation leaves those unchanged.
                config.set(path + ".meta.display_name", meta.getDisplayName());
            }
            
            if (meta.hasLore()) {
                config.set(path + ".meta.lore", meta.getLore());
            }
        }
        
        // Save enchantments
        if (!item.getEnchantments().isEmpty()) {
            for (Map.Entry<Enchantment, Integer> entry : item.getEnchantments().entrySet()) {
                // Keys use Enchantment#getName, the same names that Enchantment.getByName resolves
                // in loadItemFromConfig.
                config.set(path + ".enchantments." + entry.getKey().getName(), entry.getValue());
            }
        }
    }
    
    // Getter methods
    public Kit getKit(String kitName) {
        // Looks only in global kits; player kits are reached through getPlayerKit.
        return globalKits.get(kitName);
    }
    
    /**
     * Returns null both when the player has no kits and when they have none under this name.
     */
    public Kit getPlayerKit(String playerName, String kitName) {
        Map<String, Kit> kits = playerKits.get(playerName);
        return kits != null ? kits.get(kitName) : null;
    }
    
    /**
     * A player kit takes priority: if both the player and the global set hold "sword", the
     * player's version is applied.
     */
    public boolean applyKit(Player player, String kitName) {
        plugin.debugLog("Attempting to apply kit '" + kitName + "' to player " + player.getName());
        
        Kit kit = getPlayerKit(player.getName(), kitName);
        if (kit == null) {
            kit = getKit(kitName);
            plugin.debugLog("Player-specific kit not found, using global kit for " + player.getName());
        } else {
            plugin.debugLog("Using player-specific kit for " + player.getName());
        }
        
        if (kit == null) {
            plugin.getLogger().warning("[KIT DEBUG] Kit '" + kitName + "' not found for player " + player.getName());
            return false;
        }
        
        plugin.debugLog("Found kit '" + kit.getName() + "' for player " + player.getName());
        
        // Clear existing inventory and armor
        player.getInventory().clear();
        // Both resets run before anything is placed, so slots the kit leaves null end up empty
        // instead of keeping the previous items.
        player.getInventory().setArmorContents(null);
        
        plugin.debugLog("Cleared inventory for player " + player.getName());
        
        // Apply armor
        if (kit.getArmor() != null) {
            // Loaded kits always carry a four-element armor array, so missing pieces arrive as
            // null entries and leave those slots empty.
            player.getInventory().setArmorContents(kit.getArmor());
            plugin.debugLog("Applied armor to player " + player.getName());
        }
        
        // Apply inventory items
        if (kit.getItems() != null) {
            // Create a new array for the main inventory (36 slots)
            ItemStack[] kitItems = kit.getItems();
            plugin.debugLog("Applying " + kitItems.length + " items to player " + player.getName());
            
            // Copying into a fresh 36-slot array pads or truncates: a 10-item array fills slots 0
            // to 9 and clears slots 10 to 35, while a 37-item array contributes its first 36
            // entries here.
            ItemStack[] mainInventory = new ItemStack[36];
            System.arraycopy(kitItems, 0, mainInventory, 0, Math.min(kitItems.length, 36));
            
            // Apply main inventory items one by one to ensure they're all placed correctly
            for (int i = 0; i < 36; i++) {
                // A null entry clears that slot, so the whole main inventory is set to exactly the
                // kit's layout.
                player.getInventory().setItem(i, mainInventory[i]);
            }
            
            // Apply off-hand item if present
            if (kitItems.length > 36 && kitItems[36] != null) {
                // The off-hand slot is set only when index 36 holds an item; otherwise it is left
                // as the reset above left it.
                player.getInventory().setItemInOffHand(kitItems[36]);
                plugin.debugLog("Applied off-hand item to player " + player.getName());
            }
        }
        
        // Resends the inventory to the client so the new contents show at once.
        player.updateInventory();
        plugin.debugLog("Successfully applied kit '" + kitName + "' to player " + player.getName());
        return true;
    }
    
    /**
     * Returns true only when the kit was in memory and the file step did not fail; a kit that
     * exists only on disk yields false.
     */
    public boolean deletePlayerKit(String playerName, String kitName) {
        Map<String, Kit> kits = playerKits.get(playerName);
        if (kits != null && kits.containsKey(kitName)) {
            // Removed from memory before the file is touched, so a later failure still leaves the
            // kit gone from the map.
            kits.remove(kitName);
            
            // Remove from config file
            try {
                File playerFile = new File(playersFolder, playerName + ".yml");
                // Returns false here even though the in-memory kit was already removed above.
                if (!isInsideFolder(playersFolder, playerFile)) {
                    return false;
                }
                if (playerFile.exists()) {
                    FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
                    // Setting the section to null removes the whole "kits.<kitName>" branch while
                    // other kits in the file stay.
                    config.set("kits." + kitName, null);
                    config.save(playerFile);
                }
                // A missing file still counts as success, since the in-memory kit was removed.
                return true;
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete player kit: " + kitName + " for " + playerName, e);
                return false;
            }
        }
        return false;
    }
    
    public Map<String, Kit> getPlayerKits(String playerName) {
        // Returns the stored inner map itself when the player has kits, so changes to it affect
        // playerKits; otherwise a new empty map that is not stored.
        return playerKits.getOrDefault(playerName, new HashMap<>());
    }
    
    public Map<String, Kit> getGlobalKits() {
        // A shallow copy: adding or removing entries does not affect globalKits, but the Kit
        // objects are shared.
        return new HashMap<>(globalKits);
    }
    
    /**
     * Same content as getGlobalKits, as a separate copy.
     */
    public Map<String, Kit> getAdminKits() {
        // Return global kits as admin kits
        return new HashMap<>(globalKits);
    }
    
    /**
     * Any global kit counts as an admin kit; player kits never do.
     */
    public boolean isAdminKit(String kitName) {
        return globalKits.containsKey(kitName);
    }
    
    public Set<String> getAdminKitNames() {
        // A HashMap key set is a live view, so later loads, saves and deletes show through it, and
        // removing from it removes the kit from globalKits.
        return globalKits.keySet();
    }
    
    public boolean saveKit(String kitName, String displayName, String description, 
                          ItemStack[] armor, ItemStack[] inventory) {
        // Convenience method that calls saveGlobalKit
        return saveGlobalKit(kitName, displayName, description, armor, inventory);
    }
    
    public boolean deleteKit(String kitName) {
        // Convenience method that calls deleteGlobalKit
        return deleteGlobalKit(kitName);
    }
    
    public boolean isKitBoundToArena(String kitName, String arenaName) {
        // The arena is looked up by name through the arena manager; an unknown arena means not
        // bound.
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null) return false;
        
        // Compares only the stored kit name; whether that kit still exists is not checked.
        return kitName.equals(arena.getBoundKit());
    }
    
    public void bindKitToArena(String kitName, String arenaName) {
        // The binding is stored on the arena and persisted by the arena manager; an unknown arena
        // name does nothing.
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena != null) {
            arena.setBoundKit(kitName);
            plugin.getArenaManager().saveArena(arena);
        }
    }
    
    public void unbindKitFromArena(String kitName, String arenaName) {
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        // Clears the binding only when this exact kit is the bound one, so unbinding another kit's
        // name leaves the arena unchanged.
        if (arena != null && kitName.equals(arena.getBoundKit())) {
            arena.setBoundKit(null);
            plugin.getArenaManager().saveArena(arena);
        }
    }
    
    /**
     * Global kits come first, then each player's kits; kits with the same name from different
     * owners all appear.
     */
    public List<Kit> getAllKits() {
        List<Kit> allKits = new ArrayList<>();
        
        // Add global kits
        allKits.addAll(globalKits.values());
        
        // Add player kits
        for (Map<String, Kit> playerKitMap : playerKits.values()) {
            allKits.addAll(playerKitMap.values());
        }
        
        return allKits;
    }

    /**
     * Works only on global kits; an unknown name returns false without touching any file.
     */
    public boolean setKitIcon(String kitName, ItemStack icon) {
        Kit kit = globalKits.get(kitName);
        if (kit == null) return false;
        
        File kitFile = new File(kitsFolder, kitName + ".yml");
        // The same canonical-path check as the other global kit file operations, done before the
        // kit is modified.
        if (!isInsideFolder(kitsFolder, kitFile)) {
            plugin.getLogger().warning("Cannot update icon for kit with invalid name: " + kitName);
            return false;
        }
        
        // The in-memory icon is changed first, then the existing file is reloaded so its other
        // entries are kept and only the kit.icon entries are overwritten.
        try {
            // Update the kit's icon
            kit.setIcon(icon);
            
            // Save the kit to file
            FileConfiguration config = YamlConfiguration.loadConfiguration(kitFile);
            
            // Save the icon
            saveItemToConfig(config, "kit.icon", icon);
            
            // Save the file
            config.save(kitFile);
            
            // Logged only after the file write succeeded.
            plugin.getLogger().info("Updated icon for kit: " + kitName);
            return true;
        } catch (IOException e) {
            // On a failed write the in-memory kit already holds the new icon, while the file still
            // has the old one.
            plugin.getLogger().severe("Failed to save kit icon for: " + kitName);
            e.printStackTrace();
            return false;
        }
    }
    
}
