/*
 * Shows a chest menu where a challenger picks how many rounds a solo or party duel will have, then
 * passes that choice to the confirmation menu. The two open methods store the pending challenge in
 * maps keyed by the challenger's UUID, build the inventory from gui/round_selector.yml and open
 * it. onInventoryClick recognises the menu by its title and reads the round count tagged on the
 * clicked item, or the round configured for the clicked slot. It then clears the challenger's
 * entries and opens ConfirmationGUI. The maps carry state from the open step to the click step, so
 * a click only acts after an open call for that player; cleanup empties all of them.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;

public class RoundSelectorGUI implements Listener {
    
    private final AzDuels plugin;
    private final DuelManager duelManager;
    private FileConfiguration guiConfig;
    /**
     * Challenger UUID to the target name and arena chosen before the menu opened; a click with no
     * entry here just closes the menu.
     */
    private final Map<UUID, DuelData> pendingChallenges = new HashMap<>();
    private final Map<UUID, String> partyTargets = new HashMap<>(); // challenger -> party name for party duels
    private final Map<UUID, Boolean> isPartyDuel = new HashMap<>(); // challenger -> true if party duel
    private final Map<UUID, String> partyKitNames = new HashMap<>(); // challenger -> kit name for party duels
    
    /**
     * Loads the menu configuration once at construction, so later edits to the YAML file take
     * effect only when a new instance is built.
     */
    public RoundSelectorGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        loadGUIConfig();
    }
    
    /**
     * Copies the bundled default into the plugin's gui folder the first time. If the resource is
     * absent or the copy fails, loadConfiguration reads a missing file and yields an empty
     * configuration. Every getter below then falls back to its inline default.
     */
    private void loadGUIConfig() {
        File guiFolder = new File(plugin.getDataFolder(), "gui");
        if (!guiFolder.exists()) {
            guiFolder.mkdirs();
        }
        
        File configFile = new File(guiFolder, "round_selector.yml");
        if (!configFile.exists()) {
            try (InputStream inputStream = plugin.getResource("gui/round_selector.yml")) {
                if (inputStream != null) {
                    // Runs only when the file does not exist, so Files.copy never meets an
                    // existing target here.
                    Files.copy(inputStream, configFile.toPath());
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create round_selector.yml: " + e.getMessage());
            }
        }
        
        this.guiConfig = YamlConfiguration.loadConfiguration(configFile);
    }
    
    /**
     * Records a solo challenge for the player and opens the round menu. The click handler later
     * turns the picked round into a ConfirmationGUI call.
     */
    public void openRoundSelector(Player player, String targetPlayerName, String arenaName) {
        // Check if there are any available round options
        List<Integer> availableRounds = getAvailableRounds(player);
        if (availableRounds.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No round options are available! Please contact an administrator.");
            return;
        }
        
        // A second open by the same player replaces the earlier pending challenge rather than
        // queueing it.
        pendingChallenges.put(player.getUniqueId(), new DuelData(targetPlayerName, arenaName));
        // Marks the challenge as solo so the click handler opens the solo confirmation even if
        // this player earlier opened a party menu.
        isPartyDuel.put(player.getUniqueId(), false);
        
        // This title has to match the one rebuilt in onInventoryClick exactly, because the title
        // is the only way clicks are tied to this menu.
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.title", "&6Select Duel Rounds"));
        // Bukkit expects chest sizes that are multiples of 9; the default 54 gives six rows.
        int size = guiConfig.getInt("gui.size", 54);
        
        Inventory inventory = Bukkit.createInventory(null, size, title);
        
        // Fill background
        ItemStack background = createItem(
            Material.valueOf(guiConfig.getString("gui.background.item", "GRAY_STAINED_GLASS_PANE")),
            ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.background.name", " ")),
            null
        );
        
        // The whole inventory is filled first so the round and cancel items set afterwards replace
        // individual panes.
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, background);
        }
        
        // Add round options from config
        addRoundItems(inventory, player);
        
        // Add cancel button
        int cancelSlot = guiConfig.getInt("gui.items.cancel.slot", 40);
        String cancelMaterial = guiConfig.getString("gui.items.cancel.item", "BARRIER");
        String cancelName = guiConfig.getString("gui.items.cancel.name", "&cCancel");
        List<String> cancelLoreList = guiConfig.getStringList("gui.items.cancel.lore");
        List<String> processedCancelLore = new ArrayList<>();
        for (String line : cancelLoreList) {
            processedCancelLore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        
        ItemStack cancelItem = createItem(
            Material.valueOf(cancelMaterial),
            ChatColor.translateAlternateColorCodes('&', cancelName),
            processedCancelLore
        );
        
        // Set after addRoundItems, so a round item configured on the same slot is overwritten by
        // the cancel button.
        inventory.setItem(cancelSlot, cancelItem);
        
        player.openInventory(inventory);
        
        // Play sound
        String soundName = guiConfig.getString("sounds.open", "UI_BUTTON_CLICK");
        // An unknown sound name is skipped silently and the menu stays open.
        try {
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }
    
    /**
     * Same menu as the solo version, but it also records the party name, a party flag and the kit
     * name. The click handler routes these to openPartyConfirmation.
     */
    public void openPartyRoundSelector(Player player, String targetPartyName, String arenaName, String kitName) {
        // Check if there are any available round options
        List<Integer> availableRounds = getAvailableRounds(player);
        if (availableRounds.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No round options are available! Please contact an administrator.");
            return;
        }
        
        // For party duels the DuelData target field holds the party name, and that is what is
        // passed on as the target.
        pendingChallenges.put(player.getUniqueId(), new DuelData(targetPartyName, arenaName));
        partyTargets.put(player.getUniqueId(), targetPartyName);
        isPartyDuel.put(player.getUniqueId(), true);
        partyKitNames.put(player.getUniqueId(), kitName);
        
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.title", "&6Select Duel Rounds"));
        int size = guiConfig.getInt("gui.size", 54);
        
        Inventory inventory = Bukkit.createInventory(null, size, title);
        
        // Fill background
        ItemStack background = createItem(
            Material.valueOf(guiConfig.getString("gui.background.item", "GRAY_STAINED_GLASS_PANE")),
            ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.background.name", " ")),
            null
        );
        
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, background);
        }
        
        // Add round options from config
        addRoundItems(inventory, player);
        
        // Add cancel button
        int cancelSlot = guiConfig.getInt("gui.items.cancel.slot", 40);
        String cancelMaterial = guiConfig.getString("gui.items.cancel.item", "BARRIER");
        String cancelName = guiConfig.getString("gui.items.cancel.name", "&cCancel");
        List<String> cancelLoreList = guiConfig.getStringList("gui.items.cancel.lore");
        List<String> processedCancelLore = new ArrayList<>();
        for (String line : cancelLoreList) {
            processedCancelLore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        
        ItemStack cancelItem = createItem(
            Material.valueOf(cancelMaterial),
            ChatColor.translateAlternateColorCodes('&', cancelName),
            processedCancelLore
        );
        
        inventory.setItem(cancelSlot, cancelItem);
        
        player.openInventory(inventory);
        
        // Play sound
        String soundName = guiConfig.getString("sounds.open", "UI_BUTTON_CLICK");
        try {
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }
    
    /**
     * Places one item per available round whose config section exists. Each item is tagged with
     * "ROUNDS:<n>" in its localized name, which getRoundsFromItem parses back on click.
     */
    private void addRoundItems(Inventory inventory, Player player) {
        List<Integer> availableRounds = getAvailableRounds(player);
        plugin.getLogger().info("Available rounds for player " + player.getName() + ": " + availableRounds);
        
        for (int rounds : availableRounds) {
            String configKey = "gui.items.best_of_" + rounds;
            plugin.getLogger().info("Processing round " + rounds + " with config key: " + configKey);
            if (!guiConfig.contains(configKey)) {
                plugin.getLogger().warning("Config key " + configKey + " not found in configuration!");
                continue;
            }
            
            // Without an explicit slot the item goes to 10 + rounds - 1; for example best_of_3
            // lands in slot 12.
            int slot = guiConfig.getInt(configKey + ".slot", 10 + rounds - 1);
            String material = guiConfig.getString(configKey + ".item", "DIAMOND_SWORD");
            String name = guiConfig.getString(configKey + ".name", "&aBest of " + rounds);
            List<String> loreList = guiConfig.getStringList(configKey + ".lore");
            plugin.getLogger().info("Creating item for round " + rounds + " at slot " + slot + " with material " + material);
            
            // Process color codes in lore
            List<String> processedLore = new ArrayList<>();
            for (String line : loreList) {
                processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            try {
                ItemStack item = createItem(
                    Material.valueOf(material),
                    ChatColor.translateAlternateColorCodes('&', name),
                    processedLore
                );
                
                // Store rounds data in the item's localized name for reliable identification
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // This tag is the primary way a click is mapped to a round count, independent
                    // of display name or material.
                    meta.setLocalizedName("ROUNDS:" + rounds);
                    plugin.getLogger().info("Set localized name to: ROUNDS:" + rounds);
                    
                    // Add enchantment effect if configured
                    boolean enchanted = guiConfig.getBoolean(configKey + ".enchanted", false);
                    if (enchanted) {
                        // Adds a level-1 enchantment, allowed past its normal level limit by the
                        // true flag, and hides it with HIDE_ENCHANTS so only the glint shows.
                        meta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
                        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
                    }
                    
                    item.setItemMeta(meta);
                }
                
                inventory.setItem(slot, item);
                plugin.getLogger().info("Successfully added round " + rounds + " item to slot " + slot);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material for round " + rounds + ": " + material);
            }
        }
    }
    
    /**
     * Scans round counts 1 to options.max_rounds (default 10), keeps those with a
     * gui.items.best_of_<n> section, and drops even counts when options.odd_only is set. For
     * example, sections best_of_1 to best_of_5 with max 5 and odd_only give [1, 3, 5]. Sections
     * above max_rounds are never offered.
     */
    private List<Integer> getAvailableRounds(Player player) {
        List<Integer> availableRounds = new ArrayList<>();
        
        // Check for odd-only enforcement
        int maxRounds = guiConfig.getInt("options.max_rounds", 10);
        boolean oddOnly = guiConfig.getBoolean("options.odd_only", false);
        
        // Debug logging
        plugin.debugLog("getAvailableRounds - oddOnly: " + oddOnly + ", maxRounds: " + maxRounds);
        
        // Check each possible round count up to maxRounds against the config
        for (int i = 1; i <= maxRounds; i++) {
            String configKey = "gui.items.best_of_" + i;
            
            // Only rounds defined in the config are offered
            if (guiConfig.contains(configKey)) {
                // If odd_only is enabled, only allow odd numbers
                if (oddOnly && (i % 2 != 1)) {
                    plugin.debugLog("Skipped round (even): " + i);
                    continue;
                }
                
                availableRounds.add(i);
                plugin.debugLog("Added round: " + i);
            }
        }
        
        plugin.debugLog("Final available rounds: " + availableRounds);
        
        // If no rounds are available, fall back to rounds 1 through 10
        if (availableRounds.isEmpty()) {
            plugin.getLogger().warning("No rounds available for player " + player.getName() + ", providing default rounds");
            for (int i = 1; i <= 10; i++) {
                availableRounds.add(i);
            }
            plugin.debugLog("Using fallback rounds: " + availableRounds);
        }
        
        return availableRounds;
    }
    
    /**
     * Sets display name and lore through the item meta. A null lore leaves the lore unset, and a
     * null meta, which Bukkit returns for AIR, leaves the item plain.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Handles clicks in the round menu. It resolves a round count from the item tag, or else from
     * the slot, then either moves on to confirmation or handles the cancel slot.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.title", "&6Select Duel Rounds"));
        
        // Any open inventory with the same title is treated as this menu.
        if (!event.getView().getTitle().equals(title)) return;
        
        // Cancelled before the later checks so nothing can be taken from the menu, including empty
        // clicks and clicks in the player's own inventory while it is open.
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
        
        DuelData duelData = pendingChallenges.get(player.getUniqueId());
        // Reached when the menu was opened without an open call for this player or after cleanup;
        // closing avoids a menu that can do nothing.
        if (duelData == null) {
            player.closeInventory();
            return;
        }
        
        // The raw slot counts the menu's slots first, so a click in the player's own inventory
        // matches no configured round or cancel slot.
        int slot = event.getRawSlot();
        org.bukkit.inventory.ItemStack clickedItem = event.getCurrentItem();
        
        plugin.getLogger().info("[ROUND_SELECTOR] Player " + player.getName() + " clicked slot " + slot + " with item: " + clickedItem.getType());
        plugin.getLogger().info("[ROUND_SELECTOR] Item display name: " + (clickedItem.hasItemMeta() && clickedItem.getItemMeta().hasDisplayName() ? clickedItem.getItemMeta().getDisplayName() : "none"));
        
        if (clickedItem.hasItemMeta()) {
            ItemMeta meta = clickedItem.getItemMeta();
            plugin.getLogger().info("[ROUND_SELECTOR] Has localized name: " + meta.hasLocalizedName());
            if (meta.hasLocalizedName()) {
                plugin.getLogger().info("[ROUND_SELECTOR] Localized name: '" + meta.getLocalizedName() + "'");
            }
        }
        
        // Yields -1 for untagged items such as background panes or the cancel button.
        int rounds = getRoundsFromItem(clickedItem);
        plugin.getLogger().info("[ROUND_SELECTOR] Detected rounds from item: " + rounds);
        
        // Also check if the slot corresponds to a known round from config as backup
        boolean isValidRoundSlot = false;
        // Checks best_of_1 to best_of_10 for an explicitly configured slot equal to the clicked
        // slot; the default -1 means slots only implied by 10 + rounds - 1 never match. The slot's
        // round is used only when the tag gave no positive count. For example, if best_of_3 had an
        // invalid material, its slot 12 still holds a pane, and clicking it gives 3.
        for (int i = 1; i <= 10; i++) {
            int configSlot = guiConfig.getInt("gui.items.best_of_" + i + ".slot", -1);
            if (configSlot == slot) {
                plugin.getLogger().info("[ROUND_SELECTOR] Slot " + slot + " matches config for round " + i);
                isValidRoundSlot = true;
                if (rounds <= 0) {
                    plugin.getLogger().warning("[ROUND_SELECTOR] Round detection failed, using config round: " + i);
                    rounds = i;
                }
                break;
            }
        }

        if (!isValidRoundSlot) {
            plugin.getLogger().info("[ROUND_SELECTOR] Slot " + slot + " is not a configured round slot");
        }
        
        // A positive round count is checked before the cancel slot, so a tagged item always counts
        // as a selection.
        if (rounds > 0) {
            // Valid round selection
            player.closeInventory();
            pendingChallenges.remove(player.getUniqueId());
            // The party flag and kit name are read before the maps are cleared, because the
            // confirmation call needs them.
            boolean isParty = isPartyDuel.getOrDefault(player.getUniqueId(), false);
            String kitName = partyKitNames.get(player.getUniqueId());
            partyTargets.remove(player.getUniqueId());
            isPartyDuel.remove(player.getUniqueId());
            partyKitNames.remove(player.getUniqueId());
            
            String selectedMessage = guiConfig.getString("messages.selected", "&aYou selected &e{rounds} &arounds for the duel!");
            // Fills the {rounds} placeholder, so a pick of 5 reads "You selected 5 rounds".
            selectedMessage = selectedMessage.replace("{rounds}", String.valueOf(rounds));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', selectedMessage));
            
            // Play sound
            String soundName = guiConfig.getString("sounds.select", "ENTITY_EXPERIENCE_ORB_PICKUP");
            try {
                org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName);
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            } catch (IllegalArgumentException ignored) {}
            
            // Open confirmation GUI
            ConfirmationGUI confirmationGUI = plugin.getConfirmationGUI();
            // The stored target is a party name for party duels and a player name otherwise; both
            // go to the confirmation menu together with the arena and round count.
            if (isParty) {
                confirmationGUI.openPartyConfirmation(player, duelData.getTargetPlayerName(), duelData.getArenaName(), rounds, kitName);
            } else {
                confirmationGUI.openConfirmation(player, duelData.getTargetPlayerName(), duelData.getArenaName(), rounds);
            }
        } else if (slot == guiConfig.getInt("gui.items.cancel.slot", 40)) {
            // Cancel button
            player.closeInventory();
            pendingChallenges.remove(player.getUniqueId());
            partyTargets.remove(player.getUniqueId());
            isPartyDuel.remove(player.getUniqueId());
            
            String cancelMessage = guiConfig.getString("messages.cancelled", "&7Duel request cancelled.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', cancelMessage));
            
            // Play sound
            String soundName = guiConfig.getString("sounds.cancel", "UI_BUTTON_CLICK");
            try {
                org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName);
                // Pitch 0.5 plays the same click sound lower than the open and select sounds.
                player.playSound(player.getLocation(), sound, 1.0f, 0.5f);
            } catch (IllegalArgumentException ignored) {}
        } else if (rounds == -1) {
            plugin.debugLog("Invalid round selection, rounds = -1");
        } else {
            plugin.getLogger().info("No action taken for slot " + slot + ", rounds detected: " + rounds);
        }
    }
    
    /**
     * Helper method to extract round count from an item stack
     * Uses the localized name to store round data reliably
     * 
     * @param item The ItemStack to check
     * @return The number of rounds, or -1 if not a valid round item
     */
    private int getRoundsFromItem(org.bukkit.inventory.ItemStack item) {
        plugin.debugLog("getRoundsFromItem called with item: " + (item != null ? item.getType() : "null"));
        
        if (item == null || !item.hasItemMeta()) {
            plugin.debugLog("Item is null or has no meta");
            return -1;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLocalizedName()) {
            plugin.debugLog("Meta is null or has no localized name");
            return -1;
        }
        
        String localizedName = meta.getLocalizedName();
        plugin.debugLog("Localized name: '" + localizedName + "'");
        
        if (!localizedName.startsWith("ROUNDS:")) {
            plugin.debugLog("Localized name doesn't start with 'ROUNDS:'");
            return -1;
        }
        
        try {
            // "ROUNDS:" is 7 characters long, so "ROUNDS:5" yields substring "5" and returns 5. A
            // tag like "ROUNDS:0" returns 0, which the click handler does not accept as a
            // selection.
            int rounds = Integer.parseInt(localizedName.substring(7));
            plugin.debugLog("Successfully parsed rounds: " + rounds);
            return rounds;
        } catch (NumberFormatException e) {
            plugin.debugLog("Failed to parse rounds from: '" + localizedName.substring(7) + "'");
            return -1;
        }
    }
    
    /**
     * Empties all pending state at once. A player still looking at the menu afterwards has it
     * closed on the next click because no pending challenge is found.
     */
    public void cleanup() {
        pendingChallenges.clear();
        partyTargets.clear();
        isPartyDuel.clear();
        partyKitNames.clear();
    }
    
    /**
     * Holds the target name and arena between opening the menu and the click; both fields are
     * fixed at construction.
     */
    private static class DuelData {
        private final String targetPlayerName;
        private final String arenaName;
        
        public DuelData(String targetPlayerName, String arenaName) {
            this.targetPlayerName = targetPlayerName;
            this.arenaName = arenaName;
        }
        
        public String getTargetPlayerName() { return targetPlayerName; }
        public String getArenaName() { return arenaName; }
    }
}
