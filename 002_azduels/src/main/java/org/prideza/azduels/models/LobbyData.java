/*
 * Holds whether the lobby spawn is in use and where it is; it starts disabled with no location,
 * and JsonStorage fills both from lobby.json.
 */
package org.prideza.azduels.models;

import org.bukkit.Location;

public class LobbyData {
    private boolean enabled;
    private Location location;

    public LobbyData() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
