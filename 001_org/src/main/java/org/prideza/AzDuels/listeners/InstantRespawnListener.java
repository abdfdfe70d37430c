/*
 * Respawns players who die during a duel, an FFA match or a party duel one tick after death,
 * through the Spigot API. The feature is switched by the instant-respawn.enabled config key.
 */
package org.prideza.AzDuels.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.prideza.AzDuels.AzDuels;

/**
 * Forces an instant respawn for players who die in a duel, FFA or party duel.
 */
public class InstantRespawnListener implements Listener {

    private final AzDuels plugin;

    public InstantRespawnListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        // Read on every death, so a config reload takes effect at once; a missing key counts as
        // enabled.
        boolean enabled = plugin.getConfig().getBoolean("instant-respawn.enabled", true);
        if (!enabled) return;

        boolean inDuel = plugin.getDuelManager().isPlayerInDuel(player.getUniqueId());
        boolean inFFA = plugin.getFFAManager().isPlayerInFFA(player.getUniqueId());
        boolean inPartyDuel = plugin.getPartyDuelManager().isPlayerInPartyDuel(player.getUniqueId());

        if (!inDuel && !inFFA && !inPartyDuel) {
            return;
        }

        // The respawn waits one tick after the death event, and the online-and-dead recheck skips
        // players who left or already respawned in that tick; a failing respawn call is logged
        // instead of thrown.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && player.isDead()) {
                    try {
                        player.spigot().respawn();

                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to force respawn for " + player.getName() + ": " + e.getMessage());
                    }
                }
            }
        }.runTaskLater(plugin, 1L);
    }
}
