// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory: 36 storage slots, then boots, leggings,
// chestplate and helmet (36-39) and the off hand (40), and the held slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(owner instanceof InventoryHolder h ? h : null, 41, "Inventory");
    }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(items, 36); }

    public ItemStack[] getArmorContents() { return java.util.Arrays.copyOfRange(items, 36, 40); }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
    }

    public ItemStack getBoots() { return items[36]; }
    public ItemStack getLeggings() { return items[37]; }
    public ItemStack getChestplate() { return items[38]; }
    public ItemStack getHelmet() { return items[39]; }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public ItemStack getItemInOffHand() { return items[40] == null ? new ItemStack(org.bukkit.Material.AIR) : items[40]; }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public int getHeldItemSlot() { return held; }
    /**
     * Any value is stored; Bukkit rejects a slot outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { return items[held] == null ? new ItemStack(org.bukkit.Material.AIR) : items[held]; }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInHand() { return getItemInMainHand(); }
}
