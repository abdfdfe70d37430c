/*
 * Builds a chest menu of DUEL arenas for a player who is challenging another player or a party,
 * then passes the chosen arena on to the round selector. Each open call first records per-player
 * state in UUID-keyed maps: the target, whether it is a party duel, the kit for a party, and the
 * set of slots holding arena items. It then fills the inventory, places arena items and buttons,
 * and opens it. The click handler recognises the menu by its title, reads that state back, and
 * handles the close, random and arena slots. A selection clears the state before handing off to
 * RoundSelectorGUI.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.models.Arena;

/**
 * Listener whose maps are keyed by player UUID, so each player has at most one pending arena
 * choice at a time; a new open call overwrites that player's earlier entries.
 */
public class ArenaSelector implements Listener {

    private final AzDuels plugin;
    private final ArenaManager arenaManager;
    private FileConfiguration guiConfig;
    /**
     * Target player name for a solo duel, read by the click handler only when isPartyDuel is false
     * for that player.
     */
    private final Map<UUID, String> playerTargets = new HashMap<>();
    /**
     * Raw slot indices where this player's menu put arena items; a click on any other slot that is
     * not a button plays the error sound.
     */
    private final Map<UUID, Set<Integer>> validArenaSlots = new HashMap<>();
    private final Map<UUID, String> partyTargets = new HashMap<>();
    /**
     * Chooses which target map the click handler reads; a missing entry counts as false.
     */
    private final Map<UUID, Boolean> isPartyDuel = new HashMap<>();
    /**
     * Kit picked before the party arena menu opened, carried through unchanged to the party round
     * selector.
     */
    private final Map<UUID, String> partyKitNames = new HashMap<>();

    public ArenaSelector(AzDuels plugin) {
        this.plugin = plugin;
        this.arenaManager = plugin.getArenaManager();
        // The config is read once here, so edits to the file on disk take effect only when a new
        // instance is built.
        loadGUIConfig();
    }

    /**
     * Copies the bundled default only when no file exists; saveResource with false never
     * overwrites an edited copy.
     */
    private void loadGUIConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui/arena_selector.yml");
        if (!guiFile.exists()) {
            plugin.saveResource("gui/arena_selector.yml", false);
        }
        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    public void openArenaSelector(Player player, String targetPlayerName) {
        playerTargets.put(player.getUniqueId(), targetPlayerName);
        // The empty set must be stored before addArenaItems runs, because that method adds slots
        // only to a set already in the map; without it no arena click would count as valid.
        validArenaSlots.put(player.getUniqueId(), new HashSet<>());
        isPartyDuel.put(player.getUniqueId(), false);

        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("title", "&6&lSelect Arena"));
        // Bukkit requires chest sizes to be a multiple of 9, and arena items can go up to slot 44,
        // so the size must be at least 45.
        int size = guiConfig.getInt("size", 54);

        Inventory inventory = Bukkit.createInventory(null, size, title);

        // On a fresh inventory every slot is empty, so the filler covers all of it first; arena
        // items and buttons are set afterwards and replace the filler where they land.
        if (guiConfig.getBoolean("fill.enabled", true)) {
            fillEmptySlots(inventory);
        }

        addArenaItems(inventory, player.getUniqueId());
        addSpecialItems(inventory);

        player.openInventory(inventory);
        playSound(player, "click");
    }

    public void openPartyArenaSelector(Player player, String targetPartyName, String kitName) {
        partyTargets.put(player.getUniqueId(), targetPartyName);
        isPartyDuel.put(player.getUniqueId(), true);
        partyKitNames.put(player.getUniqueId(), kitName);
        validArenaSlots.put(player.getUniqueId(), new HashSet<>());

        // This title is fixed rather than read from config, and the click handler matches the same
        // literal, so both strings must stay identical.
        String title = ChatColor.translateAlternateColorCodes('&',
                "&6&lSelect Arena for Party Duel");
        int size = guiConfig.getInt("size", 54);

        Inventory inventory = Bukkit.createInventory(null, size, title);

        if (guiConfig.getBoolean("fill.enabled", true)) {
            fillEmptySlots(inventory);
        }

        addArenaItems(inventory, player.getUniqueId());
        addSpecialItems(inventory);

        player.openInventory(inventory);
        playSound(player, "click");
    }

    private void fillEmptySlots(Inventory inventory) {
        String materialName = guiConfig.getString("fill.material", "GRAY_STAINED_GLASS_PANE");
        String name = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("fill.name", " "));

        Material material;
        try {
            // An unknown material name in config falls back to the gray pane instead of failing
            // the menu.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }

        ItemStack fillItem = new ItemStack(material);
        ItemMeta meta = fillItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            fillItem.setItemMeta(meta);
        }

        // Only null slots are filled, so calling this after items were placed would leave those
        // items in place.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillItem);
            }
        }
    }

    /**
     * Places DUEL arenas in the order getAllArenas returns them, starting at slot 0. Non-DUEL
     * arenas use no slot, and filling stops before slot 45. Slot 4 is skipped by shifting: with
     * arenas A to F, they land in slots 0, 1, 2, 3, 5 and 6.
     */
    private void addArenaItems(Inventory inventory, UUID playerUUID) {
        Collection<Arena> arenas = arenaManager.getAllArenas();
        String materialName = guiConfig.getString("arena_item.material", "GRASS_BLOCK");
        String nameTemplate = guiConfig.getString("arena_item.name", "&a{arena_name}");
        List<String> loreTemplate = guiConfig.getStringList("arena_item.lore");
        boolean enchanted = guiConfig.getBoolean("arena_item.enchanted", false);

        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.GRASS_BLOCK;
        }

        int slot = 0;
        for (Arena arena : arenas) {
            // Only show DUEL type arenas
            if (arena.getType() != Arena.ArenaType.DUEL) {
                continue;
            }

            if (slot >= 45)
                break;

            // Skip the reserved button slot but still place this arena
            if (slot == 4 || slot == 49) {
                // The skip is hard-coded to 4 and does not follow items.random.slot. Because the
                // loop stops at 45, slot 49 is never reached here.
                slot++;
            }

            ItemStack arenaItem;

            // Check if arena has a custom icon
            if (arena.getIcon() != null) {
                // The clone keeps the lore, name and tag set below off the arena's stored icon.
                arenaItem = arena.getIcon().clone();
            } else {
                arenaItem = new ItemStack(material);
            }

            ItemMeta meta = arenaItem.getItemMeta();
            if (meta != null) {
                String name = nameTemplate.replace("{arena_name}", arena.getName());
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));

                List<String> lore = new ArrayList<>();
                for (String line : loreTemplate) {
                    // {max_players} and {type} are fixed text. {status} reflects occupancy only
                    // when the menu is built and is not refreshed while it stays open.
                    String processedLine = line
                            .replace("{arena_name}", arena.getName())
                            .replace("{spawn1}", formatLocation(arena.getSpawn1()))
                            .replace("{spawn2}", formatLocation(arena.getSpawn2()))
                            .replace("{center}", formatLocation(arena.getCenter()))
                            .replace("{kit}", arena.getBoundKit() != null ? arena.getBoundKit() : "None")
                            .replace("{status}", arena.isOccupied() ? "&cOccupied" : "&aAvailable")
                            .replace("{max_players}", "2")
                            .replace("{type}", "PvP Arena");
                    lore.add(ChatColor.translateAlternateColorCodes('&', processedLine));
                }

                // The built-in lore is used only when the template list is empty, which is also
                // what getStringList returns when the key is missing.
                if (loreTemplate.isEmpty()) {
                    lore.add(ChatColor.GRAY + "Arena: " + ChatColor.WHITE + arena.getName());
                    lore.add(ChatColor.GRAY + "Max Players: " + ChatColor.WHITE + "2");
                    lore.add(ChatColor.GRAY + "Type: " + ChatColor.WHITE + "PvP Arena");
                    lore.add(ChatColor.GRAY + "Status: " +
                            (arena.isOccupied() ? ChatColor.RED + "Occupied" : ChatColor.GREEN + "Available"));

                    if (arena.getBoundKit() != null) {
                        lore.add(ChatColor.GRAY + "Bound Kit: " + ChatColor.WHITE + arena.getBoundKit());
                    }

                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Click to select this arena!");
                }

                meta.setLore(lore);

                if (enchanted) {
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }

                // The "ARENA:" tag lets the click handler read the arena name back without parsing
                // the coloured display name; the prefix is 6 characters long, which matches
                // substring(6) there.
                meta.setLocalizedName("ARENA:" + arena.getName());
                arenaItem.setItemMeta(meta);
            }

            // The slot is recorded only if this player's set exists, which the open methods ensure
            // by creating it first.
            inventory.setItem(slot, arenaItem);
            Set<Integer> playerValidSlots = validArenaSlots.get(playerUUID);
            if (playerValidSlots != null) {
                playerValidSlots.add(slot);
            }
            slot++;
        }
    }

    /**
     * Each button is placed only when its section exists in config. Buttons go in after the
     * arenas, so a button slot set inside 0–44 replaces the arena item there; the click handler
     * checks button slots before arena slots, so the button wins.
     */
    private void addSpecialItems(Inventory inventory) {
        if (guiConfig.contains("items.close")) {
            int slot = guiConfig.getInt("items.close.slot", 49);
            String materialName = guiConfig.getString("items.close.material", "BARRIER");
            String name = guiConfig.getString("items.close.name", "&c&lClose");
            List<String> lore = guiConfig.getStringList("items.close.lore");

            ItemStack closeItem = createSpecialItem(materialName, name, lore, false);
            inventory.setItem(slot, closeItem);
        }

        if (guiConfig.contains("items.random")) {
            int slot = guiConfig.getInt("items.random.slot", 4);
            String materialName = guiConfig.getString("items.random.material", "ENDER_PEARL");
            String name = guiConfig.getString("items.random.name", "&d&lRandom Arena");
            List<String> lore = guiConfig.getStringList("items.random.lore");
            boolean enchanted = guiConfig.getBoolean("items.random.enchanted", true);

            ItemStack randomItem = createSpecialItem(materialName, name, lore, enchanted);
            inventory.setItem(slot, randomItem);
        }
    }

    private ItemStack createSpecialItem(String materialName, String name, List<String> lore, boolean enchanted) {
        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            // Unknown button materials become STONE, which is unlike the fallbacks used for the
            // filler and the arena items.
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

            if (enchanted) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Rounds each coordinate to one decimal, for example (10.26, 64, -3) becomes "10.3, 64.0,
     * -3.0"; a missing location reads "Not set".
     */
    private String formatLocation(Location location) {
        if (location == null)
            return "Not set";
        return String.format("%.1f, %.1f, %.1f", location.getX(), location.getY(), location.getZ());
    }

    /**
     * The title is rebuilt from config on every click, so any open view whose title matches either
     * string is handled here, whoever opened it.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("title", "&6&lSelect Arena"));
        String partyTitle = ChatColor.translateAlternateColorCodes('&',
                "&6&lSelect Arena for Party Duel");

        if (!event.getView().getTitle().equals(title) &&
                !event.getView().getTitle().equals(partyTitle)) {
            return;
        }

        // Cancelling every click in a matching view, including clicks in the player's own
        // inventory below it, stops items from being moved in or out.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        String targetName = null;
        boolean isParty = isPartyDuel.getOrDefault(player.getUniqueId(), false);

        if (isParty) {
            targetName = partyTargets.get(player.getUniqueId());
        } else {
            targetName = playerTargets.get(player.getUniqueId());
        }

        // Without recorded state, for example after cleanup, the menu cannot act, so it is closed
        // instead.
        if (targetName == null) {
            player.closeInventory();
            return;
        }

        // The raw slot counts this window's slots first, so a click in the player's own inventory
        // matches no button or arena slot.
        int slot = event.getRawSlot();

        // Handle close button
        if (slot == guiConfig.getInt("items.close.slot", 49)) {
            // This matches the configured slot, or 49 by default, even when no items.close section
            // exists and no button is drawn there.
            player.closeInventory();
            playSound(player, "close");
            sendActionBar(player, "close", null);
            playerTargets.remove(player.getUniqueId());
            partyTargets.remove(player.getUniqueId());
            isPartyDuel.remove(player.getUniqueId());
            validArenaSlots.remove(player.getUniqueId());
            return;
        }

        // Handle random arena button
        if (slot == guiConfig.getInt("items.random.slot", 4)) {
            // Draws from the free, ready DUEL arenas only. The empty check guards nextInt, which
            // throws when given zero.
            List<Arena> arenaList = new ArrayList<>(arenaManager.getAllArenas());
            // Unlike a manual pick, which only checks occupancy, a random pick also requires the
            // arena to be ready.
            arenaList.removeIf(a -> a.getType() != Arena.ArenaType.DUEL || a.isOccupied() || !a.isReady());
            if (arenaList.isEmpty()) {
                player.sendMessage(ChatColor.RED + "No arenas available!");
                return;
            }

            // The index is uniform over the remaining arenas: with 3 left, nextInt(3) returns 0, 1
            // or 2.
            Arena randomArena = arenaList.get(new Random().nextInt(arenaList.size()));

            if (isParty) {
                openPartyRoundSelector(player, targetName, randomArena.getName());
            } else {
                openRoundSelector(player, targetName, randomArena.getName());
            }
            playSound(player, "select");
            sendActionBar(player, "random", randomArena.getName());
            return;
        }

        // Check if clicked slot is a valid arena slot
        Set<Integer> playerValidSlots = validArenaSlots.get(player.getUniqueId());
        // The slot is validated before the item is read, so filler panes and empty slots are
        // rejected with the error sound.
        if (playerValidSlots == null || !playerValidSlots.contains(slot)) {
            playSound(player, "error");
            return;
        }

        // Extract arena name - check both localized name and display name
        if (clickedItem.hasItemMeta() && clickedItem.getItemMeta().hasDisplayName()) {
            // Only items that have a display name are handled; arena items always get one whenever
            // their meta exists.
            ItemMeta meta = clickedItem.getItemMeta();
            String arenaName = null;

            // First try to get from localized name
            if (meta.hasLocalizedName() && meta.getLocalizedName().startsWith("ARENA:")) {
                // For example "ARENA:Desert" gives "Desert".
                arenaName = meta.getLocalizedName().substring(6);
            } else {
                // Fallback: try to match display name
                arenaName = extractArenaName(meta.getDisplayName());
            }

            // The name can come from the display-name fallback, so it is looked up again and
            // rejected when no arena has that name.
            if (arenaName != null && arenaManager.getArena(arenaName) != null) {
                // Check if arena is occupied before allowing selection
                Arena selectedArena = arenaManager.getArena(arenaName);
                // Occupancy is checked again at click time, so an arena taken after the menu
                // opened is refused even though its lore may still say Available.
                if (selectedArena.isOccupied()) {
                    player.sendMessage(
                            ChatColor.RED + "This arena is currently occupied! Please select another arena.");
                    playSound(player, "error");
                    return;
                }

                if (isParty) {
                    openPartyRoundSelector(player, targetName, arenaName);
                } else {
                    openRoundSelector(player, targetName, arenaName);
                }
                playSound(player, "select");
                sendActionBar(player, "select", arenaName);
            } else {
                player.sendMessage(ChatColor.RED + "Invalid arena selection!");
                playSound(player, "error");
            }
        }
    }

    /**
     * Strips colour codes and the listed symbol characters, then returns the first arena whose
     * name contains the cleaned text, or is contained in it, ignoring case. For example "Desert
     * Arena" matches an arena named "Desert". An empty cleaned string is contained in every name,
     * so it matches the first arena listed.
     */
    private String extractArenaName(String displayName) {
        String cleanName = ChatColor.stripColor(displayName);
        // Remove emojis/symbols (basic removal)
        cleanName = cleanName.replaceAll("[\u2694\ufe0f\ud83c\udf1f\u2728\ud83d\udca5\ud83c\udfb2\ud83d\udeab]", "").trim();

        // Try to find matching arena
        for (Arena arena : arenaManager.getAllArenas()) {
            if (cleanName.toLowerCase().contains(arena.getName().toLowerCase()) ||
                    arena.getName().toLowerCase().contains(cleanName.toLowerCase())) {
                return arena.getName();
            }
        }

        // With no match, the cleaned text is returned as is, and the caller's getArena check
        // decides whether it names a real arena.
        return cleanName;
    }

    private void openRoundSelector(Player player, String targetPlayerName, String arenaName) {
        // Solo state is dropped before the handoff, so a later click in a leftover view finds no
        // target and closes.
        playerTargets.remove(player.getUniqueId());
        validArenaSlots.remove(player.getUniqueId());
        isPartyDuel.remove(player.getUniqueId());
        player.closeInventory();

        RoundSelectorGUI roundSelector = plugin.getRoundSelectorGUI();
        roundSelector.openRoundSelector(player, targetPlayerName, arenaName);
    }

    private void openPartyRoundSelector(Player player, String targetPartyName, String arenaName) {
        // The kit is read before the maps are cleared, because afterwards it would be lost.
        String kitName = partyKitNames.get(player.getUniqueId());
        partyTargets.remove(player.getUniqueId());
        validArenaSlots.remove(player.getUniqueId());
        isPartyDuel.remove(player.getUniqueId());
        partyKitNames.remove(player.getUniqueId());
        player.closeInventory();

        RoundSelectorGUI roundSelector = plugin.getRoundSelectorGUI();
        roundSelector.openPartyRoundSelector(player, targetPartyName, arenaName, kitName);
    }

    /**
     * Empties every map at once. Any menu still open then closes on its next click, because no
     * target is left.
     */
    public void cleanup() {
        playerTargets.clear();
        partyTargets.clear();
        isPartyDuel.clear();
        validArenaSlots.clear();
        partyKitNames.clear();
    }

    /**
     * Reads sounds.<key> from config. "error" defaults to the note-block bass and every other key
     * defaults to the button click. An invalid name falls back to that same built-in sound, and
     * any failure there is ignored.
     */
    private void playSound(Player player, String soundKey) {
        String soundName;

        switch (soundKey) {
            case "error":
                soundName = guiConfig.getString("sounds." + soundKey, "BLOCK_NOTE_BLOCK_BASS");
                break;
            case "close":
                soundName = guiConfig.getString("sounds." + soundKey, "UI_BUTTON_CLICK");
                break;
            case "select":
                soundName = guiConfig.getString("sounds." + soundKey, "UI_BUTTON_CLICK");
                break;
            default:
                soundName = guiConfig.getString("sounds." + soundKey, "UI_BUTTON_CLICK");
                break;
        }

        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            try {
                // The fallback follows the same split as the defaults above: bass for errors,
                // click for everything else.
                Sound fallbackSound = soundKey.equals("error") ? Sound.BLOCK_NOTE_BLOCK_BASS : Sound.UI_BUTTON_CLICK;
                player.playSound(player.getLocation(), fallbackSound, 1.0f, 1.0f);
            } catch (Exception e2) {
                // No sound available
            }
        }
    }

    private void sendActionBar(Player player, String actionType, String arenaName) {
        // A missing or empty message sends nothing. {arena_name} is replaced only when a name is
        // passed, as the close action passes null.
        String message = guiConfig.getString("actionbar." + actionType, "");
        if (!message.isEmpty()) {
            if (arenaName != null) {
                message = message.replace("{arena_name}", arenaName);
            }
            message = ChatColor.translateAlternateColorCodes('&', message);

            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
            } catch (Exception e) {
                // If sending to the action bar throws, the same text goes to chat instead.
                player.sendMessage(message);
            }
        }
    }
}
