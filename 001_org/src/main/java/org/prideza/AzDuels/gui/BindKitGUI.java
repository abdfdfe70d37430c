/*
 * Shows a 54-slot chest menu in which a player sets which arenas one kit is bound to. Opening the
 * menu records the kit in a per-player session map. It fills slots 0 to 44 with one concrete block
 * per arena, lime when bound and red when not, and puts filler panes, a help book and a close
 * button in the bottom row. Clicks in any view whose title contains "Bind Kit:" are routed by a
 * hidden tag: a localized name "ACTION:..." for buttons, or a dark-gray lore line "[ARENA:...]"
 * for arenas. A left-click binds and a right-click unbinds through the kit manager, and the arena
 * grid is then rebuilt in place. Closing the view, pressing the close button or calling cleanup
 * drops the session.
 */
package org.prideza.AzDuels.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.utils.MessageUtils;

public class BindKitGUI implements Listener {

    private final AzDuels plugin;
    /**
     * Keyed by player UUID, with the kit name as the value. There is one entry per player, so
     * opening the menu again replaces the earlier kit. Clicks are only acted on while an entry
     * exists.
     */
    private final Map<UUID, String> activeKitSessions; // Track which kit each player is binding

    public BindKitGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.activeKitSessions = new HashMap<>();
    }

    /**
     * Generic openGUI method, delegates to openBindKitGUI
     */
    public void openGUI(Player player, String kitName) {
        openBindKitGUI(player, kitName);
    }

    /**
     * Builds a fresh inventory on every call. The title carries the "Bind Kit:" marker that the
     * click, drag and close handlers all match on, so rewording the title would detach every one
     * of them.
     */
    public void openBindKitGUI(Player player, String kitName) {
        // Validate kit exists
        Kit kit = plugin.getKitManager().getKit(kitName);
        // An unknown kit stops here with an error, before any session is recorded or any inventory
        // is created.
        if (kit == null) {
            MessageUtils.sendError(player, "Kit '" + kitName + "' not found!");
            return;
        }

        // Track active session
        activeKitSessions.put(player.getUniqueId(), kitName);

        // Create inventory
        String title = ChatColor.translateAlternateColorCodes('&', "&6&lBind Kit: &e" + kitName);
        // Six rows of nine: slots 0 to 44 hold arenas and slots 45 to 53 are the control row.
        int size = 54; // 6 rows
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Fill border with glass panes
        fillBackground(inventory);

        // Add arena items
        addArenaItems(inventory, kitName);

        // Add action buttons
        addCloseButton(inventory);
        addInfoButton(inventory);

        // Open inventory for player
        player.openInventory(inventory);
        playSound(player, Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
        
        MessageUtils.sendSuccess(player, "Kit binding GUI opened!");
        MessageUtils.sendNeutral(player, "&7• &aLeft-click &7to bind arena to kit");
        MessageUtils.sendNeutral(player, "&7• &cRight-click &7to unbind arena from kit");
    }

    /**
     * Only the bottom row gets panes, so arena slots beyond the last arena stay empty. The
     * single-space name keeps the pane's default item name out of its tooltip, and slots 49 and 53
     * are left for the two buttons.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        if (glassMeta != null) {
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);
        }

        // Fill bottom row (45-53) - except the info and close button slots
        for (int i = 45; i < 54; i++) {
            if (i != 49 && i != 53) { // 49 is info button, 53 is close button
                inventory.setItem(i, glass);
            }
        }
    }

    /**
     * Places arenas in the iteration order of the arena manager's collection, starting at slot 0.
     * With 50 arenas, the first 45 fill slots 0 to 44 and the other 5 are not shown. Bound status
     * is read per arena at build time, so the colors reflect the state when the grid was last
     * drawn.
     */
    private void addArenaItems(Inventory inventory, String kitName) {
        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();
        int slot = 0;

        for (Arena arena : arenas) {
            if (slot >= 45) break; // Don't go beyond main grid area

            // Check if kit is currently bound to this arena
            boolean isBound = plugin.getKitManager().isKitBoundToArena(kitName, arena.getName());
            
            // Create arena item
            ItemStack arenaItem;
            if (isBound) {
                arenaItem = new ItemStack(Material.LIME_CONCRETE); // Green for bound
            } else {
                arenaItem = new ItemStack(Material.RED_CONCRETE); // Red for not bound
            }

            // When the meta is null the bare block is still placed, but without the hidden lore
            // tag a click on it can neither bind nor unbind.
            ItemMeta meta = arenaItem.getItemMeta();
            if (meta != null) {
                // Display name
                meta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + arena.getName());

                // Lore with arena info
                List<String> lore = new ArrayList<>();
                lore.add("");
                
                if (isBound) {
                    lore.add(ChatColor.GREEN + "✓ Bound to kit: " + kitName);
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Left-click: Already bound");
                    lore.add(ChatColor.RED + "Right-click: Unbind from kit");
                } else {
                    lore.add(ChatColor.RED + "✗ Not bound to kit: " + kitName);
                    lore.add("");
                    lore.add(ChatColor.GREEN + "Left-click: Bind to kit");
                    lore.add(ChatColor.YELLOW + "Right-click: Not bound");
                }

                lore.add("");
                // Spawns are optional, and unset ones are left out of the lore instead of being
                // shown blank.
                if (arena.getSpawn1() != null) {
                    lore.add(ChatColor.GRAY + "Spawn 1: " + formatLocation(arena.getSpawn1()));
                }
                if (arena.getSpawn2() != null) {
                    lore.add(ChatColor.GRAY + "Spawn 2: " + formatLocation(arena.getSpawn2()));
                }

                // Add hidden identifier
                lore.add("§8[ARENA:" + arena.getName() + "]");
                
                // The tag line added just above is what onInventoryClick parses back into the
                // arena name. Its §8 prefix is the dark-gray color code, and the click handler
                // takes the first lore line that starts with "§8[ARENA:" and ends with "]".
                meta.setLore(lore);
                
                // Debug logging
                plugin.getLogger().info("[BindKitGUI] Setting arena identifier in lore for arena: " + arena.getName() + " in slot " + slot);
                
                arenaItem.setItemMeta(meta);
                
                // Debug logging for item creation
                plugin.getLogger().info("[BindKitGUI] Arena item created - Type: " + arenaItem.getType() + 
                                      ", HasMeta: " + arenaItem.hasItemMeta() + 
                                      ", Lore size: " + (arenaItem.getItemMeta() != null && arenaItem.getItemMeta().hasLore() ? arenaItem.getItemMeta().getLore().size() : 0));
            }

            inventory.setItem(slot, arenaItem);
            slot++;
        }
    }

    /**
     * Buttons are tagged through the localized name rather than lore, and the click handler checks
     * that first. "ACTION:CLOSE" reaches handleAction as "CLOSE".
     */
    private void addCloseButton(Inventory inventory) {
        ItemStack closeItem = new ItemStack(Material.RED_DYE);
        ItemMeta meta = closeItem.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Close 🚫");
            meta.setLore(Arrays.asList(
                "",
                ChatColor.GRAY + "Click to close this menu",
                ""
            ));
            // Add hidden identifier using localized name
            meta.setLocalizedName("ACTION:CLOSE");
            closeItem.setItemMeta(meta);
        }
        
        inventory.setItem(53, closeItem); // Bottom-right corner
    }

    /**
     * Tagged "ACTION:INFO". Clicking it prints help to chat and changes no binding.
     */
    private void addInfoButton(Inventory inventory) {
        ItemStack infoItem = new ItemStack(Material.BOOK);
        ItemMeta meta = infoItem.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "Help ℹ");
            meta.setLore(Arrays.asList(
                "",
                ChatColor.YELLOW + "How to use:",
                ChatColor.GRAY + "• " + ChatColor.GREEN + "Left-click" + ChatColor.GRAY + " arena to bind kit",
                ChatColor.GRAY + "• " + ChatColor.RED + "Right-click" + ChatColor.GRAY + " arena to unbind kit",
                "",
                ChatColor.GOLD + "Green arenas" + ChatColor.GRAY + " = Already bound",
                ChatColor.RED + "Red arenas" + ChatColor.GRAY + " = Not bound",
                ""
            ));
            // Add hidden identifier using localized name
            meta.setLocalizedName("ACTION:INFO");
            infoItem.setItemMeta(meta);
        }
        
        inventory.setItem(49, infoItem); // Bottom-center
    }

    /**
     * Renders the world name and coordinates to one decimal place. For example, a spawn at x
     * 10.04, y 64.5, z -3.26 in world "arena" gives "arena (10.0, 64.5, -3.3)".
     */
    private String formatLocation(Location location) {
        return String.format("%s (%.1f, %.1f, %.1f)", 
            location.getWorld().getName(),
            location.getX(),
            location.getY(),
            location.getZ()
        );
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        UUID playerUUID = player.getUniqueId();
        String title = event.getView().getTitle();

        // Check if this is our bind kit GUI
        plugin.getLogger().info("[BindKitGUI] Click detected in GUI: " + title);
        // The menu is recognised by its title text alone. Any other inventory returns here before
        // the event is touched.
        if (!title.contains("Bind Kit:")) {
            return;
        }

        // Check if player is in active session
        if (!activeKitSessions.containsKey(playerUUID)) {
            plugin.getLogger().info("[BindKitGUI] No active session for player: " + player.getName());
            return;
        }

        // Cancel the event to prevent item movement
        event.setCancelled(true);

        // Cancelling comes after the session check, so from here on every click in this view is
        // kept from moving items, including clicks in the player's own inventory below the menu. A
        // titled view with no session returned earlier without being cancelled.
        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots and items without meta end here, after the click has already been cancelled.
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            plugin.getLogger().info("[BindKitGUI] Clicked item is null or has no meta");
            return;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null) {
            plugin.getLogger().info("[BindKitGUI] Item meta is null - Item: " + clickedItem.getType() + ", Slot: " + event.getSlot());
            return;
        }

        // Get the identifier from the localized name or the lore
        String identifier = null;
        // Non-null at this point, because the session check above passed.
        String kitName = activeKitSessions.get(playerUUID);
        
        // Check localized name first (for action buttons)
        if (meta.hasLocalizedName()) {
            // A localized name takes priority, so an item carrying both a localized name and an
            // arena lore tag is handled as a button.
            identifier = meta.getLocalizedName();
            plugin.getLogger().info("[BindKitGUI] Found localized name identifier: " + identifier);
        } else if (meta.hasLore()) {
            // Look for our hidden identifier in lore
            for (String loreLine : meta.getLore()) {
                if (loreLine.startsWith("§8[ARENA:") && loreLine.endsWith("]")) {
                    // The prefix "§8[" is three chars in Java, so "§8[ARENA:Desert]" becomes
                    // "ARENA:Desert"; the ARENA: check below then strips "ARENA:" to leave "Desert".
                    // This must stay in step with the hidden lore line written when the menu opens.
                    identifier = loreLine.substring(3, loreLine.length() - 1); // Remove §8[ and ]
                    plugin.getLogger().info("[BindKitGUI] Found arena identifier in lore: " + identifier);
                    break;
                }
            }
        }
        
        // Filler panes end up here: they have meta and a blank name, but neither tag.
        if (identifier == null) {
            // Debug the item to see what's wrong
            String debugInfo = "Item: " + clickedItem.getType() + 
                              ", DisplayName: " + (meta.hasDisplayName() ? meta.getDisplayName() : "none") +
                              ", Slot: " + event.getSlot();
            plugin.getLogger().info("[BindKitGUI] No identifier found - " + debugInfo);
            return;
        }

        plugin.getLogger().info("[BindKitGUI] Processing click - Identifier: " + identifier + ", Kit: " + kitName);

        // Handle arena clicks
        if (identifier.startsWith("ARENA:")) {
            String arenaName = identifier.substring(6);
            plugin.getLogger().info("[BindKitGUI] Arena click detected: " + arenaName);
            // The raw ClickType is passed on so that handleArenaClick can tell left from right.
            handleArenaClick(player, kitName, arenaName, event.getClick());
            return;
        }

        // Handle action clicks
        if (identifier.startsWith("ACTION:")) {
            // Seven is the length of "ACTION:", which leaves "CLOSE" or "INFO".
            String action = identifier.substring(7);
            plugin.getLogger().info("[BindKitGUI] Action click detected: " + action);
            handleAction(player, action);
            return;
        }
        
        plugin.getLogger().info("[BindKitGUI] Unknown identifier: " + identifier);
    }

    /**
     * Bound status is read again from the kit manager rather than from the clicked item's color,
     * so a click on a stale item still takes the branch that matches the current state.
     * isLeftClick and isRightClick also cover their shift variants. Middle, number-key and other
     * clicks fall through to the last branch and change nothing.
     */
    private void handleArenaClick(Player player, String kitName, String arenaName, ClickType clickType) {
        plugin.getLogger().info("[BindKitGUI] handleArenaClick called - Kit: " + kitName + ", Arena: " + arenaName + ", ClickType: " + clickType);
        
        boolean isBound = plugin.getKitManager().isKitBoundToArena(kitName, arenaName);
        plugin.getLogger().info("[BindKitGUI] Kit bound status: " + isBound);

        if (clickType.isLeftClick()) {
            plugin.getLogger().info("[BindKitGUI] Left click detected");
            // Left click: Bind kit to arena
            if (isBound) {
                plugin.getLogger().info("[BindKitGUI] Kit already bound, sending message");
                MessageUtils.sendNeutral(player, "Kit '" + kitName + "' is already bound to arena '" + arenaName + "'!");
                // The low-pitched bass marks a click that changes nothing. Binds use a higher
                // pling pitch (1.2) than unbinds (0.8).
                playSound(player, Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            } else {
                plugin.getLogger().info("[BindKitGUI] Attempting to bind kit to arena");
                plugin.getKitManager().bindKitToArena(kitName, arenaName);
                plugin.getLogger().info("[BindKitGUI] Kit binding completed");
                MessageUtils.sendSuccess(player, "Successfully bound kit '" + kitName + "' to arena '" + arenaName + "'!");
                playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
                
                // Refresh the GUI
                plugin.getLogger().info("[BindKitGUI] Refreshing GUI");
                // Only a real change redraws the grid; clicks that change nothing leave the items
                // as they are.
                refreshGUI(player, kitName);
            }
        } else if (clickType.isRightClick()) {
            plugin.getLogger().info("[BindKitGUI] Right click detected");
            // Right click: Unbind kit from arena
            if (!isBound) {
                plugin.getLogger().info("[BindKitGUI] Kit not bound, sending message");
                MessageUtils.sendNeutral(player, "Kit '" + kitName + "' is not bound to arena '" + arenaName + "'!");
                playSound(player, Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            } else {
                plugin.getLogger().info("[BindKitGUI] Attempting to unbind kit from arena");
                plugin.getKitManager().unbindKitFromArena(kitName, arenaName);
                plugin.getLogger().info("[BindKitGUI] Kit unbinding completed");
                MessageUtils.sendSuccess(player, "Successfully unbound kit '" + kitName + "' from arena '" + arenaName + "'!");
                playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.8f);
                
                // Refresh the GUI
                plugin.getLogger().info("[BindKitGUI] Refreshing GUI");
                refreshGUI(player, kitName);
            }
        } else {
            plugin.getLogger().info("[BindKitGUI] Unknown click type: " + clickType);
        }
    }

    /**
     * An unknown action matches no case and does nothing. CLOSE removes the session directly.
     * Closing the inventory also fires the close handler, which removes it again, so either path
     * leaves no entry.
     */
    private void handleAction(Player player, String action) {
        switch (action) {
            case "CLOSE":
                player.closeInventory();
                activeKitSessions.remove(player.getUniqueId());
                playSound(player, Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.0f);
                break;

            case "INFO":
                MessageUtils.sendNeutral(player, "&6&lKit Binding Help:");
                MessageUtils.sendNeutral(player, "&7• &aLeft-click &7an arena to bind the kit to it");
                MessageUtils.sendNeutral(player, "&7• &cRight-click &7an arena to unbind the kit from it");
                MessageUtils.sendNeutral(player, "&7• &2Green arenas &7are already bound to this kit");
                MessageUtils.sendNeutral(player, "&7• &4Red arenas &7are not bound to this kit");
                playSound(player, Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.0f);
                break;
        }
    }

    /**
     * Redraws inside the inventory the player has open, so the bottom row and its buttons stay in
     * place and no new window or close event occurs. Clearing slots 0 to 44 first matters when the
     * arena count has dropped, because items past the new last arena would otherwise remain.
     */
    private void refreshGUI(Player player, String kitName) {
        Inventory inventory = player.getOpenInventory().getTopInventory();
        
        // Clear only the main area (0-44)
        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, null);
        }
        
        // Re-add arena items
        addArenaItems(inventory, kitName);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        if (title.contains("Bind Kit:")) {
            event.setCancelled(true);
        }
    }

    // The session ends however the window closes: the close button, escape or logging out.
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().contains("Bind Kit:")) {
            activeKitSessions.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Any exception from playSound is swallowed, so a sound problem never interrupts a bind, an
     * unbind or a menu action.
     */
    private void playSound(Player player, Sound sound, float volume, float pitch) {
        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Exception e) {
            // Sound failures are ignored
        }
    }

    /**
     * Drops every session at once. A menu still open afterwards no longer reacts to clicks because
     * the session check fails, though drags in it stay blocked by title.
     */
    public void cleanup() {
        activeKitSessions.clear();
    }
}
