/*
 * Models a named cuboid arena region from two corner locations, turning them into block-aligned
 * minimum and maximum corners when the zone is built. Containment checks, block counts and the
 * location string all read those normalized corners, not the raw ones. Location and block-data
 * accessors return copies, so callers cannot change the stored state. Zones are told apart by name
 * alone.
 */
package org.prideza.AzDuels.models;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

public class ArenaZone {
    
    private final String arenaName;
    private final Location pos1;
    private final Location pos2;
    private final Location minLocation;
    private final Location maxLocation;
    /**
     * The only non-final field; setBlockData replaces the whole map rather than merging into it.
     */
    private Map<String, String> blockData;
    private final long createdTime;
    
    public ArenaZone(String arenaName, Location pos1, Location pos2) {
        this.arenaName = arenaName;
        // The corners are cloned so that later changes to the caller's Location objects do not
        // move the zone.
        this.pos1 = pos1.clone();
        this.pos2 = pos2.clone();
        this.blockData = new HashMap<>();
        this.createdTime = System.currentTimeMillis();
        
        // Calculate min and max coordinates
        this.minLocation = new Location(
            pos1.getWorld(),
            Math.min(pos1.getBlockX(), pos2.getBlockX()),
            Math.min(pos1.getBlockY(), pos2.getBlockY()),
            Math.min(pos1.getBlockZ(), pos2.getBlockZ())
        );
        
        // Both derived corners take pos1's world and whole block coordinates, so pos2's world and
        // any fractional position are ignored.
        this.maxLocation = new Location(
            pos1.getWorld(),
            Math.max(pos1.getBlockX(), pos2.getBlockX()),
            Math.max(pos1.getBlockY(), pos2.getBlockY()),
            Math.max(pos1.getBlockZ(), pos2.getBlockZ())
        );
    }
    
    public String getArenaName() {
        return arenaName;
    }
    
    public Location getPos1() {
        return pos1.clone();
    }
    
    public Location getPos2() {
        return pos2.clone();
    }
    
    public Location getMinLocation() {
        return minLocation.clone();
    }
    
    public Location getMaxLocation() {
        return maxLocation.clone();
    }
    
    public World getWorld() {
        return pos1.getWorld();
    }
    
    /**
     * Returns a copy, so edits to the returned map do not reach the zone; changes must go through
     * setBlockData.
     */
    public Map<String, String> getBlockData() {
        return new HashMap<>(blockData);
    }
    
    public void setBlockData(Map<String, String> blockData) {
        this.blockData = new HashMap<>(blockData);
    }
    
    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * The count is inclusive on each axis: corners at x 0 and 2, y 5 and 5, z 1 and 4 give 3 * 1 *
     * 4 = 12 blocks.
     */
    public int getBlockCount() {
        return (maxLocation.getBlockX() - minLocation.getBlockX() + 1) *
               (maxLocation.getBlockY() - minLocation.getBlockY() + 1) *
               (maxLocation.getBlockZ() - minLocation.getBlockZ() + 1);
    }
    
    /**
     * Same inclusive product as getBlockCount.
     */
    public int getVolume() {
        return (maxLocation.getBlockX() - minLocation.getBlockX() + 1) *
               (maxLocation.getBlockY() - minLocation.getBlockY() + 1) *
               (maxLocation.getBlockZ() - minLocation.getBlockZ() + 1);
    }
    
    /**
     * The world is checked first so that matching coordinates in another world are rejected; the
     * bounds include both corners, so a block on the max corner counts as inside.
     */
    public boolean containsLocation(Location location) {
        if (!location.getWorld().equals(getWorld())) {
            return false;
        }
        
        return location.getBlockX() >= minLocation.getBlockX() &&
               location.getBlockX() <= maxLocation.getBlockX() &&
               location.getBlockY() >= minLocation.getBlockY() &&
               location.getBlockY() <= maxLocation.getBlockY() &&
               location.getBlockZ() >= minLocation.getBlockZ() &&
               location.getBlockZ() <= maxLocation.getBlockZ();
    }
    
    public String getLocationString() {
        return String.format("%s: (%d,%d,%d) to (%d,%d,%d)",
            getWorld().getName(),
            minLocation.getBlockX(), minLocation.getBlockY(), minLocation.getBlockZ(),
            maxLocation.getBlockX(), maxLocation.getBlockY(), maxLocation.getBlockZ()
        );
    }
    
    @Override
    public String toString() {
        return String.format("ArenaZone{name='%s', world='%s', blocks=%d, created=%d}",
            arenaName, getWorld().getName(), getBlockCount(), createdTime);
    }
    
    /**
     * Equality and hashCode use only the name, so two zones with the same name but different
     * corners compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ArenaZone arenaZone = (ArenaZone) obj;
        return arenaName.equals(arenaZone.arenaName);
    }
    
    @Override
    public int hashCode() {
        return arenaName.hashCode();
    }
}
