/*
 * Kit is a named loadout holding armor and inventory item arrays, display text, an optional owner
 * and an optional icon. The arrays and the icon are copied on the way in and again on the way out,
 * so callers cannot replace or reorder the stored slots. Array cloning is shallow, however, so the
 * ItemStack objects inside the arrays are shared. A null owner marks a global kit; a non-null
 * owner marks a player kit.
 */
package org.prideza.AzDuels.models;

import org.bukkit.inventory.ItemStack;

public class Kit {
    private final String name;
    private final String displayName;
    private final String description;
    private final ItemStack[] armor;
    private final ItemStack[] items;
    private final String owner;
    private ItemStack icon;

    public Kit(String name, String displayName, String description, ItemStack[] armor, ItemStack[] items, String owner) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        // Null arrays become empty arrays of 4 armor slots and 37 item slots, so the stored arrays
        // are never null.
        this.armor = armor != null ? armor.clone() : new ItemStack[4];
        this.items = items != null ? items.clone() : new ItemStack[37];
        this.owner = owner;
        this.icon = null; // Inicialmente sem ícone
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public ItemStack[] getArmor() {
        return armor != null ? armor.clone() : null;
    }

    public ItemStack[] getItems() {
        return items != null ? items.clone() : null;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * isGlobal and isPlayerKit are always opposite, since both test the same owner field.
     */
    public boolean isGlobal() {
        return owner == null;
    }

    public boolean isPlayerKit() {
        return owner != null;
    }

    public ItemStack getIcon() {
        return icon != null ? icon.clone() : null;
    }

    /**
     * The icon is cloned on set and on get, so changing the passed or returned stack leaves the
     * kit's icon unchanged.
     */
    public void setIcon(ItemStack icon) {
        this.icon = icon != null ? icon.clone() : null;
    }

    @Override
    public String toString() {
        return "Kit{" +
                "name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", owner='" + owner + '\'' +
                '}';
    }
}
