// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory: slots of item stacks with a holder and a title.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }

    /** Used by the server only: the title the inventory was created with. */
    public String getCreatedTitle() { return title; }

    public ItemStack getItem(int index) { return items[index]; }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Adds to matching stacks first, then to empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack add = stacks[n].clone();
            for (int i = 0; i < storageSize() && add.getAmount() > 0; i++) {
                ItemStack here = items[i];
                // Stacks cap at 64 for every material here; Bukkit uses the material's and the
                // inventory's maximum stack size.
                if (here != null && here.isSimilar(add) && here.getAmount() < 64) {
                    int moved = Math.min(64 - here.getAmount(), add.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    add.setAmount(add.getAmount() - moved);
                }
            }
            for (int i = 0; i < storageSize() && add.getAmount() > 0; i++) {
                if (items[i] == null) {
                    // The whole remainder goes into one empty slot, even above 64; Bukkit splits
                    // it into stacks of the maximum size.
                    items[i] = add;
                    add = new ItemStack(add.getType(), 0);
                }
            }
            if (add.getAmount() > 0) left.put(n, add);
        }
        return left;
    }

    protected int storageSize() { return items.length; }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    public boolean contains(Material material) {
        for (ItemStack i : items) if (i != null && i.getType() == material) return true;
        return false;
    }

    public void remove(Material material) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) items[i] = null;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public void clear(int index) {
        items[index] = null;
    }

    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.getOpenView() != null && p.getOpenView().getTopInventory() == this) viewers.add(p);
        }
        return viewers;
    }
}
