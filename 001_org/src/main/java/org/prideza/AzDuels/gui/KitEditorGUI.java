package org.prideza.AzDuels.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.KitManager;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Kit Editor GUI for editing kits with an integrated save system
 * Opens an editor inventory and allows drag-and-drop editing with save/cancel options
 */
public class KitEditorGUI implements Listener {

    private final AzDuels plugin;
    private final KitManager kitManager;
    private FileConfiguration messagesConfig;

    // Track active editing sessions
    private final Map<UUID, String> editingSessions = new HashMap<>();
    private final Map<UUID, Kit> originalKits = new HashMap<>();
    private final Map<UUID, Inventory> editorInventories = new HashMap<>();
    private final Map<UUID, ItemStack[]> originalInventories = new HashMap<>();

    // Glass pane material for UI background
    private static final Material GLASS_PANE = Material.GRAY_STAINED_GLASS_PANE;

    public KitEditorGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.kitManager = plugin.getKitManager();
        this.messagesConfig = plugin.getMessagesConfig();
    }

    /**
     * Open the kit editor for a player
     * @param player The player opening the editor
     * @param kitName The name of the kit to edit
     */
    public void openKitEditor(Player player, String kitName) {
        // Check if player is already editing a kit
        if (editingSessions.containsKey(player.getUniqueId())) {
            MessageUtils.sendError(player, "You are already editing a kit! Save or cancel your current session first.");
            return;
        }

        // Validate kit name
        if (!isValidKitName(kitName)) {
            MessageUtils.sendError(player, "Invalid kit name! Kit names must be 3-16 characters and contain only letters, numbers, and underscores.");
            return;
        }

        // Check if this is an admin kit editing request
        boolean isAdminKit = kitName.startsWith("[ADMIN] ");
        if (isAdminKit) {
            kitName = kitName.substring(8); // Remove [ADMIN] prefix
            if (!player.hasPermission("azduels.kit.edit.all")) {
                MessageUtils.sendError(player, "You don't have permission to edit admin kits!");
                return;
            }
        } else {
            if (!player.hasPermission("azduels.kit.edit.own") && !player.hasPermission("azduels.kit.edit.all")) {
                MessageUtils.sendError(player, "You don't have permission to edit kits!");
                return;
            }
        }

        // Get existing kit (if any)
        Kit existingKit = null;
        if (isAdminKit) {
            existingKit = kitManager.getKit(kitName);
        } else {
            existingKit = kitManager.getPlayerKit(player.getName(), kitName);
            if (existingKit == null) {
                existingKit = kitManager.getKit(kitName); // Try global if no personal kit
            }
        }

        // Store original kit and start the session (admin sessions keep the prefix)
        originalKits.put(player.getUniqueId(), existingKit);
        editingSessions.put(player.getUniqueId(), isAdminKit ? "[ADMIN] " + kitName : kitName);
        // Copies of the player's own items, given back when the session ends, so items moved
        // between the editor and the player's inventory are neither kept nor lost
        originalInventories.put(player.getUniqueId(), Arrays.stream(player.getInventory().getContents())
                .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new));

        // Create the editor inventory
        String title = ChatColor.translateAlternateColorCodes('&', "&6&lKit Editor: &e" + kitName);
        Inventory editorInventory = Bukkit.createInventory(null, 54, title);

        // Setup the editor layout
        setupEditorInventory(editorInventory, existingKit, isAdminKit);

        // Store the inventory
        editorInventories.put(player.getUniqueId(), editorInventory);

        // Open the inventory
        player.openInventory(editorInventory);

        // Send instructions
        MessageUtils.sendSuccess(player, "Kit editor opened! Arrange items as desired.");
        MessageUtils.sendNeutral(player, "&7• &aLeft-click &7to move items");
        MessageUtils.sendNeutral(player, "&7• &cRight-click &7the save button to save");
        MessageUtils.sendNeutral(player, "&7• &eClose inventory &7to cancel without saving");

        // Play opening sound
        playSound(player, Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
    }

    /**
     * Setup the editor inventory layout
     */
    private void setupEditorInventory(Inventory inventory, Kit existingKit, boolean isAdminKit) {
        // Fill background with glass panes (excluding edit area)
        fillBackground(inventory);

        // Add existing items if kit exists
        if (existingKit != null) {
            // Set main inventory items (slots 0-35)
            ItemStack[] kitItems = existingKit.getItems();
            if (kitItems != null) {
                for (int i = 0; i < Math.min(kitItems.length, 36); i++) {
                    if (kitItems[i] != null) {
                        inventory.setItem(i, kitItems[i].clone());
                    }
                }
            }

            // Set armor items (slots 36-39)
            ItemStack[] armor = existingKit.getArmor();
            if (armor != null) {
                for (int i = 0; i < Math.min(armor.length, 4); i++) {
                    if (armor[i] != null) {
                        inventory.setItem(36 + i, armor[i].clone());
                    }
                }
            }
        }

        // Add control buttons
        addControlButtons(inventory, isAdminKit);
    }

    /**
     * Fill background with decorative glass panes
     */
    private void fillBackground(Inventory inventory) {
        ItemStack glass = new ItemStack(GLASS_PANE, 1);
        ItemMeta glassMeta = glass.getItemMeta();
        if (glassMeta != null) {
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);
        }

        // Fill the unused slots around the armor and control buttons
        int[] backgroundSlots = {40, 41, 42, 43, 44, 50, 51, 52};
        for (int slot : backgroundSlots) {
            inventory.setItem(slot, glass);
        }
    }

    /**
     * Add control buttons to the inventory
     */
    private void addControlButtons(Inventory inventory, boolean isAdminKit) {
        // Save button
        ItemStack saveButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta saveMeta = saveButton.getItemMeta();
        if (saveMeta != null) {
            saveMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "💾 SAVE KIT");
            saveMeta.setLore(Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to save your kit changes",
                    ChatColor.GRAY + "and exit the editor",
                    "",
                    ChatColor.GREEN + "✓ Right-click to confirm save"
            ));
            saveMeta.setLocalizedName("SAVE_KIT");
            saveButton.setItemMeta(saveMeta);
        }
        inventory.setItem(45, saveButton);

        // Cancel button
        ItemStack cancelButton = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta cancelMeta = cancelButton.getItemMeta();
        if (cancelMeta != null) {
            cancelMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "❌ CANCEL");
            cancelMeta.setLore(Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to cancel editing",
                    ChatColor.GRAY + "without saving changes",
                    "",
                    ChatColor.RED + "⚠ All changes will be lost!"
            ));
            cancelMeta.setLocalizedName("CANCEL_EDIT");
            cancelButton.setItemMeta(cancelMeta);
        }
        inventory.setItem(46, cancelButton);

        // Clear all button
        ItemStack clearButton = new ItemStack(Material.TNT);
        ItemMeta clearMeta = clearButton.getItemMeta();
        if (clearMeta != null) {
            clearMeta.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD + "🧹 CLEAR ALL");
            clearMeta.setLore(Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to remove all items",
                    ChatColor.GRAY + "from this kit",
                    "",
                    ChatColor.YELLOW + "⚠ Right-click to confirm"
            ));
            clearMeta.setLocalizedName("CLEAR_ALL");
            clearButton.setItemMeta(clearMeta);
        }
        inventory.setItem(47, clearButton);

        // Help button
        ItemStack infoButton = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = infoButton.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "📖 HELP");
            infoMeta.setLore(Arrays.asList(
                    "",
                    ChatColor.GRAY + "Kit Editor Instructions:",
                    ChatColor.GRAY + "• Drag items to arrange your kit",
                    ChatColor.GRAY + "• Slots 0-35: Main inventory",
                    ChatColor.GRAY + "• Slots 36-39: Armor (boots to helmet)",
                    ChatColor.GRAY + "• Right-click save to confirm",
                    "",
                    ChatColor.AQUA + "ℹ Click for more help"
            ));
            infoMeta.setLocalizedName("HELP_INFO");
            infoButton.setItemMeta(infoMeta);
        }
        inventory.setItem(48, infoButton);

        // Preview button
        ItemStack previewButton = new ItemStack(Material.ENDER_EYE);
        ItemMeta previewMeta = previewButton.getItemMeta();
        if (previewMeta != null) {
            previewMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "👁 PREVIEW");
            previewMeta.setLore(Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to preview how this kit",
                    ChatColor.GRAY + "will look when applied",
                    "",
                    ChatColor.LIGHT_PURPLE + "👀 Click to test kit"
            ));
            previewMeta.setLocalizedName("PREVIEW_KIT");
            previewButton.setItemMeta(previewMeta);
        }
        inventory.setItem(49, previewButton);

        // Admin kit indicator (if applicable)
        if (isAdminKit) {
            ItemStack adminIndicator = new ItemStack(Material.NETHER_STAR);
            ItemMeta adminMeta = adminIndicator.getItemMeta();
            if (adminMeta != null) {
                adminMeta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "👑 ADMIN KIT");
                adminMeta.setLore(Arrays.asList(
                        "",
                        ChatColor.GRAY + "You are editing an admin kit",
                        ChatColor.GRAY + "This kit will be available",
                        ChatColor.GRAY + "to all players",
                        "",
                        ChatColor.GOLD + "⚡ Global kit editing mode"
                ));
                adminMeta.setLocalizedName("ADMIN_INDICATOR");
                adminIndicator.setItemMeta(adminMeta);
            }
            inventory.setItem(53, adminIndicator);
        }
    }

    /**
     * Handle inventory click events
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        UUID playerUUID = player.getUniqueId();

        // Check if player is in kit editor
        if (!editingSessions.containsKey(playerUUID)) return;

        // Check if this is our editor inventory
        String title = event.getView().getTitle();
        if (!title.contains("Kit Editor:")) return;

        ItemStack clickedItem = event.getCurrentItem();
        int slot = event.getSlot();

        // Handle button clicks in control area
        if (clickedItem != null && clickedItem.hasItemMeta()) {
            ItemMeta meta = clickedItem.getItemMeta();
            if (meta != null && meta.hasLocalizedName()) {
                String identifier = meta.getLocalizedName();

                switch (identifier) {
                    case "SAVE_KIT":
                        if (event.getClick().isRightClick()) {
                            handleSaveKit(player);
                        } else {
                            MessageUtils.sendNeutral(player, "Right-click to confirm save!");
                        }
                        event.setCancelled(true);
                        return;

                    case "CANCEL_EDIT":
                        handleCancelEdit(player);
                        event.setCancelled(true);
                        return;

                    case "CLEAR_ALL":
                        if (event.getClick().isRightClick()) {
                            handleClearAll(player);
                        } else {
                            MessageUtils.sendNeutral(player, "Right-click to confirm clear all!");
                        }
                        event.setCancelled(true);
                        return;

                    case "HELP_INFO":
                        handleHelpInfo(player);
                        event.setCancelled(true);
                        return;

                    case "PREVIEW_KIT":
                        handlePreviewKit(player);
                        event.setCancelled(true);
                        return;

                    case "ADMIN_INDICATOR":
                        event.setCancelled(true);
                        return;
                }
            }
        }

        // Allow editing only in edit slots (0-39)
        if (slot >= 0 && slot <= 39) {
            // Allow the click to proceed for editing slots
            return;
        }

        // Cancel clicks in background/button area (slots 40-53)
        if (slot >= 40) {
            event.setCancelled(true);
        }
    }

    /**
     * Handle inventory drag events
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        UUID playerUUID = player.getUniqueId();

        // Check if player is in kit editor
        if (!editingSessions.containsKey(playerUUID)) return;

        // Check if this is our editor inventory
        String title = event.getView().getTitle();
        if (!title.contains("Kit Editor:")) return;

        // Check if any of the affected slots are in the background/button area
        for (int slot : event.getRawSlots()) {
            if (slot >= 40 && slot < 54) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Handle inventory close events
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Check if player is in kit editor
        if (!editingSessions.containsKey(playerUUID)) return;

        // Check if this is our editor inventory
        String title = event.getView().getTitle();
        if (!title.contains("Kit Editor:")) return;

        // Player closed without saving - cancel edit
        MessageUtils.sendNeutral(player, "Kit editor closed. Your changes were not saved.");
        MessageUtils.sendNeutral(player, "Use &a/kiteditor " + editingSessions.get(playerUUID) + " &7to continue editing.");

        // Clean up session
        cleanupSession(playerUUID);
    }

    /**
     * Handle saving the kit
     */
    private void handleSaveKit(Player player) {
        UUID playerUUID = player.getUniqueId();
        String kitName = editingSessions.get(playerUUID);
        Inventory editorInventory = editorInventories.get(playerUUID);

        if (kitName == null || editorInventory == null) {
            MessageUtils.sendError(player, "Error: Kit editing session not found!");
            return;
        }

        // Extract items from inventory
        ItemStack[] mainItems = new ItemStack[37];
        ItemStack[] armorItems = new ItemStack[4];

        // Get main inventory items (slots 0-35)
        for (int i = 0; i < 36; i++) {
            mainItems[i] = editorInventory.getItem(i);
        }

        // Get armor items (slots 36-39)
        for (int i = 0; i < 4; i++) {
            armorItems[i] = editorInventory.getItem(36 + i);
        }

        // Determine if this is admin kit or personal kit
        boolean isAdminKit = kitName.startsWith("[ADMIN] ");
        String actualKitName = isAdminKit ? kitName.substring(8) : kitName;

        // Create kit object
        Kit kit = new Kit(actualKitName, actualKitName, "Edited via GUI", armorItems, mainItems,
                isAdminKit ? null : player.getName());

        // Save the kit using KitManager methods
        boolean success;
        if (isAdminKit) {
            // Save as a global kit
            success = kitManager.saveKit(actualKitName, actualKitName, "Edited via GUI", armorItems, mainItems);
        } else {
            // Use savePlayerKit method for personal kits
            success = kitManager.savePlayerKit(player, actualKitName, armorItems, mainItems);
        }

        if (success) {
            MessageUtils.sendSuccess(player, "Kit '" + actualKitName + "' saved successfully!");
            playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        } else {
            MessageUtils.sendError(player, "Failed to save kit '" + actualKitName + "'!");
            playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        // Clean up before closing so the close handler ignores this inventory
        cleanupSession(playerUUID);
        player.closeInventory();
    }

    /**
     * Handle canceling edit
     */
    private void handleCancelEdit(Player player) {
        UUID playerUUID = player.getUniqueId();
        String kitName = editingSessions.get(playerUUID);

        MessageUtils.sendNeutral(player, "Kit editing cancelled. No changes were saved.");
        playSound(player, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.8f);

        // Clean up and close inventory
        cleanupSession(playerUUID);
        player.closeInventory();
    }

    /**
     * Handle clearing all items
     */
    private void handleClearAll(Player player) {
        UUID playerUUID = player.getUniqueId();
        Inventory editorInventory = editorInventories.get(playerUUID);

        if (editorInventory == null) return;

        // Clear all editing slots (0-39)
        for (int i = 0; i < 40; i++) {
            editorInventory.setItem(i, null);
        }

        MessageUtils.sendSuccess(player, "All items cleared from the kit!");
        playSound(player, Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
    }

    /**
     * Handle help info
     */
    private void handleHelpInfo(Player player) {
        MessageUtils.sendNeutral(player, "&6&l=== KIT EDITOR HELP ===");
        MessageUtils.sendNeutral(player, "&7• &aDrag and drop &7items to arrange your kit");
        MessageUtils.sendNeutral(player, "&7• &bSlots 0-35: &7Main inventory items");
        MessageUtils.sendNeutral(player, "&7• &bSlots 36-39: &7Armor (boots, legs, chest, helmet)");
        MessageUtils.sendNeutral(player, "&7• &cRight-click SAVE &7to confirm changes");
        MessageUtils.sendNeutral(player, "&7• &eClose inventory &7to cancel without saving");

        playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
    }

    /**
     * Handle kit preview
     */
    private void handlePreviewKit(Player player) {
        UUID playerUUID = player.getUniqueId();
        Inventory editorInventory = editorInventories.get(playerUUID);

        if (editorInventory == null) return;

        // Count items in kit
        int itemCount = 0;
        int armorCount = 0;

        for (int i = 0; i < 36; i++) {
            if (editorInventory.getItem(i) != null && editorInventory.getItem(i).getType() != Material.AIR) {
                itemCount++;
            }
        }

        for (int i = 36; i < 40; i++) {
            if (editorInventory.getItem(i) != null && editorInventory.getItem(i).getType() != Material.AIR) {
                armorCount++;
            }
        }

        MessageUtils.sendNeutral(player, "&6&l=== KIT PREVIEW ===");
        MessageUtils.sendNeutral(player, "&7Items in inventory: &a" + itemCount + "/36");
        MessageUtils.sendNeutral(player, "&7Armor pieces: &a" + armorCount + "/4");
        MessageUtils.sendNeutral(player, "&7This is how your kit will look when applied!");

        playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
    }

    /**
     * Clean up player session and give the player back their own items
     */
    private void cleanupSession(UUID playerUUID) {
        editingSessions.remove(playerUUID);
        originalKits.remove(playerUUID);
        editorInventories.remove(playerUUID);
        ItemStack[] contents = originalInventories.remove(playerUUID);
        Player player = Bukkit.getPlayer(playerUUID);
        if (contents != null && player != null) {
            player.getInventory().setContents(contents);
        }
    }

    /**
     * Validate kit name
     */
    private boolean isValidKitName(String kitName) {
        if (kitName == null) return false;

        // Remove admin prefix for validation
        String actualName = kitName.startsWith("[ADMIN] ") ? kitName.substring(8) : kitName;

        // Length and character restrictions
        return actualName.length() >= 3 && actualName.length() <= 16 &&
                actualName.matches("[a-zA-Z0-9_]+");
    }

    /**
     * Play sound safely with a fallback sound
     */
    private void playSound(Player player, Sound sound, float volume, float pitch) {
        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Exception e) {
            // Fall back to a generic click sound
            try {
                player.playSound(player.getLocation(), "ui.button.click", volume, pitch);
            } catch (Exception ex) {
                // If all fails, just don't play sound
            }
        }
    }

    /**
     * Check if player is currently editing
     * @param player The player to check
     * @return true if player is editing a kit
     */
    public boolean isEditing(Player player) {
        return editingSessions.containsKey(player.getUniqueId());
    }

    /**
     * Get the kit name being edited by a player
     * @param player The player
     * @return The kit name being edited, or null if not editing
     */
    public String getEditingKitName(Player player) {
        return editingSessions.get(player.getUniqueId());
    }

    /**
     * Force close editing session
     * @param player The player to force close
     */
    public void forceCloseSession(Player player) {
        UUID playerUUID = player.getUniqueId();
        if (editingSessions.containsKey(playerUUID)) {
            cleanupSession(playerUUID);
            player.closeInventory();
            MessageUtils.sendNeutral(player, "Your kit editing session has been closed.");
        }
    }
}
