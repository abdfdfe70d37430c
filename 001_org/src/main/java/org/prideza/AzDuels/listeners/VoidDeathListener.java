/*
 * Kills a dueling player whose move or teleport ends at or below a configured Y level, or inside a
 * configured block type, after telling both duel participants why. Both event handlers run the
 * same steps. They skip events with no destination or with a player not in a duel, test the void
 * first, and test death blocks only if the void test did not fire. Every setting is read from the
 * plugin config on each check rather than cached.
 */
package org.prideza.AzDuels.listeners;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.models.Duel;

/**
 * Handles void death and death block detection during duels
 */
public class VoidDeathListener implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;

    public VoidDeathListener(AzDuels plugin) {
        this.plugin = plugin;
        // The DuelManager is fetched once here, so the plugin must have created it before this
        // listener is constructed.
        this.duelManager = plugin.getDuelManager();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        
        if (to == null) {
            return;
        }

        // Check if player is in a duel
        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        // Check void death
        if (isVoidDeathEnabled() && to.getY() <= getVoidThreshold()) {
            handleVoidDeath(player, duel);
            return;
        }

        // Check death blocks
        if (isDeathBlocksEnabled()) {
            // Only the block containing the destination point, the one at the player's feet, is
            // tested; a death block at head height is not.
            Material blockType = to.getBlock().getType();
            if (isDeathBlock(blockType)) {
                handleDeathBlockDeath(player, duel, blockType);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        
        if (to == null) {
            return;
        }

        // Check if player is in a duel
        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        // Check void death
        if (isVoidDeathEnabled() && to.getY() <= getVoidThreshold()) {
            handleVoidDeath(player, duel);
            return;
        }

        // Check death blocks
        if (isDeathBlocksEnabled()) {
            Material blockType = to.getBlock().getType();
            if (isDeathBlock(blockType)) {
                handleDeathBlockDeath(player, duel, blockType);
            }
        }
    }

    private void handleVoidDeath(Player player, Duel duel) {
        // Send death message
        String deathMessage = plugin.getConfig().getString("arenas.void-death.death-message", 
            "&c%player% fell into the void!");
        // The player name is substituted before the '&' colour codes are translated, so the
        // configured template's codes apply around the name.
        deathMessage = ChatColor.translateAlternateColorCodes('&', 
            deathMessage.replace("%player%", player.getName()));
        
        // Broadcast death message to duel participants
        Player player1 = Bukkit.getPlayer(duel.getPlayer1Id());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2Id());
        
        if (player1 != null) {
            player1.sendMessage(deathMessage);
        }
        if (player2 != null) {
            player2.sendMessage(deathMessage);
        }
        
        // Kill the player
        player.setHealth(0); // This will trigger death handling
        
        plugin.getLogger().info("Player " + player.getName() + " died from void in duel: " + duel.getDuelId());
    }

    private void handleDeathBlockDeath(Player player, Duel duel, Material blockType) {
        // Send death message
        String deathMessage = plugin.getConfig().getString("arenas.death-blocks.death-message", 
            "&c%player% touched a deadly block!");
        deathMessage = ChatColor.translateAlternateColorCodes('&', 
            deathMessage.replace("%player%", player.getName()));
        
        // Broadcast death message to duel participants
        Player player1 = Bukkit.getPlayer(duel.getPlayer1Id());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2Id());
        
        if (player1 != null) {
            player1.sendMessage(deathMessage);
        }
        if (player2 != null) {
            player2.sendMessage(deathMessage);
        }
        
        // Kill the player
        player.setHealth(0); // This will trigger death handling
        
        plugin.getLogger().info("Player " + player.getName() + " died from " + blockType.name() + 
            " in duel: " + duel.getDuelId());
    }

    private boolean isVoidDeathEnabled() {
        // Void death is on unless the config sets it to false.
        return plugin.getConfig().getBoolean("arenas.void-death.enabled", true);
    }

    private int getVoidThreshold() {
        // A missing key gives a threshold of 0.
        return plugin.getConfig().getInt("arenas.void-death.y-threshold", 0);
    }

    private boolean isDeathBlocksEnabled() {
        return plugin.getConfig().getBoolean("arenas.death-blocks.enabled", true);
    }

    private boolean isDeathBlock(Material material) {
        // Entries must match Material.name() exactly: "LAVA" matches, "lava" does not. A missing
        // key yields an empty list, so no block counts as deadly.
        List<String> deathBlocks = plugin.getConfig().getStringList("arenas.death-blocks.blocks");
        return deathBlocks.contains(material.name());
    }
}
