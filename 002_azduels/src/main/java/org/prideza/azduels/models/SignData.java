/*
 * A sign tied to one kit and bet; id, kit, bet and location are fixed at construction and only the
 * enabled flag, which starts true, can change. JsonStorage keys signs.json by the id.
 */
package org.prideza.azduels.models;

import org.bukkit.Location;

public class SignData {
    private String id;
    private String kit;
    private double bet;
    private boolean enabled;
    private Location location;

    public SignData(String id, String kit, double bet, Location location) {
        this.id = id;
        this.kit = kit;
        this.bet = bet;
        this.location = location;
        this.enabled = true;
    }

    public String getId() {
        return id;
    }

    public String getKit() {
        return kit;
    }

    public double getBet() {
        return bet;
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
}
