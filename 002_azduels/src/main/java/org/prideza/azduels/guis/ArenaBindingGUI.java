/*
 * Three-row paged menu for choosing which arenas a kit may be used in. The constructor looks up
 * the kit once and takes a snapshot of every arena the manager resolves, so arenas added later
 * appear only in a new menu. Each arena shows as a paper item whose lore gives its binding state.
 * A left click binds and a right click unbinds; either one saves all kits and redraws the current
 * page.
 */
package org.prideza.azduels.guis;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;

public class ArenaBindingGUI extends BaseGUI {
    private String kitName;
    private Kit kit;
    private List<Arena> arenas;

    public ArenaBindingGUI(AzDuels plugin, Player player, String kitName) {
        super(plugin, player, "Arena Binding - " + kitName, 3);
        this.kitName = kitName;
        // May be null when no kit has this name; setupItems then reports it and closes the menu.
        this.kit = plugin.getKitManager().getKit(kitName);
        this.arenas = new ArrayList<>();

        // Names whose arena can no longer be found are skipped, so the indices used for paging
        // count only real arenas.
        for (String arenaName : plugin.getArenaManager().getArenaNames()) {
            Arena arena = plugin.getArenaManager().getArena(arenaName);
            if (arena != null) {
                arenas.add(arena);
            }
        }
    }

    @Override
    public void setupItems() {
        inventory.clear();

        if (kit == null) {
            player.sendMessage(ChatColor.RED + "Kit not found: " + kitName);
            close();
            return;
        }

        // Page slice: on page 1 with 30 arenas, startIndex is 25 and endIndex is min(50, 30) = 30,
        // which gives five items.
        int startIndex = currentPage * maxItemsPerPage;
        int endIndex = Math.min(startIndex + maxItemsPerPage, arenas.size());

        for (int i = startIndex; i < endIndex; i++) {
            Arena arena = arenas.get(i);
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + arena.getName());

            List<String> lore = new ArrayList<>();
            boolean isBound = kit.isArenaAllowed(arena.getName());
            // The empty-list case is tested before isBound, so every arena reads as bound while
            // the kit has no arena restrictions.
            if (kit.getAllowedArenas().isEmpty()) {
                lore.add(ChatColor.GREEN + "Bound (allowed in all arenas)");
            } else if (isBound) {
                lore.add(ChatColor.GREEN + "Bound");
            } else {
                lore.add(ChatColor.RED + "Unbound");
            }
            lore.add("");
            lore.add(ChatColor.GRAY + "Left-click to bind arena");
            lore.add(ChatColor.GRAY + "Right-click to unbind arena");
            meta.setLore(lore);

            item.setItemMeta(meta);
            int slot = getSlotForIndex(i - startIndex);
            inventory.setItem(slot, item);
        }

        if (hasNextPage(arenas.size())) {
            ItemStack nextPage = new ItemStack(Material.ARROW);
            ItemMeta meta = nextPage.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + "Next Page");
            nextPage.setItemMeta(meta);
            inventory.setItem(26, nextPage);
        }

        if (hasPreviousPage()) {
            ItemStack prevPage = new ItemStack(Material.ARROW);
            ItemMeta meta = prevPage.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + "Previous Page");
            prevPage.setItemMeta(meta);
            inventory.setItem(18, prevPage);
        }
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);

        int slot = event.getSlot();

        if (slot == 26 && hasNextPage(arenas.size())) {
            nextPage();
            return;
        }

        if (slot == 18 && hasPreviousPage()) {
            previousPage();
            return;
        }

        int indexOnPage = getIndexForSlot(slot);
        // Rejects arrow slots and empty slots. With 30 arenas on page 1 the limit is min(25, 30 -
        // 25) = 5, so only indices 0 to 4 reach the lookup.
        if (indexOnPage >= 0 && indexOnPage < Math.min(maxItemsPerPage, arenas.size() - currentPage * maxItemsPerPage)) {
            int arenaIndex = currentPage * maxItemsPerPage + indexOnPage;

            if (arenaIndex < arenas.size()) {
                Arena arena = arenas.get(arenaIndex);

                // Only plain left and right clicks change the binding; other click types fall
                // through and just redraw.
                if (event.getClick() == ClickType.LEFT) {
                    kit.addAllowedArena(arena.getName());
                    // Each change is saved at once, before the confirmation message is sent.
                    plugin.getKitManager().saveKits();
                    player.sendMessage(ChatColor.GREEN + "Arena " + arena.getName() + " bound to kit " + kitName);
                } else if (event.getClick() == ClickType.RIGHT) {
                    kit.removeAllowedArena(arena.getName());
                    plugin.getKitManager().saveKits();
                    player.sendMessage(ChatColor.RED + "Arena " + arena.getName() + " unbound from kit " + kitName);
                }

                // Redraw so the lore shows the new binding state.
                setupItems();
            }
        }
    }
}
