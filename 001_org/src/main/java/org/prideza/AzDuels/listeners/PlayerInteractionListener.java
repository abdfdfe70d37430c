package org.prideza.AzDuels.listeners;

import org.bukkit.event.Listener;
import org.prideza.AzDuels.AzDuels;

/**
 * Listener for general player interactions
 */
public class PlayerInteractionListener implements Listener {

    /**
     * Holds only the plugin reference; no event handlers are declared, so registering it has no
     * effect.
     */
    private final AzDuels plugin;

    public PlayerInteractionListener(AzDuels plugin) {
        this.plugin = plugin;
    }
}
