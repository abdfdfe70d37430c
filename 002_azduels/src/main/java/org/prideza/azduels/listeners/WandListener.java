/*
 * Keeps two per-player corner maps, filled from block clicks made with the wand: a diamond axe
 * whose display name equals WAND_NAME. Other classes read the corners through getPos1, getPos2 and
 * hasBothPositions, and drop them with clearPositions. The maps are keyed by player UUID and held
 * only in memory, so they are empty after a restart. Each click replaces that player's earlier
 * corner, so clicking again moves it.
 */
package org.prideza.azduels.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.prideza.azduels.AzDuels;

/**
 * The /ds wand selection: with the wand in hand, left-clicking a block sets pos1 and
 * right-clicking a block sets pos2. /ds create reads both.
 */
public class WandListener implements Listener {

    /**
     * The display name is compared in full, colour code included, so an axe renamed without the
     * code is not a wand.
     */
    public static final String WAND_NAME = "§6Arena Selection Wand";

    private final AzDuels plugin;
    /**
     * Entries stay until clearPositions; quitting does not remove them here.
     */
    private final Map<UUID, Location> pos1 = new HashMap<>();
    private final Map<UUID, Location> pos2 = new HashMap<>();

    public WandListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks in the air have no block and are ignored, as are clicks with any other item.
        if (!isWand(event.getItem()) || event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        // A block location has whole coordinates, so clicking the block at 10, 64, -3 reports "10,
        // 64, -3".
        Location location = event.getClickedBlock().getLocation();

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            pos1.put(player.getUniqueId(), location);
            player.sendMessage("§aPosition 1 set to " + format(location));
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            pos2.put(player.getUniqueId(), location);
            player.sendMessage("§aPosition 2 set to " + format(location));
        } else {
            // The only other action with a block is a physical one, such as stepping on a plate;
            // it returns before the cancel and keeps its normal effect.
            return;
        }
        // The wand selects; it does not break or use the block
        event.setCancelled(true);

        // Once both corners are set, the hint follows every later click as well.
        if (hasBothPositions(player.getUniqueId())) {
            player.sendMessage("§7Use /ds create <name> to create the arena");
        }
    }

    private boolean isWand(ItemStack item) {
        // hasItemMeta is checked first, so getItemMeta is only read on items that have meta.
        return item != null && item.getType() == Material.DIAMOND_AXE && item.hasItemMeta()
                && WAND_NAME.equals(item.getItemMeta().getDisplayName());
    }

    private String format(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * True only when this player has set both corners since the last clearPositions.
     */
    public boolean hasBothPositions(UUID player) {
        return pos1.containsKey(player) && pos2.containsKey(player);
    }

    /**
     * Null when the player has not set this corner.
     */
    public Location getPos1(UUID player) {
        return pos1.get(player);
    }

    public Location getPos2(UUID player) {
        return pos2.get(player);
    }

    /**
     * Both corners are dropped together, so the next selection starts from nothing.
     */
    public void clearPositions(UUID player) {
        pos1.remove(player);
        pos2.remove(player);
    }
}
