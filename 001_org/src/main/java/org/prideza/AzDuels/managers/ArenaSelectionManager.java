/*
 * Keeps each player's two corner picks, keyed by UUID, and builds a named wand item from config
 * values. isWand recognises a wand only by its display name, checked against the current config
 * value. setPos1 and setPos2 store copies of locations, and isValidSelection checks that both
 * corners exist, share one world and stay within the configured volume limit before a caller reads
 * them with getPos1 and getPos2.
 */
package org.prideza.AzDuels.managers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;

public class ArenaSelectionManager {

    private final AzDuels plugin;
    /**
     * Two separate maps, so a player can hold one corner without the other; hasCompleteSelection
     * needs both.
     */
    private final Map<UUID, Location> pos1Selections;
    private final Map<UUID, Location> pos2Selections;

    public ArenaSelectionManager(AzDuels plugin) {
        this.plugin = plugin;
        this.pos1Selections = new HashMap<>();
        this.pos2Selections = new HashMap<>();
    }

    /**
     * Give a selection wand to a player
     */
    public void giveWand(Player player) {
        ItemStack wand = createWandItem();
        player.getInventory().addItem(wand);

        String wandName = plugin.getConfig().getString("arena-selection.wand-name", "Arena Selection Wand");
        player.sendMessage("§aYou have been given the " + wandName + "!");
        player.sendMessage("§7Left click to set position 1, right click to set position 2.");
    }

    /**
     * Create the wand item
     */
    private ItemStack createWandItem() {
        String materialName = plugin.getConfig().getString("arena-selection.wand-material", "IRON_HOE");
        Material material;

        try {
            // The config value is upper-cased first, so 'iron_hoe' works. An unknown name logs a
            // warning and falls back to IRON_HOE.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid wand material '" + materialName + "', using IRON_HOE instead.");
            material = Material.IRON_HOE;
        }

        ItemStack wand = new ItemStack(material);
        ItemMeta meta = wand.getItemMeta();

        // A material with no item meta gets no display name, and isWand then never matches it.
        if (meta != null) {
            String wandName = plugin.getConfig().getString("arena-selection.wand-name", "Arena Selection Wand");
            meta.setDisplayName("§6" + wandName);
            meta.setLore(Arrays.asList(
                    "§7Left click to set position 1",
                    "§7Right click to set position 2",
                    "§8Arena Selection Tool"
            ));
            wand.setItemMeta(meta);
        }

        return wand;
    }

    /**
     * Check if an item is the selection wand
     */
    public boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return false;
        }

        String wandName = plugin.getConfig().getString("arena-selection.wand-name", "Arena Selection Wand");
        // Only the '§6' prefix and the current configured name are compared; material and lore are
        // not checked. After wand-name changes in config, wands given earlier stop matching.
        return meta.getDisplayName().equals("§6" + wandName);
    }

    /**
     * Set position 1 for a player
     */
    public void setPos1(Player player, Location location) {
        // The clone stores an independent copy, so later changes to the caller's Location do not
        // move the saved corner.
        pos1Selections.put(player.getUniqueId(), location.clone());
        player.sendMessage(String.format("§aPosition 1 set to: §7%d, %d, %d",
                location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    /**
     * Set position 2 for a player
     */
    public void setPos2(Player player, Location location) {
        pos2Selections.put(player.getUniqueId(), location.clone());
        player.sendMessage(String.format("§aPosition 2 set to: §7%d, %d, %d",
                location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    /**
     * Get position 1 for a player
     */
    public Location getPos1(Player player) {
        return pos1Selections.get(player.getUniqueId());
    }

    /**
     * Get position 2 for a player
     */
    public Location getPos2(Player player) {
        return pos2Selections.get(player.getUniqueId());
    }

    /**
     * Check if a player has both positions selected
     */
    public boolean hasCompleteSelection(Player player) {
        UUID uuid = player.getUniqueId();
        return pos1Selections.containsKey(uuid) && pos2Selections.containsKey(uuid);
    }

    /**
     * Clear selection for a player
     */
    public void clearSelection(Player player) {
        // Both corners are removed together, and the message is sent even when nothing was set.
        UUID uuid = player.getUniqueId();
        pos1Selections.remove(uuid);
        pos2Selections.remove(uuid);
        player.sendMessage("§cSelection cleared.");
    }

    /**
     * Get selection info as formatted string
     */
    public String getSelectionInfo(Player player) {
        UUID uuid = player.getUniqueId();
        Location pos1 = pos1Selections.get(uuid);
        Location pos2 = pos2Selections.get(uuid);

        StringBuilder info = new StringBuilder("§6Arena Selection Info:\n");

        if (pos1 != null) {
            info.append(String.format("§aPos1: §7%d, %d, %d\n",
                    pos1.getBlockX(), pos1.getBlockY(), pos1.getBlockZ()));
        } else {
            info.append("§cPos1: Not set\n");
        }

        if (pos2 != null) {
            info.append(String.format("§aPos2: §7%d, %d, %d\n",
                    pos2.getBlockX(), pos2.getBlockY(), pos2.getBlockZ()));
        } else {
            info.append("§cPos2: Not set\n");
        }

        // Volume is shown only when both corners are set; the two corners may still be in
        // different worlds here.
        if (pos1 != null && pos2 != null) {
            long volume = calculateVolume(pos1, pos2);
            info.append(String.format("§eVolume: §7%d blocks", volume));
        }

        return info.toString();
    }

    /**
     * Calculate volume of selected area
     */
    private long calculateVolume(Location pos1, Location pos2) {
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // Bounds are inclusive, so corners 0,0,0 and 9,4,9 give 10 * 5 * 10 = 500 blocks. Counted
        // as a long, so far-apart corners cannot overflow.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * Validate selection (check if valid corners)
     */
    public boolean isValidSelection(Player player) {
        // A missing corner gives false without a message, unlike the checks below.
        if (!hasCompleteSelection(player)) {
            return false;
        }

        Location pos1 = getPos1(player);
        Location pos2 = getPos2(player);

        // The worlds are compared by equals; a mismatch is reported to the player.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            player.sendMessage("§cPositions must be in the same world!");
            return false;
        }

        long volume = calculateVolume(pos1, pos2);
        // The long volume is compared with an int limit that defaults to 1000000. Corners 0,0,0
        // and 99,99,100 give 100 * 100 * 101 = 1010000 and are refused.
        int maxVolume = plugin.getConfig().getInt("arena-selection.max-volume", 1000000);

        if (volume > maxVolume) {
            player.sendMessage(String.format("§cSelection too large! Maximum volume: %d blocks, your selection: %d blocks.",
                    maxVolume, volume));
            return false;
        }

        return true;
    }
}
