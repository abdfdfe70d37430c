/*
 * Holds one duel kit: its name, display text, armor array and item list, plus an owner that is
 * null for global kits and a player name for player kits. The owner decides isPlayerKit,
 * isGlobalKit and getFullName, whose "owner:name" form matches the keys KitManager stores player
 * kits under.
 */
package org.lanvotia.azduels.kit;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public class Kit {
    private final String name;
    private final String displayName;
    private final String description;
    /**
     * Indexed boots, leggings, chestplate, helmet, as KitManager fills it; getArmor hands out this
     * same array, not a copy.
     */
    private final ItemStack[] armor;
    private final List<ItemStack> items;
    private final String owner; // null for global kits, player name for player kits

    public Kit(String name, String displayName, String description, ItemStack[] armor, List<ItemStack> items, String owner) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.armor = armor;
        this.items = items;
        this.owner = owner;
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
        return armor;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isPlayerKit() {
        return owner != null;
    }

    public boolean isGlobalKit() {
        return owner == null;
    }

    /**
     * For owner "p1" and name "tank" this gives "p1:tank"; a global kit gives just its name.
     */
    public String getFullName() {
        if (isPlayerKit()) {
            return owner + ":" + name;
        }
        return name;
    }

    @Override
    public String toString() {
        return "Kit{" +
                "name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", owner='" + owner + '\'' +
                '}';
    }
}
