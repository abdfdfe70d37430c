/*
 * Builds chest-style menus that show how a duel ended. The main screen holds both players' heads,
 * a button for each player's inventory and armour, stats and info items, and a close button.
 * keepEndState snapshots items and health as the duel ends, and the builders read that snapshot
 * through items, armor and health, falling back to the live player when none is stored. Each
 * button carries an identifier in its localized name, such as "INVENTORY:<uuid>:true", which
 * onInventoryClick parses to open a sub-screen. openMenus ties each viewer to the screen last
 * opened, and clicks and drags are cancelled only in that screen.
 */
package org.prideza.AzDuels.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Duel;

/**
 * One instance serves every viewer and every duel, because all its state lives in maps keyed by
 * player UUID.
 */
public class InventoryViewerGUI implements Listener {

    private final AzDuels plugin;
    private FileConfiguration messagesConfig;
    // Each player's items and health as their last duel ended, before the restore; the screens show these.
    private final Map<UUID, ItemStack[]> itemsAtEnd = new HashMap<>();
    /**
     * Health is kept as the double getHealth returned, so a snapshot of 13.5 shows as "13.5/20.0"
     * wherever the lore formats it to one decimal.
     */
    private final Map<UUID, Double> healthAtEnd = new HashMap<>();
    // The screen each viewer last opened here; another window with a like title is not one of them.
    private final Map<UUID, Inventory> openMenus = new HashMap<>();
    // Reopens the duel results screen each viewer last saw, for the back button.
    private final Map<UUID, Runnable> lastResults = new HashMap<>();

    public InventoryViewerGUI(AzDuels plugin) {
        this.plugin = plugin;
        // The config reference is taken once here and read from each time a menu is built. The
        // plugin registers this listener in onEnable.
        this.messagesConfig = plugin.getMessagesConfig();
    }

    /** Keeps the player's items and health as the duel ends, before the player is restored. */
    public void keepEndState(Player player) {
        // Each non-null stack is cloned so the snapshot holds its own stacks, and empty slots stay
        // null.
        ItemStack[] items = player.getInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i] == null ? null : items[i].clone();
        }
        // A later duel's snapshot replaces the earlier one for the same player.
        itemsAtEnd.put(player.getUniqueId(), items);
        healthAtEnd.put(player.getUniqueId(), player.getHealth());
    }

    private ItemStack[] items(Player player) {
        // Returns the stored array itself, not a copy, so callers clone a stack before placing it
        // in a menu. The live contents are fetched even when a snapshot exists, because
        // getOrDefault evaluates its argument first.
        return itemsAtEnd.getOrDefault(player.getUniqueId(), player.getInventory().getContents());
    }

    // Slots 36 to 39 of the contents are the armour, boots first, as getArmorContents gives it.
    private ItemStack[] armor(Player player) {
        // Needs the contents array to hold at least 40 entries, or copyOfRange pads the missing
        // armour slots with null.
        return Arrays.copyOfRange(items(player), 36, 40);
    }

    private double health(Player player) {
        return healthAtEnd.getOrDefault(player.getUniqueId(), player.getHealth());
    }

    /**
     * The first argument is the viewer and the other two are the players shown. The sub-screens
     * reached from here read the same snapshots, so keepEndState should run for both duellists
     * before this is called.
     */
    public void openInventoryViewer(Player player, Player winner, Player loser, Duel duel) {
        String title = ChatColor.translateAlternateColorCodes('&',
                messagesConfig.getString("inventory.viewer.title", "&6&l⚔️ DUEL RESULTS ⚔️"));

        Inventory inv = Bukkit.createInventory(null, 54, title);

        // The border goes in first and the buttons after it. The border's slot list leaves out 49,
        // so the close button placed there is not overwritten.
        fillAnimatedBackground(inv);

        addPlayerHead(inv, winner, 10, true, duel);
        addPlayerHead(inv, loser, 16, false, duel);

        addEnhancedInventoryButton(inv, winner, 19, true);
        addEnhancedInventoryButton(inv, loser, 25, false);

        // Enhanced armor view buttons
        addEnhancedArmorButton(inv, winner, 28, true);
        addEnhancedArmorButton(inv, loser, 34, false);

        // Add comparison and information items
        addStatsComparisonButton(inv, winner, loser, duel, 22);
        addDuelInfoButton(inv, duel, 31);

        addCloseButton(inv, 49);

        // The menu is recorded before openInventory so that the click handler's identity check
        // already matches when the first click arrives.
        openMenus.put(player.getUniqueId(), inv);
        // The lambda captures the viewer, both players and the duel, so BACK rebuilds this screen
        // with the current food and effects and with the stored snapshot for items and health.
        lastResults.put(player.getUniqueId(), () -> openInventoryViewer(player, winner, loser, duel));
        player.openInventory(inv);
        playSound(player, "ENTITY_PLAYER_LEVELUP", 1.0f, 1.2f);

        // Schedules a single redraw rather than a repeating task.
        startBackgroundAnimation(player, inv);
    }

    private void addStatsComparisonButton(Inventory inv, Player winner, Player loser, Duel duel, int slot) {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "📊 Duel Statistics");

            List<String> lore = new ArrayList<>();
            lore.add("");

            lore.add(ChatColor.GREEN + "🏆 Winner: " + ChatColor.WHITE + winner.getName());
            // Health comes from the snapshot, but food is read live at build time. The "/20.0" is
            // fixed text and is not the player's max health.
            lore.add(ChatColor.GRAY + "  Health: " + ChatColor.RED + String.format("%.1f", health(winner)) + "/20.0");
            lore.add(ChatColor.GRAY + "  Food: " + ChatColor.YELLOW + winner.getFoodLevel() + "/20");

            lore.add("");

            lore.add(ChatColor.RED + "💀 Loser: " + ChatColor.WHITE + loser.getName());
            lore.add(ChatColor.GRAY + "  Health: " + ChatColor.RED + String.format("%.1f", health(loser)) + "/20.0");
            lore.add(ChatColor.GRAY + "  Food: " + ChatColor.YELLOW + loser.getFoodLevel() + "/20");

            lore.add("");
            lore.add(ChatColor.GRAY + "Duel Type: " + ChatColor.AQUA + duel.getKit());

            // Only round-based duels show a score, written as winner's rounds then loser's, for
            // example "2 - 1".
            if (duel.isRoundBased()) {
                int winnerScore = duel.getPlayerScore(winner.getUniqueId());
                int loserScore = duel.getPlayerScore(loser.getUniqueId());
                lore.add(ChatColor.GRAY + "Final Score: " + ChatColor.WHITE + winnerScore + " - " + loserScore);
            }

            meta.setLore(lore);
            // The localized name is the identifier onInventoryClick matches. The display name is
            // shown to players only.
            meta.setLocalizedName("STATS_COMPARISON");
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addDuelInfoButton(Inventory inv, Duel duel, int slot) {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "⏰ Duel Information");

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Kit: " + ChatColor.AQUA + duel.getKit());
            lore.add(ChatColor.GRAY + "Arena: " + ChatColor.GREEN + duel.getArena());

            if (duel.isRoundBased()) {
                lore.add(ChatColor.GRAY + "Type: " + ChatColor.YELLOW + "Round-based");
                lore.add(ChatColor.GRAY + "Max Rounds: " + ChatColor.WHITE + duel.getMaxRounds());
            } else {
                lore.add(ChatColor.GRAY + "Type: " + ChatColor.YELLOW + "Single Round");
            }

            lore.add("");
            // formatDuration treats the value as milliseconds.
            lore.add(ChatColor.GRAY + "Duration: " + ChatColor.WHITE + formatDuration(duel.getDuration()));
            lore.add(ChatColor.GRAY + "Started: " + ChatColor.WHITE + formatTime(duel.getStartTime()));

            meta.setLore(lore);
            meta.setLocalizedName("DUEL_INFO");
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void startBackgroundAnimation(Player player, Inventory inv) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The redraw happens only if the viewer still has this exact inventory on top, so a
            // player who has moved to a sub-screen or closed the menu is left alone.
            if (player.getOpenInventory().getTopInventory().equals(inv)) {
                fillAnimatedBackground(inv);
            }
        }, 20L);
    }

    private String formatDuration(long duration) {
        // For example, 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "2:05".
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        // Minutes are not carried into hours, so 3725000 ms shows as "62:05". %02d zero-pads the
        // seconds.
        return String.format("%d:%02d", minutes, seconds);
    }

    private String formatTime(long timestamp) {
        // The timestamp is not formatted; a fixed label is shown instead
        return "Recently";
    }

    public void openPlayerInventory(Player player, Player target, boolean isWinner) {
        // The winner and loser screens read different config keys. Every placeholder is replaced
        // with the target's name, so any of the three works in either template.
        String titleKey = isWinner ? "inventory.viewer.winner_inv" : "inventory.viewer.loser_inv";
        String title = ChatColor.translateAlternateColorCodes('&',
                messagesConfig.getString(titleKey, "&6" + target.getName() + "'s Inventory"))
                .replace("%winner%", target.getName())
                .replace("%loser%", target.getName())
                .replace("%player%", target.getName());

        // This screen copies the player inventory layout: storage in 0 to 35, armour in 36 to 39
        // with boots first, off-hand in 40, the info book in 45 and back in 53. Because it has no
        // border, empty slots stay empty.
        Inventory inv = Bukkit.createInventory(null, 54, title);

        ItemStack[] contents = items(target);
        // Math.min keeps the copy inside the 36 storage slots even if the array is shorter or
        // longer.
        for (int i = 0; i < Math.min(contents.length, 36); i++) {
            if (contents[i] != null) {
                inv.setItem(i, contents[i].clone());
            }
        }

        ItemStack[] armor = armor(target);
        for (int i = 0; i < armor.length; i++) {
            if (armor[i] != null) {
                inv.setItem(36 + i, armor[i].clone());
            }
        }

        // Index 40 is the off-hand, so the contents array must hold at least 41 entries.
        ItemStack offHand = items(target)[40];
        if (offHand != null && offHand.getType() != Material.AIR) {
            inv.setItem(40, offHand.clone());
        }

        addPlayerInfoItem(inv, target, 45);
        addBackButton(inv, 53);

        // Replacing the results screen here means clicks are now checked against this screen. The
        // back button returns through lastResults, not through openMenus.
        openMenus.put(player.getUniqueId(), inv);
        player.openInventory(inv);
        playSound(player, "UI_BUTTON_CLICK", 1.0f, 1.0f);
    }

    public void openPlayerArmor(Player player, Player target, boolean isWinner) {
        // The fixed word "Armor" in this title is what lets the click and drag handlers recognise
        // the screen.
        String title = ChatColor.translateAlternateColorCodes('&',
                "&6" + target.getName() + "'s Armor");

        // This screen has 27 slots. Every slot is filled with black panes first, and then the
        // armour, info and back items are written over them.
        Inventory inv = Bukkit.createInventory(null, 27, title);

        fillBackground(inv);

        ItemStack[] armor = armor(target);
        String[] slotNames = {"Boots", "Leggings", "Chestplate", "Helmet"};

        for (int i = 0; i < armor.length; i++) {
            // The index maps to slots 10, 12, 14 and 16, from boots at i=0 to the helmet at i=3.
            // slotNames follows that same boots-first order.
            int slot = 10 + (i * 2);

            if (armor[i] != null && armor[i].getType() != Material.AIR) {
                inv.setItem(slot, armor[i].clone());
            } else {
                ItemStack empty = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
                ItemMeta meta = empty.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GRAY + "Empty " + slotNames[i] + " Slot");
                    empty.setItemMeta(meta);
                }
                inv.setItem(slot, empty);
            }
        }

        addPlayerInfoItem(inv, target, 22);
        addBackButton(inv, 26);
        openMenus.put(player.getUniqueId(), inv);
        player.openInventory(inv);
        playSound(player, "UI_BUTTON_CLICK", 1.0f, 1.0f);
    }

    private void fillBackground(Inventory inv) {
        // Every slot receives the same filler stack. Its display name of a single space makes
        // hovering show an empty name.
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }

        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }
    }

    private void fillAnimatedBackground(Inventory inv) {
        // The five colours cycle over the border by index modulo 5. Slot 0 is lime, slot 4 is
        // purple and slot 5 is lime again.
        ItemStack[] borderItems = {
                new ItemStack(Material.LIME_STAINED_GLASS_PANE, 1),
                new ItemStack(Material.GREEN_STAINED_GLASS_PANE, 1),
                new ItemStack(Material.CYAN_STAINED_GLASS_PANE, 1),
                new ItemStack(Material.BLUE_STAINED_GLASS_PANE, 1),
                new ItemStack(Material.PURPLE_STAINED_GLASS_PANE, 1)
        };

        // The 25 slots cover the top row, the left and right columns and the bottom row, except
        // 49, which is kept for the close button.
        int[] borderSlots = {0,1,2,3,4,5,6,7,8,9,17,18,26,27,35,36,44,45,46,47,48,50,51,52,53};

        for (int i = 0; i < borderSlots.length; i++) {
            ItemStack border = borderItems[i % borderItems.length].clone();
            ItemMeta meta = border.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                border.setItemMeta(meta);
            }
            inv.setItem(borderSlots[i], border);
        }
    }

    private void addPlayerHead(Inventory inv, Player player, int slot, boolean isWinner, Duel duel) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        if (meta != null) {
            // The owning player sets the skull's skin to that player.
            meta.setOwningPlayer(player);

            String name = isWinner ? ChatColor.GREEN + "🏆 " + player.getName() + " (Winner)" :
                    ChatColor.RED + "💀 " + player.getName() + " (Loser)";
            meta.setDisplayName(name);

            List<String> lore = new ArrayList<>();

            lore.add("");

            // Health is the end-of-duel snapshot, while food and potion effects are read live when
            // the screen is built.
            lore.add(ChatColor.GRAY + "Health: " + ChatColor.RED + String.format("%.1f", health(player)) + "/20.0");
            lore.add(ChatColor.GRAY + "Food: " + ChatColor.YELLOW + player.getFoodLevel() + "/20");

            if (duel.isRoundBased()) {
                int score = duel.getPlayerScore(player.getUniqueId());
                lore.add(ChatColor.GRAY + "Rounds Won: " + ChatColor.AQUA + score);
            }

            if (!player.getActivePotionEffects().isEmpty()) {
                lore.add("");
                lore.add(ChatColor.GRAY + "Active Effects:");
                for (PotionEffect effect : player.getActivePotionEffects()) {
                    // The effect type's name is lowercased with spaces for underscores. The
                    // duration in ticks is divided by 20 using integer division, so 370 ticks
                    // shows as 18s. The amplifier plus one gives the level, so amplifier 0 shows
                    // as 1.
                    String effectName = effect.getType().getName().toLowerCase().replace("_", " ");
                    int duration = effect.getDuration() / 20;
                    lore.add(ChatColor.GRAY + "  • " + ChatColor.LIGHT_PURPLE + effectName + " " + (effect.getAmplifier() + 1) +
                            " (" + duration + "s)");
                }
            }

            meta.setLore(lore);
            head.setItemMeta(meta);
        }

        inv.setItem(slot, head);
    }

    /**
     * Gives the same INVENTORY identifier as the enhanced button, so a click on it is handled the
     * same way, but it has no item count.
     */
    private void addInventoryButton(Inventory inv, Player player, int slot, boolean isWinner) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "📦 View " + player.getName() + "'s Inventory");

            List<String> lore = Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to view their full inventory",
                    ChatColor.GRAY + "including items and off-hand"
            );

            meta.setLore(lore);
            meta.setLocalizedName("INVENTORY:" + player.getUniqueId() + ":" + isWinner);
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addEnhancedInventoryButton(Inventory inv, Player player, int slot, boolean isWinner) {
        // The winner's button uses an ender chest and the loser's a plain chest. The identifier
        // does not depend on the icon.
        ItemStack item = new ItemStack(isWinner ? Material.ENDER_CHEST : Material.CHEST);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String prefix = isWinner ? ChatColor.GREEN + "🏆 " : ChatColor.RED + "💀 ";
            meta.setDisplayName(prefix + ChatColor.YELLOW + "View " + player.getName() + "'s Inventory");

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Click to view their full inventory");
            lore.add(ChatColor.GRAY + "including items and off-hand");
            lore.add("");

            int itemCount = 0;
            // Arrays.copyOf cuts the snapshot to the 36 storage slots, padding with null if it is
            // shorter, so armour and off-hand are not counted. A player with 12 occupied storage
            // slots shows "Items: 12/36".
            for (ItemStack invItem : Arrays.copyOf(items(player), 36)) {
                if (invItem != null && invItem.getType() != Material.AIR) {
                    itemCount++;
                }
            }

            lore.add(ChatColor.GRAY + "Items: " + ChatColor.WHITE + itemCount + "/36");
            lore.add(ChatColor.GRAY + "Click to explore!");

            meta.setLore(lore);
            // UUID strings contain hyphens but no colons, so split(":") in the click handler gives
            // exactly three parts: tag, UUID and winner flag.
            meta.setLocalizedName("INVENTORY:" + player.getUniqueId() + ":" + isWinner);
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    /**
     * Uses the same ARMOR identifier format as the enhanced armour button, so the click handler
     * treats both alike.
     */
    private void addArmorButton(Inventory inv, Player player, int slot, boolean isWinner) {
        ItemStack item = new ItemStack(Material.DIAMOND_CHESTPLATE);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "🛡️ View " + player.getName() + "'s Armor");

            List<String> lore = Arrays.asList(
                    "",
                    ChatColor.GRAY + "Click to view their armor pieces",
                    ChatColor.GRAY + "and protection details"
            );

            meta.setLore(lore);
            meta.setLocalizedName("ARMOR:" + player.getUniqueId() + ":" + isWinner);
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addEnhancedArmorButton(Inventory inv, Player player, int slot, boolean isWinner) {
        // The icon starts as a leather chestplate and becomes the type of the first equipped
        // chestplate. Only the type is copied, so enchantments and names on the piece do not
        // appear on the icon.
        ItemStack item = new ItemStack(Material.LEATHER_CHESTPLATE);
        ItemStack[] armor = armor(player);

        for (ItemStack armorPiece : armor) {
            if (armorPiece != null && armorPiece.getType().name().contains("CHESTPLATE")) {
                item = new ItemStack(armorPiece.getType());
                break;
            }
        }

        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String prefix = isWinner ? ChatColor.GREEN + "🏆 " : ChatColor.RED + "💀 ";
            meta.setDisplayName(prefix + ChatColor.AQUA + "View " + player.getName() + "'s Armor");

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(ChatColor.GRAY + "Click to view their armor pieces");
            lore.add(ChatColor.GRAY + "and protection details");
            lore.add("");

            // Every non-AIR piece counts toward the piece total, but only diamond, netherite and
            // iron add points. For diamond and netherite, a chestplate adds 8, leggings 6 and any
            // other piece 3. For iron, a chestplate adds 6, leggings 5 and any other piece 2. A
            // diamond chestplate with iron leggings gives 13 points and "2/4".
            double armorPoints = 0;
            int armorPieces = 0;

            for (ItemStack armorPiece : armor) {
                if (armorPiece != null && armorPiece.getType() != Material.AIR) {
                    armorPieces++;
                    if (armorPiece.getType().name().contains("DIAMOND") || armorPiece.getType().name().contains("NETHERITE")) {
                        armorPoints += armorPiece.getType().name().contains("CHESTPLATE") ? 8 :
                                armorPiece.getType().name().contains("LEGGINGS") ? 6 :
                                        armorPiece.getType().name().contains("HELMET") ? 3 : 3;
                    } else if (armorPiece.getType().name().contains("IRON")) {
                        armorPoints += armorPiece.getType().name().contains("CHESTPLATE") ? 6 :
                                armorPiece.getType().name().contains("LEGGINGS") ? 5 :
                                        armorPiece.getType().name().contains("HELMET") ? 2 : 2;
                    }
                }
            }

            lore.add(ChatColor.GRAY + "Armor Pieces: " + ChatColor.WHITE + armorPieces + "/4");
            // Every added value is a whole number, so the int cast drops nothing.
            lore.add(ChatColor.GRAY + "Protection: " + ChatColor.WHITE + (int) armorPoints + " points");
            lore.add(ChatColor.GRAY + "Click to inspect!");

            meta.setLore(lore);
            meta.setLocalizedName("ARMOR:" + player.getUniqueId() + ":" + isWinner);
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addPlayerInfoItem(Inventory inv, Player player, int slot) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "📊 " + player.getName() + "'s Info");

            List<String> lore = new ArrayList<>();
            lore.add("");

            // Placeholders are replaced before colour codes are translated. A custom template in
            // the messages config can therefore move or drop them. Max health is read live.
            lore.add(ChatColor.translateAlternateColorCodes('&',
                    messagesConfig.getString("inventory.viewer.health_info", "&7❤️ Health: &c%health%&7/&c%max_health%")
                            .replace("%health%", String.format("%.1f", health(player)))
                            .replace("%max_health%", String.format("%.1f", player.getMaxHealth()))));

            lore.add(ChatColor.GRAY + "🍖 Food: " + ChatColor.YELLOW + player.getFoodLevel() + "/20");
            lore.add(ChatColor.GRAY + "✨ Saturation: " + ChatColor.YELLOW + String.format("%.1f", player.getSaturation()));
            lore.add(ChatColor.GRAY + "🎮 Gamemode: " + ChatColor.AQUA + player.getGameMode().name());

            // This table also counts leather, chainmail and golden pieces. Any material without a
            // case, such as TURTLE_HELMET, adds nothing. An iron helmet, diamond chestplate, iron
            // leggings and iron boots give 2+8+5+2 = 17.
            double armorPoints = 0;
            for (ItemStack armor : armor(player)) {
                if (armor != null) {
                    switch (armor.getType()) {
                        case LEATHER_HELMET:
                        case CHAINMAIL_HELMET:
                        case GOLDEN_HELMET: armorPoints += 1; break;
                        case IRON_HELMET: armorPoints += 2; break;
                        case DIAMOND_HELMET:
                        case NETHERITE_HELMET: armorPoints += 3; break;

                        case LEATHER_CHESTPLATE:
                        case GOLDEN_CHESTPLATE: armorPoints += 3; break;
                        case CHAINMAIL_CHESTPLATE: armorPoints += 5; break;
                        case IRON_CHESTPLATE: armorPoints += 6; break;
                        case DIAMOND_CHESTPLATE:
                        case NETHERITE_CHESTPLATE: armorPoints += 8; break;

                        case LEATHER_LEGGINGS:
                        case GOLDEN_LEGGINGS: armorPoints += 2; break;
                        case CHAINMAIL_LEGGINGS: armorPoints += 4; break;
                        case IRON_LEGGINGS: armorPoints += 5; break;
                        case DIAMOND_LEGGINGS:
                        case NETHERITE_LEGGINGS: armorPoints += 6; break;

                        case LEATHER_BOOTS:
                        case CHAINMAIL_BOOTS:
                        case GOLDEN_BOOTS: armorPoints += 1; break;
                        case IRON_BOOTS: armorPoints += 2; break;
                        case DIAMOND_BOOTS:
                        case NETHERITE_BOOTS: armorPoints += 3; break;
                    }
                }
            }
            lore.add(ChatColor.translateAlternateColorCodes('&',
                    messagesConfig.getString("inventory.viewer.armor_info", "&7🛡️ Armor: %armor_points% points")
                            .replace("%armor_points%", String.valueOf((int)armorPoints))));

            if (!player.getActivePotionEffects().isEmpty()) {
                // Effect names are joined with ", " in the order the collection gives them, for
                // example "speed, regeneration".
                StringBuilder effects = new StringBuilder();
                for (PotionEffect effect : player.getActivePotionEffects()) {
                    if (effects.length() > 0) effects.append(", ");
                    effects.append(effect.getType().getName().toLowerCase().replace("_", " "));
                }
                lore.add(ChatColor.translateAlternateColorCodes('&',
                        messagesConfig.getString("inventory.viewer.effects_info", "&7🧪 Effects: %effects%")
                                .replace("%effects%", effects.toString())));
            } else {
                // The "None" line is fixed text and is not read from the messages config.
                lore.add(ChatColor.GRAY + "🧪 Effects: None");
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addCloseButton(Inventory inv, int slot) {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "❌ Close");

            List<String> lore = Arrays.asList("", ChatColor.GRAY + "Click to close this menu");
            meta.setLore(lore);
            // CLOSE and BACK, set in the next method, are the identifiers the click handler
            // matches exactly.
            meta.setLocalizedName("CLOSE");
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void addBackButton(Inventory inv, int slot) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "⬅️ Back");

            List<String> lore = Arrays.asList("", ChatColor.GRAY + "Click to go back");
            meta.setLore(lore);
            meta.setLocalizedName("BACK");
            item.setItemMeta(meta);
        }

        inv.setItem(slot, item);
    }

    private void playSound(Player player, String soundName, float volume, float pitch) {
        try {
            // The sound is looked up by enum name at runtime. A name the running server's Sound
            // enum lacks throws IllegalArgumentException, which is swallowed, so the menu still
            // works and just makes no sound.
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {}
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by entities that are not players are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // A view counts as one of these menus by its title text and by being the screen opened here,
        // so every title built here, including those read from the messages config, must keep
        // "DUEL RESULTS", "Inventory" or "Armor" in it, or clicks in it go through uncancelled and
        // the buttons do nothing.
        if (!title.contains("DUEL RESULTS") && !title.contains("Inventory") && !title.contains("Armor")) return;
        // This is a reference comparison, so the view must show the very Inventory object stored
        // for this player.
        if (event.getView().getTopInventory() != openMenus.get(player.getUniqueId())) return;

        // The cancel happens before the item is read, so any click anywhere in the view, including
        // in the viewer's own inventory below, moves nothing.
        event.setCancelled(true);

        // Border and filler panes have meta but no localized name, so clicks on them stop at the
        // next check after being cancelled.
        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta()) return;

        ItemMeta meta = event.getCurrentItem().getItemMeta();
        if (meta == null || !meta.hasLocalizedName()) return;

        String identifier = meta.getLocalizedName();

        if (identifier.equals("CLOSE")) {
            player.closeInventory();
            playSound(player, "UI_BUTTON_CLICK", 1.0f, 0.5f);
        } else if (identifier.equals("BACK")) {
            // Rebuilding the results screen also resets openMenus and lastResults for the viewer.
            lastResults.get(player.getUniqueId()).run();
            playSound(player, "UI_BUTTON_CLICK", 1.0f, 0.8f);
        } else if (identifier.equals("STATS_COMPARISON")) {
            // These clicks only send header messages and a sound; the stats themselves stay in the
            // item's lore.
            player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "=== DUEL STATISTICS ===");
            player.sendMessage(ChatColor.GREEN + "Detailed stats have been displayed above!");
            playSound(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 1.0f, 1.2f);
        } else if (identifier.equals("DUEL_INFO")) {
            player.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "=== DUEL INFORMATION ===");
            player.sendMessage(ChatColor.GRAY + "Duel details have been displayed above!");
            playSound(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 1.0f, 1.2f);
        } else if (identifier.startsWith("INVENTORY:")) {
            // For example, "INVENTORY:<uuid>:true" splits into the tag, the UUID and "true".
            // parseBoolean returns false for anything other than "true", ignoring case.
            String[] parts = identifier.split(":");
            if (parts.length >= 3) {
                UUID targetUUID = UUID.fromString(parts[1]);
                boolean isWinner = Boolean.parseBoolean(parts[2]);
                // getPlayer returns null for an offline player, in which case nothing opens and
                // the click stays cancelled.
                Player target = Bukkit.getPlayer(targetUUID);

                if (target != null) {
                    // The winner flag only chooses the title's config key. The items come from the
                    // target's snapshot.
                    openPlayerInventory(player, target, isWinner);
                    playSound(player, "BLOCK_CHEST_OPEN", 1.0f, 1.0f);
                }
            }
        } else if (identifier.startsWith("ARMOR:")) {
            String[] parts = identifier.split(":");
            if (parts.length >= 3) {
                UUID targetUUID = UUID.fromString(parts[1]);
                boolean isWinner = Boolean.parseBoolean(parts[2]);
                Player target = Bukkit.getPlayer(targetUUID);

                if (target != null) {
                    // openPlayerArmor builds a fixed title, so the winner flag passed here does
                    // not change the armour screen.
                    openPlayerArmor(player, target, isWinner);
                    playSound(player, "ITEM_ARMOR_EQUIP_GENERIC", 1.0f, 1.0f);
                }
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        String title = event.getView().getTitle();
        // Drags are blocked under the same rule as clicks, since a drag across several slots
        // raises no click event.
        if ((title.contains("DUEL RESULTS") || title.contains("Inventory") || title.contains("Armor"))
                && event.getView().getTopInventory() == openMenus.get(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
