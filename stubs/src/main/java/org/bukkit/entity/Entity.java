// Stand-in for the Bukkit API's org.bukkit.entity.Entity: something with a location and metadata.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public class Entity extends Metadatable implements org.bukkit.command.CommandSender {
    protected Location location;
    protected final UUID uuid;
    private Vector velocity = new Vector(0, 0, 0);

    public Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    /** Used by the server only: a step the entity takes, which is no teleport. */
    public void setLocation(Location to) { location = to.clone(); }

    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * Moves the entity and returns true whatever the cause, and no event is fired; in Bukkit a
     * teleport can fail and return false.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        location = to.clone();
        return true;
    }

    @Override
    public String getName() { return getClass().getSimpleName(); }

    @Override
    public void sendMessage(String message) { }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public boolean isOp() { return false; }
}
