/*
 * Arena holds the setup of one arena: its type, two spawn points, a center point, two corner
 * locations, a bound kit name, build, break, place and protection flags, an icon, an enabled flag
 * and a player cap. It also holds an occupied flag, which is runtime-only. loadFromFile rebuilds
 * an arena from a YAML file and saveToFile writes the same keys back, so the two must be changed
 * together to keep a save-then-load round trip lossless. A location whose world is not loaded is
 * skipped on load and its field stays null, which isReady then reports as not ready. The occupied
 * flag is neither saved nor loaded, so every arena starts free after a load.
 */
package org.prideza.AzDuels.models;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class Arena {
    private String name;
    private ArenaType type;
    private Location spawn1;
    private Location spawn2;
    private Location center;
    /**
     * The corners are saved and loaded with x, y and z only; unlike the spawns and center, they
     * carry no yaw or pitch.
     */
    private Location corner1;
    private Location corner2;
    /**
     * A kit is referenced by name only and may be null. A null kit is omitted from the file and
     * reads back as null.
     */
    private String boundKit;
    /**
     * In-memory state only; saveToFile skips it and every constructor sets it false.
     */
    private boolean occupied;
    private boolean buildAllowed;
    private boolean breakAllowed;
    private boolean placeAllowed;
    private boolean isProtected;
    /**
     * Stored in the file by enum name; any name that cannot be resolved falls back to GRASS_BLOCK
     * on load.
     */
    private Material protectionMaterial;
    private ItemStack icon;
    private boolean enabled;
    /**
     * Every constructor and the load default give 2 for every type except FFA, which gets -1.
     * setMaxPlayers and setType do not enforce or recompute this.
     */
    private int maxPlayers;

    public enum ArenaType {
        DUEL, FFA, KNOCKBACK, SPLEEF, SUMO
    }

    /**
     * All locations and the kit start null, so the arena is not ready until both spawns and both
     * corners are set.
     */
    public Arena(String name) {
        this.name = name;
        this.type = ArenaType.DUEL;
        this.occupied = false;
        this.buildAllowed = false;
        this.breakAllowed = false;
        this.placeAllowed = false;
        this.isProtected = false;
        this.protectionMaterial = Material.GRASS_BLOCK;
        this.enabled = true;
        this.maxPlayers = 2;
}

    /**
     * The player cap here follows the given type: FFA gives -1, any other type gives 2.
     */
    public Arena(String name, ArenaType type) {
        this.name = name;
        this.type = type;
        this.occupied = false;
        this.buildAllowed = false;
        this.breakAllowed = false;
        this.placeAllowed = false;
        this.isProtected = false;
        this.protectionMaterial = Material.GRASS_BLOCK;
        this.enabled = true;
        this.maxPlayers = type == ArenaType.FFA ? -1 : 2;
    }

    /**
     * The type is always DUEL here even though spawns are given. The corners stay null, so isReady
     * is false until they are set.
     */
    public Arena(String name, Location spawn1, Location spawn2, Location center, String boundKit) {
        this.name = name;
        this.type = ArenaType.DUEL;
        this.spawn1 = spawn1;
        this.spawn2 = spawn2;
        this.center = center;
        this.boundKit = boundKit;
        this.occupied = false;
        this.buildAllowed = false;
        this.breakAllowed = false;
        this.placeAllowed = false;
        this.isProtected = false;
        this.protectionMaterial = Material.GRASS_BLOCK;
        this.enabled = true;
        this.maxPlayers = 2;
    }

    public Arena(String name, ArenaType type, Location spawn1, Location spawn2, Location center, String boundKit) {
        this.name = name;
        this.type = type;
        this.spawn1 = spawn1;
        this.spawn2 = spawn2;
        this.center = center;
        this.boundKit = boundKit;
        this.occupied = false;
        this.buildAllowed = false;
        this.breakAllowed = false;
        this.placeAllowed = false;
        this.isProtected = false;
        this.protectionMaterial = Material.GRASS_BLOCK;
        this.enabled = true;
        this.maxPlayers = type == ArenaType.FFA ? -1 : 2;
    }

    /**
     * Only a missing or blank name is fatal and throws IllegalArgumentException. Every other bad
     * or absent value is logged or replaced by a default, so a partly broken file still yields an
     * Arena.
     */
    public static Arena loadFromFile(File file) {
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        String name = config.getString("name");
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Arena name cannot be null or empty in file: " + file.getName());
        }
        
        ArenaType type = ArenaType.DUEL;
        String typeString = config.getString("type");
        if (typeString != null) {
            try {
                // Upper-casing lets a file say "ffa" and still map to FFA. An unknown value such
                // as "boxing" lands in the catch and the arena falls back to DUEL.
                type = ArenaType.valueOf(typeString.toUpperCase());
            } catch (IllegalArgumentException e) {
                System.err.println("[AzDuels] Invalid arena type '" + typeString + "' in " + file.getName() + ", defaulting to DUEL");
                type = ArenaType.DUEL;
            }
        }
        
        // Building through the type constructor sets a type-based maxPlayers first. That value is
        // then passed as the default when the file's maxPlayers is read below.
        Arena arena = new Arena(name, type);
        
        // Each location block applies the same three checks: the section must exist, its world
        // name must be non-blank, and that world must be loaded in Bukkit. A blank name is skipped
        // silently; an unloaded world is logged and the field is left null.
        if (config.contains("spawn1")) {
            String worldName = config.getString("spawn1.world");
            if (worldName != null && !worldName.trim().isEmpty()) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    double x = config.getDouble("spawn1.x");
                    double y = config.getDouble("spawn1.y");
                    double z = config.getDouble("spawn1.z");
                    // Yaw and pitch default to 0, so a section holding only world and coordinates
                    // still loads.
                    float yaw = (float) config.getDouble("spawn1.yaw", 0);
                    float pitch = (float) config.getDouble("spawn1.pitch", 0);
                    arena.spawn1 = new Location(world, x, y, z, yaw, pitch);
                } else {
                    System.err.println("[AzDuels] World '" + worldName + "' not found for spawn1 in arena " + name + ". Arena may not function properly.");
                }
            }
        }
        
        if (config.contains("spawn2")) {
            String worldName = config.getString("spawn2.world");
            if (worldName != null && !worldName.trim().isEmpty()) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    double x = config.getDouble("spawn2.x");
                    double y = config.getDouble("spawn2.y");
                    double z = config.getDouble("spawn2.z");
                    float yaw = (float) config.getDouble("spawn2.yaw", 0);
                    float pitch = (float) config.getDouble("spawn2.pitch", 0);
                    arena.spawn2 = new Location(world, x, y, z, yaw, pitch);
                } else {
                    System.err.println("[AzDuels] World '" + worldName + "' not found for spawn2 in arena " + name + ". Arena may not function properly.");
                }
            }
        }
        
        if (config.contains("center")) {
            String worldName = config.getString("center.world");
            if (worldName != null && !worldName.trim().isEmpty()) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    double x = config.getDouble("center.x");
                    double y = config.getDouble("center.y");
                    double z = config.getDouble("center.z");
                    float yaw = (float) config.getDouble("center.yaw", 0);
                    float pitch = (float) config.getDouble("center.pitch", 0);
                    arena.center = new Location(world, x, y, z, yaw, pitch);
                } else {
                    System.err.println("[AzDuels] World '" + worldName + "' not found for center in arena " + name + ". Arena may not function properly.");
                }
            }
        }
        
        // Corners are rebuilt without yaw or pitch, matching what saveToFile writes for them.
        if (config.contains("corner1")) {
            String worldName = config.getString("corner1.world");
            if (worldName != null && !worldName.trim().isEmpty()) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    double x = config.getDouble("corner1.x");
                    double y = config.getDouble("corner1.y");
                    double z = config.getDouble("corner1.z");
                    arena.corner1 = new Location(world, x, y, z);
                } else {
                    System.err.println("[AzDuels] World '" + worldName + "' not found for corner1 in arena " + name + ". Arena may not function properly.");
                }
            }
        }
        
        if (config.contains("corner2")) {
            String worldName = config.getString("corner2.world");
            if (worldName != null && !worldName.trim().isEmpty()) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    double x = config.getDouble("corner2.x");
                    double y = config.getDouble("corner2.y");
                    double z = config.getDouble("corner2.z");
                    arena.corner2 = new Location(world, x, y, z);
                } else {
                    System.err.println("[AzDuels] World '" + worldName + "' not found for corner2 in arena " + name + ". Arena may not function properly.");
                }
            }
        }
        
        // Absent in the file means null, matching saveToFile, which omits the key when there is no
        // kit.
        arena.boundKit = config.getString("boundKit");
        arena.buildAllowed = config.getBoolean("buildAllowed", false);
        arena.breakAllowed = config.getBoolean("breakAllowed", false);
        arena.placeAllowed = config.getBoolean("placeAllowed", false);
        arena.isProtected = config.getBoolean("protected", false);
        // Unlike the type, this name is not upper-cased, so it must match the enum constant
        // exactly. For example, "stone" fails valueOf and the catch restores GRASS_BLOCK.
        String protectionMaterialName = config.getString("protectionMaterial", "GRASS_BLOCK");
        try {
            arena.protectionMaterial = Material.valueOf(protectionMaterialName);
        } catch (IllegalArgumentException e) {
            arena.protectionMaterial = Material.GRASS_BLOCK;
        }
        
        if (config.contains("icon")) {
            // The icon is read back as a serialized ItemStack, in the same form saveToFile stores
            // it through config.set.
            arena.icon = config.getItemStack("icon");
        }
        
        arena.enabled = config.getBoolean("enabled", true);
        // An explicit maxPlayers in the file wins. Without one, the default depends on the type
        // resolved above: -1 for FFA, 2 otherwise.
        arena.maxPlayers = config.getInt("maxPlayers", arena.type == ArenaType.FFA ? -1 : 2);
        
        return arena;
    }

    /**
     * A fresh YamlConfiguration is built, so the whole file is replaced and no stale keys survive.
     * Any IOException from config.save reaches the caller.
     */
    public void saveToFile(File file) throws IOException {
        FileConfiguration config = new YamlConfiguration();
        
        config.set("name", name);
        // name() writes the upper-case constant, which loadFromFile's toUpperCase plus valueOf
        // reads back unchanged.
        config.set("type", type.name());
        
        // Null locations write no keys at all, so loadFromFile's contains check leaves those
        // fields null on reload.
        if (spawn1 != null) {
            config.set("spawn1.world", spawn1.getWorld().getName());
            config.set("spawn1.x", spawn1.getX());
            config.set("spawn1.y", spawn1.getY());
            config.set("spawn1.z", spawn1.getZ());
            config.set("spawn1.yaw", spawn1.getYaw());
            config.set("spawn1.pitch", spawn1.getPitch());
        }
        
        if (spawn2 != null) {
            config.set("spawn2.world", spawn2.getWorld().getName());
            config.set("spawn2.x", spawn2.getX());
            config.set("spawn2.y", spawn2.getY());
            config.set("spawn2.z", spawn2.getZ());
            config.set("spawn2.yaw", spawn2.getYaw());
            config.set("spawn2.pitch", spawn2.getPitch());
        }
        
        if (center != null) {
            config.set("center.world", center.getWorld().getName());
            config.set("center.x", center.getX());
            config.set("center.y", center.getY());
            config.set("center.z", center.getZ());
            config.set("center.yaw", center.getYaw());
            config.set("center.pitch", center.getPitch());
        }
        
        if (corner1 != null) {
            config.set("corner1.world", corner1.getWorld().getName());
            config.set("corner1.x", corner1.getX());
            config.set("corner1.y", corner1.getY());
            config.set("corner1.z", corner1.getZ());
        }
        
        if (corner2 != null) {
            config.set("corner2.world", corner2.getWorld().getName());
            config.set("corner2.x", corner2.getX());
            config.set("corner2.y", corner2.getY());
            config.set("corner2.z", corner2.getZ());
        }
        
        if (boundKit != null) {
            config.set("boundKit", boundKit);
        }
        
        config.set("buildAllowed", buildAllowed);
        config.set("breakAllowed", breakAllowed);
        config.set("placeAllowed", placeAllowed);
        config.set("protected", isProtected);
        config.set("protectionMaterial", protectionMaterial.name());
        
        if (icon != null) {
            config.set("icon", icon);
        }
        
        config.set("enabled", enabled);
        config.set("maxPlayers", maxPlayers);
        
        config.save(file);
    }

    /**
     * The center is not required here. An arena with both spawns and both corners counts as ready
     * even with no center.
     */
    public boolean isReady() {
        return spawn1 != null && spawn2 != null && corner1 != null && corner2 != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Location getCenter() {
        return center;
    }

    public void setCenter(Location center) {
        this.center = center;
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

    /**
     * This checks a subset of isReady: the corners alone, without the spawns.
     */
    public boolean hasCornersSet() {
        return corner1 != null && corner2 != null;
    }

    public String getBoundKit() {
        return boundKit;
    }

    public void setBoundKit(String boundKit) {
        this.boundKit = boundKit;
    }

    public boolean isOccupied() {
        return occupied;
    }

    /**
     * Changes only this object; it is not persisted by saveToFile.
     */
    public void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }
    
    public boolean isBuildAllowed() {
        return buildAllowed;
    }
    
    public void setBuildAllowed(boolean buildAllowed) {
        this.buildAllowed = buildAllowed;
    }
    
    public boolean isBreakAllowed() {
        return breakAllowed;
    }
    
    public void setBreakAllowed(boolean breakAllowed) {
        this.breakAllowed = breakAllowed;
    }
    
    public boolean isPlaceAllowed() {
        return placeAllowed;
    }
    
    public void setPlaceAllowed(boolean placeAllowed) {
        this.placeAllowed = placeAllowed;
    }
    
    public boolean isProtected() {
        return isProtected;
    }
    
    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }
    
    public Material getProtectionMaterial() {
        return protectionMaterial;
    }
    
    public void setProtectionMaterial(Material protectionMaterial) {
        this.protectionMaterial = protectionMaterial;
    }
    
    public ItemStack getIcon() {
        return icon;
    }
    
    public void setIcon(ItemStack icon) {
        this.icon = icon;
    }
    
    public ArenaType getType() {
        return type;
    }
    
    /**
     * Changing the type leaves maxPlayers as it was. For example, switching from DUEL to FFA keeps
     * the cap at 2.
     */
    public void setType(ArenaType type) {
        this.type = type;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public int getMaxPlayers() {
        return maxPlayers;
    }
    
    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    @Override
    public String toString() {
        // Only the name, spawns, center, kit and occupied flag are printed; type, corners, flags
        // and the player cap are left out.
        return "Arena{" +
                "name='" + name + '\'' +
                ", spawn1=" + spawn1 +
                ", spawn2=" + spawn2 +
                ", center=" + center +
                ", boundKit='" + boundKit + '\'' +
                ", occupied=" + occupied +
                '}';
    }
}
