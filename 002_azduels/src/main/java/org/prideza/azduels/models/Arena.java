/*
 * Holds one arena's name, its enabled and in-use flags, two spawn points and two corner points,
 * each changed directly through its setter. isAvailable joins three checks: the arena is enabled,
 * it is not in use, and both spawns are set. The corners play no part in that check, so an arena
 * with no corners can still be available. The border test reads only the block X and Z of a
 * location, so height never matters.
 */
package org.prideza.azduels.models;

import org.bukkit.Location;

public class Arena {
    private String name;
    private boolean enabled;
    private boolean inUse;
    private Location spawn1;
    private Location spawn2;
    private Location corner1;
    private Location corner2;

    /**
     * A new arena is enabled and free but has no spawns, so isAvailable stays false until both
     * spawns are set.
     */
    public Arena(String name) {
        this.name = name;
        this.enabled = true;
        this.inUse = false;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public Location getSpawn1() {
        return spawn1;
    }

    public void setSpawn1(Location spawn1) {
        this.spawn1 = spawn1;
    }

    public Location getSpawn2() {
        return spawn2;
    }

    public void setSpawn2(Location spawn2) {
        this.spawn2 = spawn2;
    }

    public Location getCorner1() {
        return corner1;
    }

    public void setCorner1(Location corner1) {
        this.corner1 = corner1;
    }

    public Location getCorner2() {
        return corner2;
    }

    public void setCorner2(Location corner2) {
        this.corner2 = corner2;
    }

    public boolean hasCorners() {
        return corner1 != null && corner2 != null;
    }

    // Inside the borders the two corners span on the ground, at any height: the spawns sit
    // above the higher corner, so the fight happens above the selected blocks
    public boolean isWithinBorders(Location loc) {
        // The world test compares the location's world with corner1's world by reference, and
        // corner2's world is never checked.
        if (!hasCorners() || loc == null || loc.getWorld() != corner1.getWorld()) {
            return false;
        }
        return within(loc.getBlockX(), corner1.getBlockX(), corner2.getBlockX())
            && within(loc.getBlockZ(), corner1.getBlockZ(), corner2.getBlockZ());
    }

    /**
     * Either corner may hold the larger coordinate, and both ends count: with a = 10 and b = 2, a
     * value of 5 passes, and so do 2 and 10.
     */
    private boolean within(int value, int a, int b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    // Both spawns set
    public boolean isComplete() {
        return spawn1 != null && spawn2 != null;
    }

    /**
     * Requires both spawns but not the corners.
     */
    public boolean isAvailable() {
        return enabled && !inUse && isComplete();
    }
}
