// Stand-in for the Bukkit API's org.bukkit.event.world.WorldLoadEvent.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this is not a WorldEvent.
 */
public class WorldLoadEvent extends Event {
    private final World world;

    public WorldLoadEvent(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}
