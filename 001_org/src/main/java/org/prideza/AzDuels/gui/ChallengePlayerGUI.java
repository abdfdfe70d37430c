/*
 * Runs a two-step duel challenge menu. The first menu shows paged heads of online players who are
 * not in a duel and have no pending request; the second shows up to six arenas plus an Any Arena
 * option. Each button stores an action string, prefixed with "ACTION:", in its item's localized
 * name. The click handler recognises a menu by its title and by its being the exact inventory
 * recorded in openMenus, then dispatches the action. The target picked in step one is kept in
 * selectedPlayers and must be there before an arena click can send a challenge through
 * DuelManager.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

public class ChallengePlayerGUI implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;
    private final ArenaManager arenaManager;
    /**
     * Loaded once, in the constructor; both the open methods and the click handler read titles
     * from it, so edits to the file need a new instance to take effect.
     */
    private FileConfiguration guiConfig;

    // Track what player each user selected
    private final Map<UUID, String> selectedPlayers = new HashMap<>();
    /**
     * Zero-based page of the player-selection menu per viewer; set to 0 on a fresh open, moved by
     * PREV_PAGE and NEXT_PAGE, and reused by BACK and by the unavailable-target fallback.
     */
    private final Map<UUID, Integer> currentPage = new HashMap<>();
    // The menu each user last opened here; another GUI's window with the same title is not it
    private final Map<UUID, Inventory> openMenus = new HashMap<>();

    /**
     * The managers are read from the plugin once here and kept in final fields, so later changes
     * to what the plugin returns are not seen by this object.
     */
    public ChallengePlayerGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        this.arenaManager = plugin.getArenaManager();
        loadGUIConfig();
    }

    private void loadGUIConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui/challenge_player.yml");
        // Copies the bundled default only when no file exists (replace is false), so a server's
        // edited copy is kept.
        if (!guiFile.exists()) {
            plugin.saveResource("gui/challenge_player.yml", false);
        }
        this.guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    /**
     * Open the challenge player GUI (Step 1: Select Player)
     */
    public void openChallengePlayerGUI(Player player) {
        // Clearing the earlier selection means an arena click left over from a previous session
        // cannot reach handleArenaSelection with a stale target.
        currentPage.put(player.getUniqueId(), 0);
        selectedPlayers.remove(player.getUniqueId());

        openPlayerSelectionGUI(player, 0);
    }

    /**
     * Open player selection GUI
     */
    private void openPlayerSelectionGUI(Player player, int page) {
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("player_selection.title", "&c&lChallenge Player"));

        int size = guiConfig.getInt("player_selection.size", 54);
        // A chest inventory's size must be a multiple of 9, up to 54; the navigation buttons use
        // fixed slots 45, 49 and 53, which exist only at size 54.
        Inventory inventory = Bukkit.createInventory(null, size, title);
        // Recorded before the window opens so that onInventoryClick can compare the clicked view's
        // top inventory with this exact object.
        openMenus.put(player.getUniqueId(), inventory);

        // Filling runs first on the empty inventory, so every slot gets a pane and the heads and
        // buttons placed next overwrite individual panes.
        fillEmptySlots(inventory);
        addPlayerHeads(inventory, player, page);
        addNavigationButtons(inventory, player, page);

        player.openInventory(inventory);
        playSound(player, "open");
    }

    /**
     * Open arena selection GUI (Step 2: Select Arena)
     */
    private void openArenaSelectionGUI(Player challenger, String targetPlayerName) {
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("arena_selection.title", "&6&lSelect Arena"));

        // Arena items use slots 10 to 16 and the back button uses slot 22, so a size below 27
        // leaves too few slots for the layout.
        int size = guiConfig.getInt("arena_selection.size", 27);
        Inventory inventory = Bukkit.createInventory(null, size, title);
        openMenus.put(challenger.getUniqueId(), inventory);

        fillEmptySlots(inventory);
        addArenaItems(inventory, challenger, targetPlayerName);
        addBackButton(inventory);

        challenger.openInventory(inventory);
        playSound(challenger, "click");
    }

    /**
     * Only null slots are filled; an unknown material name falls back to black glass instead of
     * failing the open.
     */
    private void fillEmptySlots(Inventory inventory) {
        String materialName = guiConfig.getString("fill.material", "BLACK_STAINED_GLASS_PANE");
        String name = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("fill.name", "&7✨"));

        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.BLACK_STAINED_GLASS_PANE;
        }

        ItemStack fillItem = new ItemStack(material);
        ItemMeta meta = fillItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            fillItem.setItemMeta(meta);
        }

        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillItem);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void addPlayerHeads(Inventory inventory, Player viewer, int page) {
        // Get all online players except viewer, players in duels and players with pending requests
        List<Player> onlinePlayers = new ArrayList<>();
        // This filter must match the one in addNavigationButtons, or the page count that decides
        // the Next button will differ from the heads actually shown.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(viewer) &&
                    !duelManager.isInDuel(online) &&
                    !duelManager.hasPendingRequest(online)) {
                onlinePlayers.add(online);
            }
        }

        // Sort players by name for consistency
        onlinePlayers.sort(Comparator.comparing(Player::getName));

        // Must equal the divisor 28 in addNavigationButtons. Page 1 covers indexes 28 up to
        // min(56, list size).
        int playersPerPage = 28;
        int startIndex = page * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, onlinePlayers.size());

        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            Player targetPlayer = onlinePlayers.get(i);

            // Skip border slots
            while (slot == 18 || slot == 26 || slot == 27 || slot == 35 || slot >= 44) {
                slot++;
                if (slot >= inventory.getSize()) break;
            }

            // In an inventory smaller than the layout needs, this ends the page early, and the
            // remaining players of that page are not shown on any page.
            if (slot >= inventory.getSize()) break;

            ItemStack playerHead = createPlayerHead(targetPlayer);
            inventory.setItem(slot, playerHead);
            slot++;
        }
    }

    @SuppressWarnings("deprecation")
    private ItemStack createPlayerHead(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        if (meta != null) {
            // Setting the owning player makes the head show that player's skin.
            meta.setOwningPlayer(player);
            meta.setDisplayName(ChatColor.GREEN + "⚔️ " + player.getName());

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Player: " + ChatColor.WHITE + player.getName());
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "Available");
            lore.add("");
            lore.add(ChatColor.YELLOW + "💡 Click to challenge this player!");

            meta.setLore(lore);
            // handleAction strips "CHALLENGE_" with substring(10) to recover this name.
            meta.setLocalizedName("ACTION:CHALLENGE_" + player.getName());
            head.setItemMeta(meta);
        }

        return head;
    }

    private void addArenaItems(Inventory inventory, Player challenger, String targetPlayerName) {
        Collection<Arena> arenas = arenaManager.getAllArenas();
        // Arenas appear in the collection's iteration order. The slots used are 10, 11, 12, 14, 15
        // and 16, and any arenas after the sixth are not shown.
        int slot = 10;

        for (Arena arena : arenas) {
            // This check runs before the limit, so slot 13 is skipped and the loop then stops on
            // reaching 17.
            if (slot == 13) slot++; // The center slot holds the Any Arena option
            if (slot >= 17) break; // Only 6 slots for arenas

            ItemStack arenaItem = createArenaItem(arena, targetPlayerName);
            inventory.setItem(slot, arenaItem);
            slot++;
        }

        // Add "Any Arena" option
        ItemStack anyArenaItem = createAnyArenaItem(targetPlayerName);
        // Set after the loop, so the Any Arena option appears even when there are no arenas.
        inventory.setItem(13, anyArenaItem); // Center slot
    }

    private ItemStack createArenaItem(Arena arena, String targetPlayerName) {
        Material material = Material.GRASS_BLOCK;
        try {
            // An unknown material name throws here, and the item keeps GRASS_BLOCK.
            String configMaterial = guiConfig.getString("arena_selection.arena_item.material", "GRASS_BLOCK");
            material = Material.valueOf(configMaterial);
        } catch (IllegalArgumentException e) {
            // Use default
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "🏟️ " + arena.getName());

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Arena: " + ChatColor.WHITE + arena.getName());
            lore.add(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "Available");
            lore.add("");
            lore.add(ChatColor.YELLOW + "💡 Click to challenge " + targetPlayerName);
            lore.add(ChatColor.YELLOW + "   in this arena!");

            meta.setLore(lore);
            // Read back in handleArenaSelection, which strips the selected target's name from the end.
            meta.setLocalizedName("ACTION:SELECT_ARENA_" + arena.getName() + "_" + targetPlayerName);
            item.setItemMeta(meta);
        }

        return item;
    }

    private ItemStack createAnyArenaItem(String targetPlayerName) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "🎯 Any Arena");

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Let the system choose");
            lore.add(ChatColor.GRAY + "an available arena!");
            lore.add("");
            lore.add(ChatColor.YELLOW + "💡 Click to challenge " + targetPlayerName);
            lore.add(ChatColor.YELLOW + "   in any available arena!");

            meta.setLore(lore);
            // handleArenaSelection removes the stored target from the end of this string, which
            // leaves ANY as the arena name.
            meta.setLocalizedName("ACTION:SELECT_ARENA_ANY_" + targetPlayerName);
            item.setItemMeta(meta);
        }

        return item;
    }

    private void addNavigationButtons(Inventory inventory, Player player, int page) {
        // Previous page button
        if (page > 0) {
            ItemStack prevButton = createNavigationButton("ARROW", "&c&l← Previous Page",
                    Arrays.asList("&7Go to previous page"), "ACTION:PREV_PAGE");
            inventory.setItem(45, prevButton);
        }

        // Next page button
        List<Player> onlinePlayers = new ArrayList<>();
        // The list is rebuilt here from the same filter as addPlayerHeads, only to count pages.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player) &&
                    !duelManager.isInDuel(online) &&
                    !duelManager.hasPendingRequest(online)) {
                onlinePlayers.add(online);
            }
        }
        // Rounds up: 29 players give 2 pages, 28 give 1, and 0 give 0, so with 0 the check below
        // (0 < -1) shows no Next button.
        int totalPages = (int) Math.ceil((double) onlinePlayers.size() / 28);

        // The Next button is shown only when a page exists after this one at build time.
        if (page < totalPages - 1) {
            ItemStack nextButton = createNavigationButton("ARROW", "&a&lNext Page →",
                    Arrays.asList("&7Go to next page"), "ACTION:NEXT_PAGE");
            inventory.setItem(53, nextButton);
        }

        // Close button
        ItemStack closeButton = createNavigationButton("RED_DYE", "&c&lClose 🚫",
                Arrays.asList("&7Click to close this menu"), "ACTION:CLOSE");
        inventory.setItem(49, closeButton);
    }

    private void addBackButton(Inventory inventory) {
        ItemStack backButton = createNavigationButton("ARROW", "&c&l← Back",
                Arrays.asList("&7Go back to player selection"), "ACTION:BACK");
        inventory.setItem(22, backButton);
    }

    /**
     * An unknown material becomes STONE. The name and lore are colour-translated here, and the
     * action goes into the localized name that onInventoryClick reads.
     */
    private ItemStack createNavigationButton(String materialName, String name, List<String> lore, String action) {
        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));

            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(processedLore);
            meta.setLocalizedName(action);
            item.setItemMeta(meta);
        }

        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by any other kind of entity are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();

        // Check if it's our GUI
        String playerSelectionTitle = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("player_selection.title", "&c&lChallenge Player"));
        String arenaSelectionTitle = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("arena_selection.title", "&6&lSelect Arena"));

        // The titles are rebuilt from the same keys and defaults as the open methods, so a menu
        // opened under an older title would no longer match.
        String inventoryTitle = event.getView().getTitle();
        // Both menus are recognised by their title, so these strings must come from the same keys
        // and defaults that the open methods use, and by being the inventory opened here, since
        // ArenaSelector's window has the same default title.
        if (!inventoryTitle.equals(playerSelectionTitle) && !inventoryTitle.equals(arenaSelectionTitle)) {
            return;
        }
        // Reference comparison: a window with a matching title that was not opened by this class,
        // or an older menu of this viewer, is left alone.
        if (event.getView().getTopInventory() != openMenus.get(player.getUniqueId())) {
            return;
        }

        // Cancelled before any item checks, so filler panes, empty slots and the viewer's own
        // inventory slots in this view cannot be moved either.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Items without meta or without a localized name are inert; only buttons built here carry
        // an action.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || !meta.hasLocalizedName()) return;

        String identifier = meta.getLocalizedName();
        if (identifier.startsWith("ACTION:")) {
            // Drops the 7-character "ACTION:" prefix, so "ACTION:NEXT_PAGE" becomes "NEXT_PAGE".
            String action = identifier.substring(7);
            handleAction(player, action);
        }
    }

    private void handleAction(Player player, String action) {
        // Cleanup clears the selection and page but leaves the openMenus entry, which stays until
        // this viewer next opens a menu here.
        if (action.equals("CLOSE")) {
            player.closeInventory();
            playSound(player, "close");
            cleanupPlayerData(player.getUniqueId());

        } else if (action.equals("BACK")) {
            // Returns to the saved page. The earlier target stays in selectedPlayers until a new
            // CHALLENGE_ click replaces it or cleanup runs.
            openPlayerSelectionGUI(player, currentPage.getOrDefault(player.getUniqueId(), 0));

        } else if (action.equals("PREV_PAGE")) {
            int page = currentPage.getOrDefault(player.getUniqueId(), 0);
            // Guards against going below page 0, even though the Previous button is only built on
            // later pages.
            if (page > 0) {
                currentPage.put(player.getUniqueId(), page - 1);
                openPlayerSelectionGUI(player, page - 1);
            }

        } else if (action.equals("NEXT_PAGE")) {
            int page = currentPage.getOrDefault(player.getUniqueId(), 0);
            // There is no upper bound here; the Next button decides when this can happen, and if
            // players leave in between, the new page may hold no heads.
            currentPage.put(player.getUniqueId(), page + 1);
            openPlayerSelectionGUI(player, page + 1);

        } else if (action.startsWith("CHALLENGE_")) {
            // Player selected someone to challenge, now select arena
            String targetPlayerName = action.substring(10);
            selectedPlayers.put(player.getUniqueId(), targetPlayerName);
            openArenaSelectionGUI(player, targetPlayerName);

        } else if (action.startsWith("SELECT_ARENA_")) {
            // Player selected both arena and opponent, send challenge
            handleArenaSelection(player, action);
        }
    }

    private void handleArenaSelection(Player challenger, String action) {
        // Action format: SELECT_ARENA_[ArenaName or ANY]_[TargetPlayerName]; either name may hold
        // underscores, so the target is the one selected in the first step.
        String targetPlayerName = selectedPlayers.get(challenger.getUniqueId());
        // Without a step-one selection, or if the item names a different target, the click does
        // nothing.
        if (targetPlayerName == null || !action.endsWith("_" + targetPlayerName)) return;

        // "SELECT_ARENA_" is 13 characters. For "SELECT_ARENA_Desert_Pit_Bob" with target Bob
        // (length 27), the end index is 27 - 3 - 1 = 23, giving "Desert_Pit" even though it holds
        // an underscore.
        String arenaName = action.substring(13, action.length() - targetPlayerName.length() - 1);

        // Get target player
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            MessageUtils.sendError(challenger, "Player " + targetPlayerName + " is no longer online!");
            challenger.closeInventory();
            return;
        }

        // Check if target player can be challenged (not in duel, no pending request)
        if (duelManager.isInDuel(targetPlayer) || duelManager.hasPendingRequest(targetPlayer)) {
            // The challenger goes back to the saved page with the selection still stored, and can
            // pick someone else.
            MessageUtils.sendError(challenger, "Player " + targetPlayerName + " is no longer available!");
            openPlayerSelectionGUI(challenger, currentPage.getOrDefault(challenger.getUniqueId(), 0));
            return;
        }

        // The menu closes before the challenge is sent, so the result message arrives with no menu
        // open.
        challenger.closeInventory();
        playSound(challenger, "click");

        // Send challenge
        boolean success;
        if (arenaName.equals("ANY")) {
            // The two-argument overload is used for ANY; a named arena goes to the four-argument
            // overload with 1 and the arena name.
            success = duelManager.challengePlayer(challenger, targetPlayerName);
        } else {
            success = duelManager.challengePlayer(challenger, targetPlayerName, 1, arenaName);
        }

        if (success) {
            MessageUtils.sendSuccess(challenger, "Challenge sent to " + targetPlayerName + "!");
        } else {
            MessageUtils.sendError(challenger, "Failed to send challenge to " + targetPlayerName + "!");
        }

        // Runs whether or not the challenge was sent, so the next open starts fresh.
        cleanupPlayerData(challenger.getUniqueId());
    }

    /**
     * openMenus is not cleared here; its entry is replaced by the next open for this player.
     */
    private void cleanupPlayerData(UUID playerUUID) {
        selectedPlayers.remove(playerUUID);
        currentPage.remove(playerUUID);
    }

    private void playSound(Player player, String soundKey) {
        // Sounds play unless the config sets sounds.enabled to false.
        if (!guiConfig.getBoolean("sounds.enabled", true)) return;

        String soundName = guiConfig.getString("sounds." + soundKey + ".sound", "UI_BUTTON_CLICK");
        float volume = (float) guiConfig.getDouble("sounds." + soundKey + ".volume", 1.0);
        float pitch = (float) guiConfig.getDouble("sounds." + soundKey + ".pitch", 1.0);

        try {
            // An unknown sound name throws here, and the fallback plays UI_BUTTON_CLICK at volume
            // and pitch 1.0, ignoring the configured values.
            Sound sound = Sound.valueOf(soundName);

            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        }
    }
}
