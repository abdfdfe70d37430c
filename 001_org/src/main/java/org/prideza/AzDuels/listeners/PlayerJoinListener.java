package org.prideza.AzDuels.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ScoreboardManager;

/**
 * Sets the lobby scoreboard when a player joins and removes it when they quit, and tells an admin
 * who joins of a newer version the update check found.
 */
public class PlayerJoinListener implements Listener {

    private final AzDuels plugin;
    private final ScoreboardManager scoreboardManager;

    public PlayerJoinListener(AzDuels plugin) {
        this.plugin = plugin;
        // Read once here. If the plugin has no scoreboard manager yet, both handlers stay inactive
        // for this listener's lifetime.
        this.scoreboardManager = plugin.getScoreboardManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Set lobby scoreboard for joining players
        if (scoreboardManager != null) {
            scoreboardManager.setLobbyScoreboard(player);
        }
        // An admin hears of a newer version
        plugin.getUpdateManager().notifyAdmin(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Remove scoreboard when player leaves
        if (scoreboardManager != null) {
            scoreboardManager.removeScoreboard(player);
        }
    }
}
