/*
 * Loads duel kits from YAML under the plugin's data folder into one in-memory map and keeps that
 * map in step with later saves and deletes. Global kits come only from kits/default.yml, which is
 * written with an iron set when absent, and are keyed by plain name. Each kits/players/<name>.yml
 * holds a "kits" section whose children become player kits keyed "player:kit". savePlayerKit and
 * deletePlayerKit rewrite the player's file first and then update the map, so lookups match disk
 * without a full loadKits. applyKit reads only from the map, trying the global key before the
 * caller's own kit.
 */
package org.lanvotia.azduels.kit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class KitManager {
    private final JavaPlugin plugin;
    private final File kitsFolder;
    private final File playersFolder;
    /**
     * Keyed "default" for the one global kit and "player:kit" for player kits; every lookup below
     * builds the same key, so the two forms must stay in step.
     */
    private final Map<String, Kit> loadedKits;

    public KitManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.kitsFolder = new File(plugin.getDataFolder(), "kits");
        this.playersFolder = new File(kitsFolder, "players");
        this.loadedKits = new HashMap<>();
        
        if (!kitsFolder.exists()) {
            kitsFolder.mkdirs();
        }
        if (!playersFolder.exists()) {
            playersFolder.mkdirs();
        }
        
        // Loading in the constructor means the manager answers lookups as soon as it exists; the
        // folders are made first so the players folder can be listed.
        loadKits();
    }

    public void loadKits() {
        // Clearing first makes this a full rebuild, so kits removed from disk do not linger after
        // a reload.
        loadedKits.clear();
        loadDefaultKit();
        loadPlayerKits();
        plugin.getLogger().info("Loaded " + loadedKits.size() + " kits");
    }

    private void loadDefaultKit() {
        File defaultKitFile = new File(kitsFolder, "default.yml");
        // The file is only written when missing, so edits made to an existing default.yml are kept
        // across restarts.
        if (!defaultKitFile.exists()) {
            createDefaultKit(defaultKitFile);
        }
        
        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(defaultKitFile);
            Kit defaultKit = loadKitFromConfig(config, "default", null);
            if (defaultKit != null) {
                loadedKits.put("default", defaultKit);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load default kit", e);
        }
    }

    private void loadPlayerKits() {
        // Only .yml files are read; listFiles gives null when the folder can't be listed, which is
        // treated as no player kits.
        File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null) return;
        
        for (File playerFile : playerFiles) {
            // The owner is the file name with ".yml" removed, e.g. "p1.yml" becomes "p1".
            String playerName = playerFile.getName().replace(".yml", "");
            try {
                FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
                ConfigurationSection kitsSection = config.getConfigurationSection("kits");
                if (kitsSection != null) {
                    // Only direct children of "kits" are read, each one a kit; children that are
                    // not sections are skipped.
                    for (String kitName : kitsSection.getKeys(false)) {
                        ConfigurationSection kitSection = kitsSection.getConfigurationSection(kitName);
                        if (kitSection != null) {
                            // A failure in one file is logged and the loop moves on, so one bad
                            // player file does not stop the others loading.
                            Kit kit = loadKitFromConfig(kitSection, kitName, playerName);
                            if (kit != null) {
                                loadedKits.put(playerName + ":" + kitName, kit);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load kits for player " + playerName, e);
            }
        }
    }

    /**
     * Returns null instead of throwing, so callers simply skip a kit that fails to parse; missing
     * display-name falls back to the kit name and missing description to "".
     */
    private Kit loadKitFromConfig(ConfigurationSection config, String kitName, String owner) {
        try {
            String displayName = config.getString("display-name", kitName);
            String description = config.getString("description", "");
            
            // This order matches what applyKit passes to setArmorContents; a missing piece stays
            // null, meaning an empty slot.
            ItemStack[] armor = new ItemStack[4]; // boots, leggings, chestplate, helmet
            ConfigurationSection armorSection = config.getConfigurationSection("armor");
            if (armorSection != null) {
                armor[0] = armorSection.getItemStack("boots");
                armor[1] = armorSection.getItemStack("leggings");
                armor[2] = armorSection.getItemStack("chestplate");
                armor[3] = armorSection.getItemStack("helmet");
            }
            
            List<ItemStack> items = new ArrayList<>();
            ConfigurationSection itemsSection = config.getConfigurationSection("items");
            if (itemsSection != null) {
                // Entry keys such as "0" or "1" are not used for placement; items are appended in
                // the order getKeys returns them, and entries that are not item stacks are
                // dropped.
                for (String key : itemsSection.getKeys(false)) {
                    ItemStack item = itemsSection.getItemStack(key);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            
            return new Kit(kitName, displayName, description, armor, items, owner);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load kit " + kitName, e);
            return null;
        }
    }

    private void createDefaultKit(File defaultKitFile) {
        try {
            // Writes the same keys loadKitFromConfig reads, so the file it makes loads straight
            // back in loadDefaultKit.
            FileConfiguration config = new YamlConfiguration();
            config.set("display-name", "Default Kit");
            config.set("description", "Basic PvP kit with iron equipment");
            
            // Armor
            config.set("armor.helmet", new ItemStack(Material.IRON_HELMET));
            config.set("armor.chestplate", new ItemStack(Material.IRON_CHESTPLATE));
            config.set("armor.leggings", new ItemStack(Material.IRON_LEGGINGS));
            config.set("armor.boots", new ItemStack(Material.IRON_BOOTS));
            
            // Items
            config.set("items.0", new ItemStack(Material.IRON_SWORD));
            config.set("items.1", new ItemStack(Material.BOW));
            config.set("items.2", new ItemStack(Material.ARROW, 64));
            config.set("items.3", new ItemStack(Material.COOKED_BEEF, 16));
            
            config.save(defaultKitFile);
            plugin.getLogger().info("Created default kit file");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create default kit file", e);
        }
    }

    /**
     * The player's existing file is loaded when present so their other kits are kept; armor must
     * have at least four entries, otherwise the index error is caught and the method returns
     * false.
     */
    public boolean savePlayerKit(Player player, String kitName, ItemStack[] armor, ItemStack[] inventory) {
        try {
            File playerFile = new File(playersFolder, player.getName() + ".yml");
            FileConfiguration config;
            
            if (playerFile.exists()) {
                config = YamlConfiguration.loadConfiguration(playerFile);
            } else {
                config = new YamlConfiguration();
            }
            
            String kitPath = "kits." + kitName;
            // An existing kit with this name is overwritten, not rejected.
            config.set(kitPath + ".display-name", kitName);
            config.set(kitPath + ".description", "Custom kit created by " + player.getName());
            // An older save of this kit may hold more items or armor pieces; drop them first.
            config.set(kitPath + ".armor", null);
            config.set(kitPath + ".items", null);
            
            // Save armor
            if (armor[3] != null) config.set(kitPath + ".armor.helmet", armor[3]);
            if (armor[2] != null) config.set(kitPath + ".armor.chestplate", armor[2]);
            if (armor[1] != null) config.set(kitPath + ".armor.leggings", armor[1]);
            if (armor[0] != null) config.set(kitPath + ".armor.boots", armor[0]);
            
            // Save items
            int itemIndex = 0;
            for (ItemStack item : inventory) {
                if (item != null && item.getType() != Material.AIR) {
                    config.set(kitPath + ".items." + itemIndex, item);
                    itemIndex++;
                }
            }
            
            // Saving before touching the map means a write failure leaves loadedKits unchanged and
            // the method returns false.
            config.save(playerFile);
            
            // Reload the kit
            Kit kit = loadKitFromConfig(config.getConfigurationSection(kitPath), kitName, player.getName());
            if (kit != null) {
                loadedKits.put(player.getName() + ":" + kitName, kit);
            }
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save kit for player " + player.getName(), e);
            return false;
        }
    }

    /**
     * Takes the full map key, so a player kit is only found here as "player:kit".
     */
    public Kit getKit(String kitName) {
        return loadedKits.get(kitName);
    }

    public Kit getPlayerKit(String playerName, String kitName) {
        return loadedKits.get(playerName + ":" + kitName);
    }

    /**
     * Scans every loaded kit for the "player:" prefix; the result order follows HashMap iteration
     * and is not fixed.
     */
    public List<Kit> getPlayerKits(String playerName) {
        List<Kit> playerKits = new ArrayList<>();
        String prefix = playerName + ":";
        
        for (Map.Entry<String, Kit> entry : loadedKits.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                playerKits.add(entry.getValue());
            }
        }
        
        return playerKits;
    }

    public List<Kit> getAllKits() {
        return new ArrayList<>(loadedKits.values());
    }

    public Set<String> getKitNames() {
        // Returns the map's live key view, so it changes as kits are saved or deleted, and
        // removing from it removes the kit.
        return loadedKits.keySet();
    }

    public boolean kitExists(String kitName) {
        return loadedKits.containsKey(kitName);
    }

    public boolean playerHasKit(String playerName, String kitName) {
        return loadedKits.containsKey(playerName + ":" + kitName);
    }

    public boolean applyKit(Player player, String kitName) {
        // The name is tried as a global key first, so a global kit shadows a player kit of the
        // same name.
        Kit kit = getKit(kitName);
        if (kit == null) {
            kit = getPlayerKit(player.getName(), kitName);
        }
        
        if (kit == null) {
            return false;
        }
        
        // Clear player inventory
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        
        // Apply armor
        ItemStack[] armor = kit.getArmor();
        if (armor != null) {
            player.getInventory().setArmorContents(armor);
        }
        
        // Apply items
        List<ItemStack> items = kit.getItems();
        if (items != null) {
            for (ItemStack item : items) {
                if (item != null) {
                    // Each stack is cloned so the kit's stored items are not the objects placed in
                    // the player's inventory.
                    player.getInventory().addItem(item.clone());
                }
            }
        }
        
        // Sends the changed inventory to the player's client.
        player.updateInventory();
        return true;
    }

    /**
     * Returns false only when the player has no file or the save fails; removing a kit name the
     * file never had still returns true.
     */
    public boolean deletePlayerKit(String playerName, String kitName) {
        try {
            File playerFile = new File(playersFolder, playerName + ".yml");
            if (!playerFile.exists()) {
                return false;
            }
            
            FileConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
            // Setting the path to null removes the whole kit section from the file.
            config.set("kits." + kitName, null);
            config.save(playerFile);
            
            // Remove from loaded kits
            loadedKits.remove(playerName + ":" + kitName);
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to delete kit for player " + playerName, e);
            return false;
        }
    }
}
