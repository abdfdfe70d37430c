/*
 * Keeps each player's own copies of duel kits in memory, keyed by player UUID and then by
 * lowercased kit name, and mirrors them to personal-kits.yml in the plugin data folder. A personal
 * kit comes into being in one of two ways: it is cloned lazily from the global kit on first
 * lookup, or it is captured from the player's current inventory, armour, off-hand and potion
 * effects. Applying a kit wipes the player's inventory and then replaces it with the stored copy.
 * The constructor reads the file once, and every capture or delete rewrites the whole file from
 * the map. Off-hand access goes through reflection, so inventories without those methods simply
 * skip the off-hand.
 */
package org.prideza.azduels.managers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.storage.YamlStorage;

public class PersonalKitManager {
    
    private AzDuels plugin;
    /**
     * The outer map is concurrent, but each per-player map is a plain HashMap created through
     * computeIfAbsent.
     */
    private Map<UUID, Map<String, Kit>> personalKits;
    private File personalKitsFile;
    /**
     * This is replaced on every load and save, so it only ever reflects the last file read or
     * written.
     */
    private FileConfiguration personalKitsConfig;
    
    public PersonalKitManager(AzDuels plugin) {
        this.plugin = plugin;
        this.personalKits = new ConcurrentHashMap<>();
        
        personalKitsFile = new File(plugin.getDataFolder(), "personal-kits.yml");
        // Loading runs in the constructor, so stored kits are in memory before any lookup can
        // happen.
        loadPersonalKits();
    }
    
    public Kit getPersonalKit(UUID playerId, String kitName) {
        // computeIfAbsent leaves an empty per-player map behind even when the lookup ends up
        // returning null.
        Map<String, Kit> playerKits = personalKits.computeIfAbsent(playerId, k -> new HashMap<>());
        
        // Fall back to a copy of the global kit when the player has no own version yet
        if (!playerKits.containsKey(kitName.toLowerCase())) {
            Kit globalKit = plugin.getKitManager().getKit(kitName);
            if (globalKit == null) return null;
            
            // The copy is named from the kit name as passed, not lowercased. For example,
            // "NoDebuff" for player U becomes "U_NoDebuff" stored under the key "nodebuff". It
            // lives only in memory until a later save writes the map.
            Kit personalKit = cloneKit(globalKit, playerId + "_" + kitName);
            playerKits.put(kitName.toLowerCase(), personalKit);
        }
        
        return playerKits.get(kitName.toLowerCase());
    }
    
    public void savePersonalKit(UUID playerId, String kitName, Player player) {
        Map<String, Kit> playerKits = personalKits.computeIfAbsent(playerId, k -> new HashMap<>());
        Kit personalKit = new Kit(playerId + "_" + kitName);
        
        // The kit always holds exactly 36 slots. If the inventory array is longer, only its first
        // 36 entries are copied; if it is shorter, the remaining slots stay null.
        ItemStack[] contents = new ItemStack[36];
        ItemStack[] playerContents = player.getInventory().getContents();
        for (int i = 0; i < Math.min(36, playerContents.length); i++) {
            contents[i] = playerContents[i] != null ? playerContents[i].clone() : null;
        }
        personalKit.setContents(contents);
        
        ItemStack[] armor = player.getInventory().getArmorContents();
        // Items are cloned so that later changes to the player's inventory cannot alter the saved
        // kit.
        ItemStack[] kitArmor = new ItemStack[4];
        for (int i = 0; i < Math.min(armor.length, kitArmor.length); i++) {
            kitArmor[i] = armor[i] != null ? armor[i].clone() : null;
        }
        personalKit.setArmor(kitArmor);
        
        // Off-hand is accessed via reflection so servers without it still work
        try {
            // Any exception here, whether the method is missing or the call fails, is only logged
            // at fine level, and the kit is saved with no off-hand.
            Method getOffHandMethod = player.getInventory().getClass().getMethod("getItemInOffHand");
            ItemStack offHandItem = (ItemStack) getOffHandMethod.invoke(player.getInventory());
            // AIR counts as empty, so only a real item is stored as the off-hand.
            if (offHandItem != null && offHandItem.getType() != Material.AIR) {
                personalKit.setOffHand(offHandItem.clone());
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Off-hand not supported in this version");
        }
        
        // The effects active at the moment of saving are recorded, with whatever durations they
        // have at that point.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            personalKit.getEffects().add(effect);
        }
        
        // This overwrites any earlier copy under the same lowercased name, then the whole file is
        // rewritten.
        playerKits.put(kitName.toLowerCase(), personalKit);
        savePersonalKits();
        
        plugin.getLogger().fine("Saved personal kit '" + kitName + "' for player " + player.getName());
    }
    
    public void loadPersonalKit(Player player, String kitName) {
        // Going through getPersonalKit means a player with no copy of their own receives a fresh
        // clone of the global kit.
        Kit personalKit = getPersonalKit(player.getUniqueId(), kitName);
        if (personalKit == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("kit.not-found", "kit", kitName));
            return;
        }
        
        // The inventory is cleared first so that slots the kit leaves null end up empty instead of
        // keeping the player's old items.
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        
        try {
            Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
            // Failure is ignored silently here; the off-hand is only cleared where the method
            // exists.
            setOffHandMethod.invoke(player.getInventory(), (org.bukkit.inventory.ItemStack) null);
        } catch (Exception e) {
        }
        
        ItemStack[] kitContents = personalKit.getContents();
        ItemStack[] kitArmor = personalKit.getArmor();
        ItemStack offHandItem = personalKit.getOffHand();
        
        if (kitContents != null) {
            player.getInventory().setContents(kitContents);
        }
        
        if (kitArmor != null) {
            player.getInventory().setArmorContents(kitArmor);
        }
        
        if (offHandItem != null) {
            try {
                Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
                setOffHandMethod.invoke(player.getInventory(), offHandItem);
            } catch (Exception e) {
                plugin.getLogger().fine("Off-hand not supported in this version");
            }
        }
        
        // Effects the player already has are not removed; the kit's effects are added on top of
        // them.
        for (PotionEffect effect : personalKit.getEffects()) {
            player.addPotionEffect(effect);
        }
        
        // Pushes the rebuilt inventory to the client.
        player.updateInventory();
    }
    
    public boolean hasPersonalKit(UUID playerId, String kitName) {
        // Unlike getPersonalKit, this neither creates entries nor falls back to the global kit. It
        // also returns true for an unsaved clone made by an earlier lookup.
        Map<String, Kit> playerKits = personalKits.get(playerId);
        return playerKits != null && playerKits.containsKey(kitName.toLowerCase());
    }
    
    public void deletePersonalKit(UUID playerId, String kitName) {
        Map<String, Kit> playerKits = personalKits.get(playerId);
        if (playerKits != null) {
            playerKits.remove(kitName.toLowerCase());
            // Dropping a player's empty map keeps them out of the next save. Saving only happens
            // when the player had a map at all.
            if (playerKits.isEmpty()) {
                personalKits.remove(playerId);
            }
            savePersonalKits();
        }
    }
    
    public List<String> getPersonalKitNames(UUID playerId) {
        Map<String, Kit> playerKits = personalKits.get(playerId);
        if (playerKits == null) return new ArrayList<>();
        
        // Returns a copy of the keys, which are lowercased kit names.
        return new ArrayList<>(playerKits.keySet());
    }
    
    /**
     * Item arrays are deep-copied slot by slot, so edits to the personal copy never touch the
     * global kit's ItemStacks. The description and allowed-arena lists are also copied into new
     * lists.
     */
    private Kit cloneKit(Kit original, String newName) {
        Kit clone = new Kit(newName);
        
        if (original.getContents() != null) {
            ItemStack[] clonedContents = new ItemStack[original.getContents().length];
            for (int i = 0; i < original.getContents().length; i++) {
                if (original.getContents()[i] != null) {
                    clonedContents[i] = original.getContents()[i].clone();
                }
            }
            clone.setContents(clonedContents);
        }
        
        if (original.getArmor() != null) {
            ItemStack[] clonedArmor = new ItemStack[original.getArmor().length];
            for (int i = 0; i < original.getArmor().length; i++) {
                if (original.getArmor()[i] != null) {
                    clonedArmor[i] = original.getArmor()[i].clone();
                }
            }
            clone.setArmor(clonedArmor);
        }
        
        if (original.getOffHand() != null) {
            clone.setOffHand(original.getOffHand().clone());
        }
        
        for (PotionEffect effect : original.getEffects()) {
            clone.getEffects().add(effect);
        }
        
        clone.setDisplayName(original.getDisplayName());
        clone.setDescription(new ArrayList<>(original.getDescription()));
        clone.setIcon(original.getIcon());
        clone.setEnabled(original.isEnabled());
        clone.setAllowedArenas(new ArrayList<>(original.getAllowedArenas()));
        
        return clone;
    }
    
    private void savePersonalKits() {
        try {
            // A fresh configuration is built on each save, so removed players and kits disappear
            // from the file. Each kit is written under players.<uuid>.kits.<key> in the form
            // YamlStorage uses for kits.
            personalKitsConfig = new YamlConfiguration();
            
            for (Map.Entry<UUID, Map<String, Kit>> playerEntry : personalKits.entrySet()) {
                String playerId = playerEntry.getKey().toString();
                
                for (Map.Entry<String, Kit> kitEntry : playerEntry.getValue().entrySet()) {
                    String kitName = kitEntry.getKey();
                    Kit kit = kitEntry.getValue();
                    
                    // For example, a kit stored under the key "nodebuff" ends up at
                    // players.<uuid>.kits.nodebuff.
                    String path = "players." + playerId + ".kits." + kitName;
                    
                    personalKitsConfig.set(path + ".name", kit.getName());
                    personalKitsConfig.set(path + ".displayName", kit.getDisplayName());
                    personalKitsConfig.set(path + ".enabled", kit.isEnabled());
                    YamlStorage.saveItemArray(personalKitsConfig, path + ".contents", kit.getContents());
                    YamlStorage.saveItemArray(personalKitsConfig, path + ".armor", kit.getArmor());
                    // Bukkit stores the ItemStack as a serialized section, and setting null
                    // removes the key.
                    personalKitsConfig.set(path + ".offHand", kit.getOffHand());
                    YamlStorage.savePotionEffects(personalKitsConfig, path + ".effects", kit.getEffects());
                }
            }
            
            personalKitsConfig.save(personalKitsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save personal kits: " + e.getMessage());
        }
    }
    
    private void loadPersonalKits() {
        if (!personalKitsFile.exists()) {
            try {
                personalKitsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create personal kits file: " + e.getMessage());
                return;
            }
        }
        
        personalKitsConfig = YamlConfiguration.loadConfiguration(personalKitsFile);
        
        if (personalKitsConfig.contains("players")) {
            for (String playerId : personalKitsConfig.getConfigurationSection("players").getKeys(false)) {
                Map<String, Kit> playerKits = personalKits.computeIfAbsent(UUID.fromString(playerId), k -> new HashMap<>());
                for (String kitName : personalKitsConfig.getConfigurationSection("players." + playerId + ".kits").getKeys(false)) {
                    String path = "players." + playerId + ".kits." + kitName;
                    // The kit's name comes from its .name field, while the map key is the YAML
                    // section key.
                    Kit kit = new Kit(personalKitsConfig.getString(path + ".name"));
                    kit.setDisplayName(personalKitsConfig.getString(path + ".displayName"));
                    // A kit with no enabled flag in the file is treated as enabled.
                    kit.setEnabled(personalKitsConfig.getBoolean(path + ".enabled", true));
                    // Sizes 36 and 4 are passed in, matching the array sizes that savePersonalKit
                    // captures.
                    kit.setContents(YamlStorage.loadItemArray(personalKitsConfig, path + ".contents", 36));
                    kit.setArmor(YamlStorage.loadItemArray(personalKitsConfig, path + ".armor", 4));
                    kit.setOffHand(personalKitsConfig.getItemStack(path + ".offHand"));
                    kit.setEffects(YamlStorage.loadPotionEffects(personalKitsConfig, path + ".effects"));
                    playerKits.put(kitName, kit);
                }
            }
        }
    }
    
    public void cleanupPlayer(UUID playerId) {
    }
}
