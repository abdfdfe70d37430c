// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView: an open window, its top inventory above
// the player's own; raw slots count through the top inventory first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return title; }

    public int countSlots() {
        return (top == bottom ? 0 : top.getSize()) + 36;
    }

    /** The inventory that a raw slot lies in. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return top != bottom && rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within its own inventory. */
    public int convertSlot(int rawSlot) {
        if (top != bottom && rawSlot < top.getSize()) return rawSlot;
        int s = top == bottom ? rawSlot : rawSlot - top.getSize();
        // the player's storage shows the main rows (9-35) first, then the hotbar (0-8)
        return s < 27 ? s + 9 : s - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }
}
