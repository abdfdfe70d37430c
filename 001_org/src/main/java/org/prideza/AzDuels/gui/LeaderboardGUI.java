/*
 * Builds and handles a chest menu that ranks duel players by wins, win rate or streak. The
 * constructor copies gui/leaderboard.yml from the plugin jar into the data folder when absent and
 * loads it once; every later title, material, slot and sound lookup reads that loaded config.
 * openLeaderboard lays down a background, three category buttons, a close button and up to ten
 * player heads from StatsManager, then opens the inventory. onInventoryClick recognises the menu
 * only by comparing the view title with the configured title, cancels every click inside it, and
 * then reopens it in another category or closes it depending on the slot.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.prideza.AzDuels.managers.StatsManager;

public class LeaderboardGUI implements Listener {
    private final AzDuels plugin;
    private final StatsManager statsManager;
    private FileConfiguration guiConfig;

    public LeaderboardGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.statsManager = plugin.getStatsManager();
        loadGUIConfig();
    }

    /**
     * The jar copy only happens on first run, so later edits to the data-folder file are kept. If
     * the jar has no such resource nothing is written, and the defaults passed to each getter
     * below are what the menu shows.
     */
    private void loadGUIConfig() {
        File guiFolder = new File(plugin.getDataFolder(), "gui");
        if (!guiFolder.exists()) {
            guiFolder.mkdirs();
        }

        File configFile = new File(guiFolder, "leaderboard.yml");
        if (!configFile.exists()) {
            try (InputStream inputStream = plugin.getResource("gui/leaderboard.yml")) {
                if (inputStream != null) {
                    Files.copy(inputStream, configFile.toPath());
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create leaderboard.yml: " + e.getMessage());
            }
        }

        guiConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    public void openLeaderboard(Player player) {
        openLeaderboard(player, "wins");
    }

    /**
     * The type string picks both the highlighted button and the ranking list. Buttons sit at fixed
     * slots 45 to 47, so they only fit when gui.size is 54; createInventory also needs a multiple
     * of 9.
     */
    public void openLeaderboard(Player player, String type) {
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("gui.title", "&6Duel Leaderboard"));
        int size = guiConfig.getInt("gui.size", 54);

        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Background items
        ItemStack background = createItem(Material.valueOf(guiConfig.getString("gui.background.material", "GRAY_STAINED_GLASS_PANE")),
                ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.background.name", " ")), null);
        // Every slot is filled first so the later setItem calls overwrite just the button and
        // entry slots; reversing the order would bury them under glass.
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, background);
        }

        // Category buttons
        addCategoryButton(inventory, "wins", 45, type.equals("wins"));
        addCategoryButton(inventory, "winrate", 46, type.equals("winrate"));
        addCategoryButton(inventory, "streak", 47, type.equals("streak"));

        // Close button
        int closeSlot = guiConfig.getInt("gui.close.slot", 53);
        ItemStack closeItem = createItem(Material.valueOf(guiConfig.getString("gui.close.material", "BARRIER")),
                ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.close.name", "&cClose")),
                Arrays.asList(ChatColor.translateAlternateColorCodes('&', guiConfig.getString("gui.close.lore", "&7Click to close"))));
        // The click handler reads the same gui.close.slot key with the same default, so a config
        // change moves both the item and its click target.
        inventory.setItem(closeSlot, closeItem);

        // Leaderboard entries
        addLeaderboardEntries(inventory, type);

        player.openInventory(inventory);

        // Sound
        String soundName = guiConfig.getString("sounds.open", "UI_BUTTON_CLICK");
        // Sound.valueOf throws IllegalArgumentException for an unknown name, so a mistyped config
        // entry only silences the sound instead of aborting the open.
        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Invalid sound
        }
    }

    private void addCategoryButton(Inventory inventory, String category, int slot, boolean selected) {
        // The selected button swaps only its material key; both keys fall back to DIAMOND_SWORD.
        // For category "winrate" the default name becomes "&aWinrate".
        String materialKey = selected ? "gui." + category + ".selected_material" : "gui." + category + ".material";
        String nameKey = "gui." + category + ".name";
        String loreKey = "gui." + category + ".lore";

        Material material = Material.valueOf(guiConfig.getString(materialKey, "DIAMOND_SWORD"));
        String name = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString(nameKey, "&a" + category.substring(0, 1).toUpperCase() + category.substring(1)));
        String lore = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString(loreKey, "&7Click to view " + category + " leaderboard"));

        // The name is already colour-translated, so only the added arrow markers get converted by
        // the second translation.
        if (selected) {
            name = "&e» " + name + " &e«";
            name = ChatColor.translateAlternateColorCodes('&', name);
        }

        ItemStack item = createItem(material, name, Arrays.asList(lore));
        inventory.setItem(slot, item);
    }

    private void addLeaderboardEntries(Inventory inventory, String type) {
        List<String> topPlayers;
        // The switch lowercases the type while the button highlight uses exact equals, so "Streak"
        // shows the streak ranking with no button marked; any unknown type falls to wins.
        switch (type.toLowerCase()) {
            case "winrate":
                topPlayers = statsManager.getTopPlayersByWinRate(10, 5);
                break;
            case "streak":
                topPlayers = statsManager.getTopPlayersByStreak(10);
                break;
            default:
                topPlayers = statsManager.getTopPlayersByWins(10);
                break;
        }

        // Seven slots across the second row and three at the start of the third; the array length
        // caps the list at ten, matching the limit requested above.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21};

        // With fewer players than slots the loop stops early and the rest keep the background;
        // index 0 goes to slot 10 as rank 1.
        for (int i = 0; i < Math.min(topPlayers.size(), slots.length); i++) {
            String playerName = topPlayers.get(i);
            ItemStack playerItem = createPlayerItem(playerName, i + 1, type);
            inventory.setItem(slots[i], playerItem);
        }
    }

    private ItemStack createPlayerItem(String playerName, int rank, String type) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta != null) {
            // Bukkit.getPlayer matches online players only, so heads of offline players keep the
            // default skin while their stats are still shown by name.
            Player player = Bukkit.getPlayer(playerName);
            if (player != null) {
                meta.setOwningPlayer(player);
            }

            // Ranks 1 to 3 get their own colour codes and all others white; the code is prefixed
            // to the raw name and translated together, e.g. "&6#1 Name".
            String rankColor = getRankColor(rank);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    rankColor + "#" + rank + " " + playerName));

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Wins: " + ChatColor.GREEN + statsManager.getWins(playerName));
            lore.add(ChatColor.GRAY + "Losses: " + ChatColor.RED + statsManager.getLosses(playerName));
            // The value is printed with one decimal and a literal percent sign, so 62.5 becomes
            // "62.5%".
            lore.add(ChatColor.GRAY + "Win Rate: " + ChatColor.YELLOW + String.format("%.1f%%", statsManager.getWinRate(playerName)));
            lore.add(ChatColor.GRAY + "Current Streak: " + ChatColor.AQUA + statsManager.getStreak(playerName));
            lore.add(ChatColor.GRAY + "Best Streak: " + ChatColor.LIGHT_PURPLE + statsManager.getBestStreak(playerName));

            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String getRankColor(int rank) {
        switch (rank) {
            case 1: return "&6";
            case 2: return "&7";
            case 3: return "&c";
            default: return "&f";
        }
    }

    /**
     * A null lore leaves the item with no lore lines, which is how the background panes are built.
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

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("gui.title", "&6Duel Leaderboard"));

        // Matching is by title alone, so any inventory whose title equals the configured one is
        // handled as this menu.
        if (!event.getView().getTitle().equals(title)) return;

        // Cancelling before any other check stops players taking or moving items, including clicks
        // on empty slots.
        event.setCancelled(true);

        // Clicks on empty slots end here, after the cancel has already been applied.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        int slot = event.getSlot();

        // Reopening with openLeaderboard builds a fresh inventory and replaces the current view,
        // so no state is carried between categories.
        if (slot == 45) openLeaderboard(player, "wins");
        else if (slot == 46) openLeaderboard(player, "winrate");
        else if (slot == 47) openLeaderboard(player, "streak");
        else if (slot == guiConfig.getInt("gui.close.slot", 53)) {
            player.closeInventory();

            String soundName = guiConfig.getString("sounds.close", "UI_BUTTON_CLICK");
            try {
                Sound sound = Sound.valueOf(soundName);
                // The close sound uses pitch 0.5 against 1.0 on open, so the two actions sound
                // different even with the same sound name.
                player.playSound(player.getLocation(), sound, 1.0f, 0.5f);
            } catch (IllegalArgumentException e) {
                // Invalid sound, skip
            }
        }
    }
}
