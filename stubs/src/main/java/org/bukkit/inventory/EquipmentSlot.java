// Stand-in for the Bukkit API's org.bukkit.inventory.EquipmentSlot: the hand an interaction was made with.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
