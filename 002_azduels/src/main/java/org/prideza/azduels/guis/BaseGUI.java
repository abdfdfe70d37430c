/*
 * Base for paged chest menus. Each subclass fills the inventory in setupItems and reacts to clicks
 * in handleClick. This class owns the inventory, the viewer and the page counter. The inventory
 * names this object as its holder, so a click listener can get the menu back from the inventory
 * and forward clicks to it. open always redraws before showing, and the page helpers redraw after
 * changing the page.
 */
package org.prideza.azduels.guis;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.prideza.azduels.AzDuels;

public abstract class BaseGUI implements InventoryHolder {
    protected AzDuels plugin;
    protected Player player;
    protected Inventory inventory;
    protected String title;
    protected int size;
    protected int currentPage;
    protected int maxItemsPerPage;

    public BaseGUI(AzDuels plugin, Player player, String title, int rows) {
        this.plugin = plugin;
        this.player = player;
        this.title = title;
        this.size = rows * 9;
        this.currentPage = 0;
        // In the three-row menus here, 25 of the 27 slots hold items; slots 18 and 26 hold the
        // page arrows.
        this.maxItemsPerPage = 25;
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public abstract void setupItems();

    public abstract void handleClick(InventoryClickEvent event);

    public void open() {
        setupItems();
        player.openInventory(inventory);
    }

    public void close() {
        player.closeInventory();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player getPlayer() {
        return player;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    /**
     * Does not check the upper bound itself; callers test hasNextPage first.
     */
    protected void nextPage() {
        currentPage++;
        inventory.clear();
        setupItems();
    }

    protected void previousPage() {
        if (currentPage > 0) {
            currentPage--;
            inventory.clear();
            setupItems();
        }
    }

    /**
     * True when the next page's first index is still an item. With 30 items, page 0 gives 25 < 30
     * (more pages), and page 1 gives 50 < 30 (last page).
     */
    protected boolean hasNextPage(int totalItems) {
        return (currentPage + 1) * maxItemsPerPage < totalItems;
    }

    // Slot 18 is reserved for the previous-page arrow, so later items shift by one
    protected int getSlotForIndex(int index) {
        if (index < 18) return index;
        return index + 1;
    }

    /**
     * Inverse of getSlotForIndex: slots 19 to 25 map back to indices 18 to 24. Slot 18, slot 26
     * and anything beyond return -1, so arrow slots never select an item.
     */
    protected int getIndexForSlot(int slot) {
        if (slot < 18) return slot;
        if (slot > 18 && slot < 26) return slot - 1;
        return -1;
    }

    protected boolean hasPreviousPage() {
        return currentPage > 0;
    }
}
