package org.prideza.azduels.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.prideza.azduels.AzDuels;

/**
 * Arena spawns in a world that was not loaded at start read as unset. When such a world loads,
 * the arenas are read from storage again and fill in the spawns they lack.
 */
public class WorldLoadListener implements Listener {

    private final AzDuels plugin;

    public WorldLoadListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        if (plugin.getArenaManager() != null) {
            plugin.getArenaManager().loadArenas();
        }
    }
}
