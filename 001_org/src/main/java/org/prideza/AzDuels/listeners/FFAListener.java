package org.prideza.AzDuels.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.FFAManager;

/**
 * Hands deaths and quits of FFA players to FFAManager.
 */
public class FFAListener implements Listener {

    private final AzDuels plugin;
    private final FFAManager ffaManager;

    public FFAListener(AzDuels plugin) {
        this.plugin = plugin;
        this.ffaManager = plugin.getFFAManager();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // FFAManager ignores players who are not in FFA. The killer may be null (a fall or the
        // void); FFAManager handles both.
        ffaManager.handlePlayerDeath(victim, victim.getKiller());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        ffaManager.cleanupPlayer(event.getPlayer().getUniqueId());
    }
}
