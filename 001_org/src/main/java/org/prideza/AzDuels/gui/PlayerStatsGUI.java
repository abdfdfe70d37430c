/*
 * Shows one player's duel statistics to a viewer in a chest menu and turns clicks on its buttons
 * into duel, spectate or close actions. openStatsGUI checks permissions, then fills the inventory
 * in order: background, head, stat items and buttons, so later items overwrite background panes
 * that share a slot. Every configured name and lore line goes through replacePlaceholders before
 * its colour codes are translated. The YAML is read once in the constructor, and openMenus links
 * each viewer to the menu they last opened. onInventoryClick accepts clicks only in that inventory
 * and hands tagged items to handleActionClick, whose handlers recheck duel state before handing
 * off to the arena selector or spectator manager.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.util.ArrayList;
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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.StatsManager;

/**
 * Builds and handles the per-player stats inventory, driven by gui/player_stats.yml. Clicks are
 * recognised by the view title and the inventory opened here, and the buttons by an action tag
 * stored in the item's localized name.
 */
public class PlayerStatsGUI implements Listener {

    private final AzDuels plugin;
    private final StatsManager statsManager;
    /**
     * Read only in loadGUIConfig, so edits to the file on disk take effect only for a new
     * instance.
     */
    private FileConfiguration guiConfig;
    // The stats menu each viewer last opened; another window with a like title is not it.
    private final Map<UUID, Inventory> openMenus = new HashMap<>();

    public PlayerStatsGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.statsManager = plugin.getStatsManager();
        loadGUIConfig();
    }

    private void loadGUIConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui/player_stats.yml");
        if (!guiFile.exists()) {
            // The false flag copies the bundled default only when no file exists, so an edited
            // copy is never overwritten.
            plugin.saveResource("gui/player_stats.yml", false);
        }
        this.guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    public void openStatsGUI(Player viewer, Player target) {
        if (!viewer.hasPermission("azduels.stats.view")) {
            String noPermMsg = guiConfig.getString("messages.no_permission", "&cYou don't have permission to view player stats!");
            viewer.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermMsg));
            playSound(viewer, "error");
            return;
        }

        // A viewer looking at their own stats needs only the view permission; viewing anyone else
        // also needs azduels.stats.others.
        if (!target.equals(viewer) && !viewer.hasPermission("azduels.stats.others")) {
            String noPermMsg = guiConfig.getString("messages.no_permission", "&cYou don't have permission to view other players' stats!");
            viewer.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermMsg));
            playSound(viewer, "error");
            return;
        }

        // Bukkit needs a chest size that is a multiple of 9, from 9 up to 54, so a configured size
        // such as 50 makes createInventory throw.
        int size = guiConfig.getInt("gui.size", 54);
        String title = guiConfig.getString("gui.title", "&6{player_name}'s Stats");
        title = ChatColor.translateAlternateColorCodes('&', title.replace("{player_name}", target.getName()));
        
        // With no holder, the title and the inventory kept in openMenus identify this menu on click.
        Inventory inventory = Bukkit.createInventory(null, size, title);

        addBackground(inventory);
        addPlayerHead(inventory, target);

        addStatsItems(inventory, target);
        addActionButtons(inventory, viewer, target);
        // Stored before opening so the first click already finds this inventory; a later menu for
        // the same viewer replaces the entry.
        openMenus.put(viewer.getUniqueId(), inventory);
        viewer.openInventory(inventory);
        playSound(viewer, "open");
    }

    private void addBackground(Inventory inventory) {
        if (!guiConfig.getBoolean("gui.background.enabled", true)) return;
        String materialName = guiConfig.getString("gui.background.material", "BLACK_STAINED_GLASS_PANE");
        String name = guiConfig.getString("gui.background.name", " ");
        List<Integer> slots = guiConfig.getIntegerList("gui.background.slots");
        
        // Material.valueOf throws IllegalArgumentException for a name that is not a Material
        // constant, and it propagates out of openStatsGUI before anything is opened. The same
        // holds in every item builder below.
        Material material = Material.valueOf(materialName);
        ItemStack backgroundItem = new ItemStack(material);
        ItemMeta meta = backgroundItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            backgroundItem.setItemMeta(meta);
        }
        
        for (int slot : slots) {
            // Out-of-range background slots are skipped, for example slot 54 in a 54-slot menu.
            if (slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, backgroundItem);
            }
        }
    }

    private void addPlayerHead(Inventory inventory, Player target) {
        int slot = guiConfig.getInt("gui.player_head.slot", 13);
        String materialName = guiConfig.getString("gui.player_head.material", "PLAYER_HEAD");
        // Only {player_name} is replaced in this name, while the lore gets the full
        // replacePlaceholders set.
        String name = guiConfig.getString("gui.player_head.name", "&e{player_name}");
        List<String> lore = guiConfig.getStringList("gui.player_head.lore");
        
        Material material = Material.valueOf(materialName);
        ItemStack headItem = new ItemStack(material);
        
        // Any other material leaves the item with its default name and no lore, since the text is
        // only applied inside this branch.
        if (material == Material.PLAYER_HEAD) {
            SkullMeta skullMeta = (SkullMeta) headItem.getItemMeta();
            if (skullMeta != null) {
                skullMeta.setOwningPlayer(target);
                name = name.replace("{player_name}", target.getName());
                skullMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
                
                List<String> processedLore = new ArrayList<>();
                for (String line : lore) {
                    line = replacePlaceholders(line, target);
                    processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
                }
                skullMeta.setLore(processedLore);
                
                headItem.setItemMeta(skullMeta);
            }
        }
        
        inventory.setItem(slot, headItem);
    }

    private void addStatsItems(Inventory inventory, Player target) {
        addStatsItem(inventory, target, "wins_item", statsManager.getWins(target));
        addStatsItem(inventory, target, "losses_item", statsManager.getLosses(target));
        // The win rate has its own builder because it shows a percentage rather than an integer
        // {value}.
        addWinRateItem(inventory, target);
        addStatsItem(inventory, target, "streak_item", statsManager.getStreak(target));
        addStatsItem(inventory, target, "best_streak_item", statsManager.getBestStreak(target));
        addStatsItem(inventory, target, "kills_item", statsManager.getKills(target));
        addStatsItem(inventory, target, "total_games_item", statsManager.getTotalGames(target));
    }

    private void addStatsItem(Inventory inventory, Player target, String configKey, int value) {
        if (!guiConfig.contains("gui." + configKey)) return;
        
        // Missing keys fall back to slot 0 and STONE, so a section with only a name still appears
        // in the first slot.
        int slot = guiConfig.getInt("gui." + configKey + ".slot", 0);
        String materialName = guiConfig.getString("gui." + configKey + ".material", "STONE");
        String name = guiConfig.getString("gui." + configKey + ".name", "&7Item");
        List<String> lore = guiConfig.getStringList("gui." + configKey + ".lore");
        boolean enchanted = guiConfig.getBoolean("gui." + configKey + ".enchanted", false);
        
        Material material = Material.valueOf(materialName);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // {value} is replaced after the shared placeholders, so a line such as "&aWins:
            // {value}" for 12 wins becomes "&aWins: 12" before colouring.
            name = replacePlaceholders(name, target).replace("{value}", String.valueOf(value));
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            
            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                line = replacePlaceholders(line, target).replace("{value}", String.valueOf(value));
                processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(processedLore);
            
            if (enchanted) {
                // Unbreaking 1 with level restrictions ignored, together with hidden enchants,
                // gives the item a glint without showing an enchantment line.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            item.setItemMeta(meta);
        }
        
        inventory.setItem(slot, item);
    }

    private void addWinRateItem(Inventory inventory, Player target) {
        if (!guiConfig.contains("gui.winrate_item")) return;
        
        int slot = guiConfig.getInt("gui.winrate_item.slot", 23);
        String materialName = guiConfig.getString("gui.winrate_item.material", "GOLD_INGOT");
        String name = guiConfig.getString("gui.winrate_item.name", "&6Win Rate");
        List<String> lore = guiConfig.getStringList("gui.winrate_item.lore");
        boolean enchanted = guiConfig.getBoolean("gui.winrate_item.enchanted", false);
        
        Material material = Material.valueOf(materialName);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            double winRate = statsManager.getWinRate(target);
            // "%.1f%%" rounds to one decimal and adds a percent sign, so a rate of 66.666 shows as
            // "66.7%".
            name = replacePlaceholders(name, target).replace("{winrate}", String.format("%.1f%%", winRate));
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            
            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                line = replacePlaceholders(line, target).replace("{winrate}", String.format("%.1f%%", winRate));
                processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(processedLore);
            
            if (enchanted) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            item.setItemMeta(meta);
        }
        
        inventory.setItem(slot, item);
    }

    private void addActionButtons(Inventory inventory, Player viewer, Player target) {
        // Both duel managers are asked, so a party duel counts the same as a regular one.
        boolean viewerInAnyDuel = plugin.getDuelManager().isPlayerInDuel(viewer.getUniqueId()) || 
                                plugin.getPartyDuelManager().isPlayerInPartyDuel(viewer.getUniqueId());
        boolean targetInAnyDuel = plugin.getDuelManager().isPlayerInDuel(target.getUniqueId()) || 
                                plugin.getPartyDuelManager().isPlayerInPartyDuel(target.getUniqueId());

        // The duel button appears only when neither side is in a duel, and the spectate button
        // whenever the target is; for example, a viewer in a duel looking at a free target sees
        // only the close button.
        if (!viewerInAnyDuel && !targetInAnyDuel) {
            addActionButton(inventory, viewer, target, "duel_button");
        }
        if (targetInAnyDuel) {
            addActionButton(inventory, viewer, target, "spectate_button");
        }
        addActionButton(inventory, viewer, target, "close_button");
    }

    private void addActionButton(Inventory inventory, Player viewer, Player target, String configKey) {
        if (!guiConfig.contains("gui." + configKey)) return;
        
        int slot = guiConfig.getInt("gui." + configKey + ".slot", 0);
        String materialName = guiConfig.getString("gui." + configKey + ".material", "STONE");
        String name = guiConfig.getString("gui." + configKey + ".name", "&7Button");
        List<String> lore = guiConfig.getStringList("gui." + configKey + ".lore");
        boolean enchanted = guiConfig.getBoolean("gui." + configKey + ".enchanted", false);
        // The default action "none" produces a tag that handleActionClick does not match, so such
        // a button does nothing when clicked.
        String action = guiConfig.getString("gui." + configKey + ".action", "none");
        
        Material material = Material.valueOf(materialName);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            name = replacePlaceholders(name, target);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            
            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                line = replacePlaceholders(line, target);
                processedLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(processedLore);
            
            if (enchanted) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            // The tag has the form PLAYER_STATS_<ACTION>:<target name>, for example
            // "PLAYER_STATS_DUEL:Steve", which handleActionClick splits back apart on the colon.
            meta.setLocalizedName("PLAYER_STATS_" + action.toUpperCase() + ":" + target.getName());
            
            item.setItemMeta(meta);
        }
        
        inventory.setItem(slot, item);
    }

    private String replacePlaceholders(String text, Player target) {
        // Each placeholder is looked up on every call, whether or not the text contains it, and
        // the result still holds '&' codes that the callers translate afterwards.
        text = text.replace("{player_name}", target.getName());
        text = text.replace("{player_uuid}", target.getUniqueId().toString());
        text = text.replace("{online_status}", target.isOnline() ? "Online" : "Offline");

        boolean targetInAnyDuel = plugin.getDuelManager().isPlayerInDuel(target.getUniqueId()) || 
                                plugin.getPartyDuelManager().isPlayerInPartyDuel(target.getUniqueId());
        text = text.replace("{duel_status}", targetInAnyDuel ? "In Duel" : "Available");
        
        text = text.replace("{wins}", String.valueOf(statsManager.getWins(target)));
        text = text.replace("{losses}", String.valueOf(statsManager.getLosses(target)));
        text = text.replace("{streak}", String.valueOf(statsManager.getStreak(target)));
        text = text.replace("{best_streak}", String.valueOf(statsManager.getBestStreak(target)));
        text = text.replace("{kills}", String.valueOf(statsManager.getKills(target)));
        text = text.replace("{total_games}", String.valueOf(statsManager.getTotalGames(target)));
        text = text.replace("{winrate}", String.format("%.1f%%", statsManager.getWinRate(target)));
        
        double health = target.getHealth();
        double maxHealth = target.getMaxHealth();
        text = text.replace("{health}", String.format("%.1f", health));
        text = text.replace("{max_health}", String.format("%.1f", maxHealth));
        // Formatter rounds half up while the display below rounds up, so 18.6 health gives
        // {health_hearts} "9" but {health_display} "&c10 &4❤"; 7.0 health gives 4 in both.
        text = text.replace("{health_hearts}", String.format("%.0f", health / 2.0));
        int healthHearts = (int) Math.ceil(health / 2.0);
        String healthDisplay = "&c" + healthHearts + " &4❤";
        text = text.replace("{health_display}", healthDisplay);
        
        return text;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks from non-player entities are ignored before the title is read.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // Only the menu opened here, with a title that contains either text, is treated as this
        // menu, and every click in it is cancelled. A configured title without either text leaves
        // clicks uncancelled and the buttons inert.
        if (!title.contains("Stats") && !title.contains("\u0455\u1d1b\u1d00\u1d1b\u0455")) return;
        if (event.getView().getTopInventory() != openMenus.get(player.getUniqueId())) return;
        
        // Cancelling applies to the whole view, so slots in the viewer's own inventory cannot be
        // clicked while the menu is open either.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        // Background panes and plain stat items carry no localized name and stop at the next
        // check.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        
        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || !meta.hasLocalizedName()) return;
        
        String identifier = meta.getLocalizedName();
        if (identifier.startsWith("PLAYER_STATS_")) {
            handleActionClick(player, identifier);
        }
    }

    private void handleActionClick(Player player, String identifier) {
        String[] parts = identifier.split(":");
        // A tag whose action or name contains another colon splits into more than two parts and is
        // ignored.
        if (parts.length != 2) return;
        
        // Reverses the encoding from addActionButton: "PLAYER_STATS_SPECTATE:Steve" gives action
        // "spectate" and target name "Steve".
        String action = parts[0].replace("PLAYER_STATS_", "").toLowerCase();
        String targetName = parts[1];
        // The target is looked up again by name at click time and may be null if that player has
        // left; the duel and spectate handlers check for this, and close does not use the target.
        Player target = Bukkit.getPlayer(targetName);
        
        switch (action) {
            case "duel":
                handleDuelAction(player, target);
                break;
            case "spectate":
                handleSpectateAction(player, target);
                break;
            case "close":
                player.closeInventory();
                playSound(player, "close");
                break;
        }
    }

    private void handleDuelAction(Player player, Player target) {
        // The null check must come first, because the self check and the UUID lookups below
        // dereference the target.
        if (target == null || !target.isOnline()) {
            String msg = guiConfig.getString("messages.player_offline", "&cThis player is currently offline!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        if (player.equals(target)) {
            String msg = guiConfig.getString("messages.cannot_challenge_self", "&cYou cannot challenge yourself!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        // Regular and party duels are checked again here and for the target below, since either can
        // have begun while the menu was open.
        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())
                || plugin.getPartyDuelManager().isPlayerInPartyDuel(player.getUniqueId())) {
            String msg = guiConfig.getString("messages.you_in_duel", "&cYou are currently in a duel!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        if (plugin.getDuelManager().isPlayerInDuel(target.getUniqueId())
                || plugin.getPartyDuelManager().isPlayerInPartyDuel(target.getUniqueId())) {
            String msg = guiConfig.getString("messages.player_in_duel", "&cThis player is currently in a duel!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        // The stats menu is closed before the arena selector opens, and the selector receives the
        // target by name rather than as a Player.
        player.closeInventory();
        plugin.getArenaSelector().openArenaSelector(player, target.getName());
        playSound(player, "success");
    }

    private void handleSpectateAction(Player player, Player target) {
        if (target == null || !target.isOnline()) {
            String msg = guiConfig.getString("messages.player_offline", "&cThis player is currently offline!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        // Both kinds of duel are checked again because the spectate button reflects the state when
        // the menu was built.
        boolean targetInRegularDuel = plugin.getDuelManager().isPlayerInDuel(target.getUniqueId());
        boolean targetInPartyDuel = plugin.getPartyDuelManager().isPlayerInPartyDuel(target.getUniqueId());
        
        if (!targetInRegularDuel && !targetInPartyDuel) {
            String msg = guiConfig.getString("messages.not_in_duel", "&cThis player is not currently in a duel!");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            playSound(player, "error");
            return;
        }
        
        // Closes the menu before spectating begins. The confirmation with the target's name is sent
        // only when startSpectating agreed; a refusal has already told the player why.
        player.closeInventory();
        if (!plugin.getSpectatorManager().startSpectating(player, target)) {
            playSound(player, "error");
            return;
        }
        playSound(player, "spectate");
    }

    private void playSound(Player player, String soundKey) {
        // A sound key missing from the config plays nothing, so any sound can be switched off by
        // removing its entry.
        if (!guiConfig.contains("sounds." + soundKey)) return;
        
        try {
            String soundName = guiConfig.getString("sounds." + soundKey, "UI_BUTTON_CLICK");
            // A name that is not a Sound constant throws IllegalArgumentException, which the catch
            // below swallows so the action itself still completes.
            Sound sound = Sound.valueOf(soundName);
            // Played at the player's own location at volume 1.0 and normal pitch, so only nearby
            // listeners hear it.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
