/*
 * Turns clicks with the arena selection wand into the two corner positions of a per-player
 * selection kept by the selection manager. A left click stores the first corner and a right click
 * the second. When a click hits no block, the player's target block is used instead. Every wand
 * interaction is cancelled, whether or not it records anything. Once both corners are held, the
 * player is told how to create the arena.
 */
package org.prideza.AzDuels.listeners;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaSelectionManager;

/**
 * Listener for arena selection wand interactions
 */
public class ArenaSelectionListener implements Listener {

    private final AzDuels plugin;
    private final ArenaSelectionManager selectionManager;

    public ArenaSelectionListener(AzDuels plugin) {
        this.plugin = plugin;
        // The manager is fetched once here, so the plugin must create it before this listener.
        this.selectionManager = plugin.getArenaSelectionManager();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Check if holding wand
        if (!selectionManager.isWand(item)) {
            // Items that are not the wand fall through untouched and are never cancelled.
            return;
        }

        // Check permission
        if (!player.hasPermission("azduels.admin.arena.select")) {
            player.sendMessage("§cYou don't have permission to use the arena selection wand!");
            event.setCancelled(true);
            return;
        }

        Location location = null;

        // Get clicked block location
        if (event.getClickedBlock() != null) {
            location = event.getClickedBlock().getLocation();
        } else {
            // If no block clicked, use the player's target block; air means none was in range
            Block target = player.getTargetBlock(null, 100);
            // With a null set only air counts as see-through, and the search reaches 100 blocks.
            // When nothing solid is in range the method returns an air block, which is turned into
            // null here.
            location = target.getType() != Material.AIR ? target.getLocation() : null;
        }

        if (location == null) {
            player.sendMessage("§cNo block found to select!");
            event.setCancelled(true);
            return;
        }

        // Left click - position 1
        if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR) {
            // Storing a corner again overwrites the player's earlier one.
            selectionManager.setPos1(player, location);
        }
        // Right click - position 2
        else if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
            selectionManager.setPos2(player, location);
        }

        // Cancelling stops the wand from breaking or using the clicked block. This also covers
        // interactions that match neither branch above.
        event.setCancelled(true);

        // Check if we have both positions and show completion message
        if (selectionManager.hasCompleteSelection(player)) {
            // This prompt repeats on every later wand click while both corners stay set.
            player.sendMessage("§a✓ Both positions selected! Use §7/azduels ar create <name> §ato create the arena.");
        }
    }
}
