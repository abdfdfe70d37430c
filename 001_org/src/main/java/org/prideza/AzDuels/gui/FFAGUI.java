/*
 * Lists the available FFA arenas as clickable items in a chest inventory and joins the player to
 * the arena they click. The open method builds one sword per arena, named with a fixed color
 * prefix and showing the current player count, plus a close barrier in the last slot. The click
 * handler recognizes the inventory by its fixed title and gets the arena name back by stripping
 * that prefix from the item's display name. The display name is the only link between an item and
 * its arena.
 */
package org.prideza.AzDuels.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.FFAManager;
import org.prideza.AzDuels.models.Arena;

public class FFAGUI implements Listener {

    private final AzDuels plugin;
    private final FFAManager ffaManager;

    public FFAGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.ffaManager = plugin.getFFAManager();
    }

    public void openFFAArenaSelector(Player player) {
        // Get available FFA arenas
        List<Arena> ffaArenas = ffaManager.getAvailableFFAArenas();

        // With no arenas, a message is sent and no inventory opens.
        if (ffaArenas.isEmpty()) {
            player.sendMessage(plugin.getConfig().getString("messages.no-ffa-arenas", "§cNo FFA arenas are available!"));
            return;
        }

        // Calculate GUI size (must be multiple of 9, with one slot left for the close button)
        int size = Math.min(54, ((ffaArenas.size() + 9) / 9) * 9);
        Inventory inventory = Bukkit.createInventory(null, size, "§6§lFFA Arena Selector");

        // Add arena buttons
        for (int i = 0; i < ffaArenas.size() && i < 45; i++) {
            Arena arena = ffaArenas.get(i);
            ItemStack item = createArenaItem(arena);
            inventory.setItem(i, item);
        }

        // Add close button
        ItemStack closeItem = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeItem.getItemMeta();
        if (closeMeta != null) {
            closeMeta.setDisplayName("§c§lClose");
            List<String> closeLore = new ArrayList<>();
            closeLore.add("§7Click to close this menu");
            closeMeta.setLore(closeLore);
            closeItem.setItemMeta(closeMeta);
        }
        // The close button is always in the last slot, directly after the arenas when they fill
        // every other row.
        inventory.setItem(size - 1, closeItem);

        player.openInventory(inventory);
    }

    private ItemStack createArenaItem(Arena arena) {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§6§l" + arena.getName());

            List<String> lore = new ArrayList<>();
            lore.add("§7Arena: §f" + arena.getName());
            lore.add("§7Type: §eFFA");

            // Get player count
            int playersInArena = ffaManager.getPlayersInArena(arena.getName()).size();
            lore.add("§7Players: §a" + playersInArena);
            lore.add("");
            lore.add("§e§lClick to join!");

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        if (!event.getView().getTitle().equals("§6§lFFA Arena Selector")) return;

        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots and items without a meta or display name are ignored; the click is already
        // cancelled.
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        String displayName = meta.getDisplayName();

        if (displayName.equals("§c§lClose")) {
            player.closeInventory();
            return;
        }

        // Every arena item name starts with this prefix, so it marks a click as an arena pick.
        if (displayName.startsWith("§6§l")) {
            // Extract arena name from display name
            String arenaName = displayName.substring(4); // Remove "§6§l"

            player.closeInventory();

            // Join FFA
            if (ffaManager.joinFFA(player, arenaName)) {
                // The arena name only appears in the default text; when the config key is set, its
                // text is sent as stored, without that name or '&' translation.
                player.sendMessage(plugin.getConfig().getString("messages.ffa-joined", "§aYou joined the FFA arena: " + arenaName));
            } else {
                player.sendMessage(plugin.getConfig().getString("messages.ffa-join-failed", "§cFailed to join FFA arena: " + arenaName));
            }
        }
    }
}
