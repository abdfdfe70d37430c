// Stand-in for the Bukkit API's org.bukkit.event.HandlerList: the stand-in dispatches by listener method,
// so this only unregisters a plug-in's or a listener's handlers.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        org.bukkit.Bukkit.getPluginManager().unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        org.bukkit.Bukkit.getPluginManager().unregister(plugin);
    }

    public void unregister(Listener listener) {
        unregisterAll(listener);
    }
}
