package org.prideza.AzDuels.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.prideza.AzDuels.AzDuels;

/**
 * Listener for general player interactions
 */
public class PlayerInteractionListener implements Listener {

    private final AzDuels plugin;

    public PlayerInteractionListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    /**
     * Right-clicking a player opens that player's stats screen. The event comes once for each hand,
     * so only the main hand opens it.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !(event.getRightClicked() instanceof Player)) {
            return;
        }
        plugin.getPlayerStatsGUI().openStatsGUI(event.getPlayer(), (Player) event.getRightClicked());
    }
}
