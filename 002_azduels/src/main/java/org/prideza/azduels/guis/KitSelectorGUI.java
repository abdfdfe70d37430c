/*
 * Three-row paged menu for picking a kit. It has two modes, chosen by whether a target player is
 * given. The constructor takes a snapshot of the names of kits that exist and are enabled.
 * setupItems draws one item per name, and handleClick maps the clicked slot back to a name. With a
 * target, the pick opens a duel request menu for that player and kit; without one, the kit is
 * loaded onto the viewer.
 */
package org.prideza.azduels.guis;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Kit;

public class KitSelectorGUI extends BaseGUI {
    private Player targetPlayer;
    private List<String> enabledKitNames;

    public KitSelectorGUI(AzDuels plugin, Player player, Player targetPlayer) {
        // The title names the opponent only in duel mode.
        super(plugin, player,  targetPlayer != null
                ? "Select Kit - Duel " + targetPlayer.getName()
                : "Select Kit", 3);
        this.targetPlayer = targetPlayer;
        this.enabledKitNames = new ArrayList<>();

        for (String kitName : plugin.getKitManager().getKitNames()) {
            Kit kit = plugin.getKitManager().getKit(kitName);
            // Disabled kits are filtered out once, here; paging and click indices both refer to
            // this list.
            if (kit != null && kit.isEnabled()) {
                enabledKitNames.add(kitName);
            }
        }
    }

    @Override
    public void setupItems() {
        inventory.clear();

        int startIndex = currentPage * maxItemsPerPage;
        int endIndex = Math.min(startIndex + maxItemsPerPage, enabledKitNames.size());

        for (int i = startIndex; i < endIndex; i++) {
            String kitName = enabledKitNames.get(i);
            Kit kit = plugin.getKitManager().getKit(kitName);

            // A kit removed after the menu opened leaves its slot empty but still uses its index,
            // so the other items keep their positions.
            if (kit != null) {
                // The stored display item is cloned, so renaming and relabelling it here leaves
                // the kit's own item unchanged. Kits without a display item show a diamond sword.
                ItemStack item = kit.getDisplayItem() != null ? kit.getDisplayItem().clone() : new ItemStack(Material.DIAMOND_SWORD);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.YELLOW + kitName);

                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Click to select this kit");
                // An empty allowed-arena list is shown as available everywhere, the same reading
                // the binding menu uses.
                if (!kit.getAllowedArenas().isEmpty()) {
                    lore.add(ChatColor.GRAY + "Available in " + kit.getAllowedArenas().size() + " arenas");
                } else {
                    lore.add(ChatColor.GRAY + "Available in all arenas");
                }
                meta.setLore(lore);

                item.setItemMeta(meta);
                int slot = getSlotForIndex(i - startIndex);
                inventory.setItem(slot, item);
            }
        }

        if (hasNextPage(enabledKitNames.size())) {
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

        if (slot == 26 && hasNextPage(enabledKitNames.size())) {
            nextPage();
            return;
        }

        if (slot == 18 && hasPreviousPage()) {
            previousPage();
            return;
        }

        int indexOnPage = getIndexForSlot(slot);
        // Same page bound as the binding menu: on page 0 with 7 kits the limit is min(25, 7) = 7,
        // so slots for indices 7 and up are ignored.
        if (indexOnPage >= 0 && indexOnPage < Math.min(maxItemsPerPage, enabledKitNames.size() - currentPage * maxItemsPerPage)) {
            int kitIndex = currentPage * maxItemsPerPage + indexOnPage;

            if (kitIndex < enabledKitNames.size()) {
                String selectedKit = enabledKitNames.get(kitIndex);
                Kit kit = plugin.getKitManager().getKit(selectedKit);

                // Checked again because the kit may have been removed or disabled since the list
                // was built; in that case the click does nothing.
                if (kit != null && kit.isEnabled()) {
                    close();

                    if (targetPlayer != null) {
                        // The duel request menu is opened on the next server tick through the
                        // scheduler, not inside this click handler, after the current inventory
                        // has been closed.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            DuelRequestGUI duelRequestGUI = new DuelRequestGUI(plugin, player, targetPlayer, selectedKit);
                            duelRequestGUI.open();
                        });
                    } else {
                        // Without a target the kit is applied to the viewer at once.
                        plugin.getKitManager().loadKit(player, selectedKit);
                        player.sendMessage(ChatColor.GREEN + "Kit '" + selectedKit + "' loaded!");
                    }
                }
            }
        }
    }
}
