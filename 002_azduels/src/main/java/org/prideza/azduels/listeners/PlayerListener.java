/*
 * Handles player join and quit outside of duels. On join it loads or creates the player's data and
 * broadcasts the optional join message to everyone online. It then tries to move the player to the
 * lobby and warns operators when the lobby world looks unset. On quit it saves the player's data
 * and takes them out of every queue.
 */
package org.prideza.azduels.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.azduels.AzDuels;

public class PlayerListener implements Listener {
    
    private AzDuels plugin;
    
    public PlayerListener(AzDuels plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Player data is created or loaded first, keyed by UUID, and the current name is passed
        // along with it.
        plugin.getPlayerDataManager().getOrCreatePlayerData(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        
        // Send global join message if configured
        String joinMessage = plugin.getLanguageManager().getMessage("join-message");
        // A null or empty message disables the broadcast. The joining player is already online, so
        // they receive it too.
        if (joinMessage != null && !joinMessage.isEmpty()) {
            // Replace {player} placeholder with actual player name
            String formattedMessage = joinMessage.replace("{player}", event.getPlayer().getName());
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(formattedMessage);
            }
        }
        
        // Teleport player to lobby
        try {
            // Any exception from the teleport is swallowed, so the rest of the join handling still
            // runs.
            plugin.getDuelManager().teleportPlayerToLobby(event.getPlayer());
        } catch (Exception e) {
            // Ignore teleport failures
        }
        
        // Notify admins if lobby is not properly configured
        if (event.getPlayer().isOp() && plugin.getConfig().getBoolean("lobby.notify-admin-on-join", true)) {
            String worldName = plugin.getConfig().getString("lobby.world");
            // The world counts as unset when it is missing, empty, or still "world", the same
            // default DuelListener uses for respawns.
            if (worldName == null || worldName.isEmpty() || worldName.equals("world")) {
                event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("hardcoded.lobby-not-set-warning"));
                event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("hardcoded.lobby-not-set-info"));
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Data is saved before the queues are cleared.
        plugin.getPlayerDataManager().savePlayerData(event.getPlayer().getUniqueId());
        plugin.getQueueManager().removePlayerFromAllQueues(event.getPlayer().getUniqueId());
    }
}
