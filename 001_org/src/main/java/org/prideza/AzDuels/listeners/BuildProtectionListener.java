/*
 * Guards blocks inside arenas, using the admin command's location lookup; blocks outside every
 * arena are left alone. Breaking is checked in two steps. First, the arena's protection material
 * may be broken only by admins or players in build mode for that arena. Then breaking is allowed
 * only when the arena permits it, the player is in build mode, or the player is in a duel or FFA.
 * Placing uses only that second rule.
 */
package org.prideza.AzDuels.listeners;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.commands.AdminCommand;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

public class BuildProtectionListener implements Listener {

    private final AzDuels plugin;
    private final AdminCommand adminCommand;

    public BuildProtectionListener(AzDuels plugin, AdminCommand adminCommand) {
        this.plugin = plugin;
        this.adminCommand = adminCommand;
    }

    /**
     * HIGH priority runs this after NORMAL and lower listeners, so its cancel comes after their
     * decisions. Placing below uses the default NORMAL priority.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        String arenaName = adminCommand.getArenaAtLocation(loc);
        if (arenaName == null) return;

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        boolean isInBuildMode = adminCommand.isInBuildModeForArena(player.getUniqueId(), arenaName);
        // If the name resolves but the arena object is missing, breaking counts as disabled. Only
        // build mode or a match then lets the block go.
        boolean breakAllowed = arena != null && arena.isBreakAllowed();
        // Any duel or FFA counts, anywhere on the server; it is not checked against this arena.
        boolean isInMatch = plugin.getDuelManager().isPlayerInDuel(player.getUniqueId()) ||
                plugin.getFFAManager().isPlayerInFFA(player.getUniqueId());

        // Check protected block - PRIORITY CHECK
        if (arena != null && arena.isProtected() &&
                event.getBlock().getType() == arena.getProtectionMaterial()) {
            // Only admins or players in build mode can break protected blocks
            if (!player.hasPermission("azduels.admin") && !isInBuildMode) {
                // The admin permission skips only this protected-material check. An admin who is
                // not in build mode or a match is still stopped below when breaking is disabled.
                event.setCancelled(true);
                // The material name is lowercased with underscores turned into spaces, so
                // STONE_BRICKS reads "stone bricks".
                MessageUtils.sendError(player, "You cannot break " +
                        arena.getProtectionMaterial().name().toLowerCase().replace("_", " ") +
                        " blocks in protected arena '" + arenaName + "'!");
                return;
            }
        }

        // Check if breaking is allowed
        if (!breakAllowed && !isInBuildMode && !isInMatch) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You don't have permission to break blocks in arena '" + arenaName + "'! Breaking is disabled.");
            return;
        }

        // Player is in build mode, in a match, or breaking is allowed - let them break
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        String arenaName = adminCommand.getArenaAtLocation(loc);
        if (arenaName == null) return;

        Arena arena = plugin.getArenaManager().getArena(arenaName);
        boolean isInBuildMode = adminCommand.isInBuildModeForArena(player.getUniqueId(), arenaName);
        // A missing arena object counts as placing disabled.
        boolean placeAllowed = arena != null && arena.isPlaceAllowed();
        boolean isInMatch = plugin.getDuelManager().isPlayerInDuel(player.getUniqueId()) ||
                plugin.getFFAManager().isPlayerInFFA(player.getUniqueId());

        // Check if placing is allowed
        if (!placeAllowed && !isInBuildMode && !isInMatch) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You don't have permission to place blocks in arena '" + arenaName + "'! Placing is disabled.");
            return;
        }

        // Player is in build mode, in a match, or placing is allowed - let them place
    }
}
