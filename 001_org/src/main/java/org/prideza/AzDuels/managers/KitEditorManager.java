/*
 * Holds the kit editor spawn point, stored in kiteditor.yml under the kiteditor section as world
 * name, coordinates, yaw and pitch, and tracks which players are editing which kit. The
 * constructor loads the spawn at once, setting it writes the file straight away, and teleporting
 * reports false while no spawn is known. Editing sessions live only in memory, keyed by player ID,
 * as a kit name and an admin flag that are added and removed together.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;

public class KitEditorManager {
    
    private final AzDuels plugin;
    /**
     * Null until a load finds a usable section or a spawn is set.
     */
    private Location kitEditorSpawn;
    private File kitEditorFile;
    /**
     * Starts as an empty configuration so a save works even when loading stopped early.
     */
    private FileConfiguration kitEditorConfig = new YamlConfiguration();
    /**
     * Kit name and admin flag for each player who is editing.
     */
    private final Map<UUID, String> editingSessions = new HashMap<>();
    private final Map<UUID, Boolean> adminEditingSessions = new HashMap<>();
    
    public KitEditorManager(AzDuels plugin) {
        this.plugin = plugin;
        this.kitEditorFile = new File(plugin.getDataFolder(), "kiteditor.yml");
        loadKitEditorSpawn();
    }
    
    /**
     * Creates an empty file if it is missing. If that fails, the method returns before the config
     * is loaded, and a later save starts from an empty config. When the section is absent or its
     * world is not loaded, any spawn already held is kept, so a reload never clears it.
     */
    public void loadKitEditorSpawn() {
        if (!kitEditorFile.exists()) {
            try {
                kitEditorFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create kiteditor.yml", e);
                return;
            }
        }
        
        kitEditorConfig = YamlConfiguration.loadConfiguration(kitEditorFile);
        
        if (kitEditorConfig.contains("kiteditor")) {
            String worldName = kitEditorConfig.getString("kiteditor.world");
            // Missing coordinate keys read as 0.0.
            double x = kitEditorConfig.getDouble("kiteditor.x");
            double y = kitEditorConfig.getDouble("kiteditor.y");
            double z = kitEditorConfig.getDouble("kiteditor.z");
            // Yaw and pitch are stored as numbers in YAML and narrowed back to float here.
            float yaw = (float) kitEditorConfig.getDouble("kiteditor.yaw");
            float pitch = (float) kitEditorConfig.getDouble("kiteditor.pitch");
            
            if (plugin.getServer().getWorld(worldName) != null) {
                kitEditorSpawn = new Location(plugin.getServer().getWorld(worldName), x, y, z, yaw, pitch);
            } else {
                plugin.getLogger().warning("Kit editor world '" + worldName + "' not found!");
            }
        }
    }
    
    /**
     * Does nothing while no spawn is known.
     */
    public void saveKitEditorSpawn() {
        if (kitEditorSpawn == null) return;
        
        // Values are written into the loaded configuration, so other keys already in the file are
        // kept on save.
        kitEditorConfig.set("kiteditor.world", kitEditorSpawn.getWorld().getName());
        kitEditorConfig.set("kiteditor.x", kitEditorSpawn.getX());
        kitEditorConfig.set("kiteditor.y", kitEditorSpawn.getY());
        kitEditorConfig.set("kiteditor.z", kitEditorSpawn.getZ());
        kitEditorConfig.set("kiteditor.yaw", kitEditorSpawn.getYaw());
        kitEditorConfig.set("kiteditor.pitch", kitEditorSpawn.getPitch());
        
        try {
            kitEditorConfig.save(kitEditorFile);
        } catch (IOException e) {
            // A failed write is only logged; the spawn stays set in memory for this run.
            plugin.getLogger().log(Level.SEVERE, "Could not save kiteditor.yml", e);
        }
    }
    
    /**
     * The new spawn is persisted right away rather than waiting for a shutdown save.
     */
    public void setKitEditorSpawn(Location location) {
        this.kitEditorSpawn = location;
        saveKitEditorSpawn();
    }
    
    public Location getKitEditorSpawn() {
        return kitEditorSpawn;
    }
    
    public boolean teleportToKitEditorSpawn(Player player) {
        if (kitEditorSpawn == null) {
            return false;
        }
        
        player.teleport(kitEditorSpawn);
        return true;
    }
    
    public boolean isKitEditorSpawnSet() {
        return kitEditorSpawn != null;
    }
    
    public void reloadKitEditorSpawn() {
        loadKitEditorSpawn();
    }
    
    /**
     * A second call for the same player replaces the earlier kit name and flag.
     */
    public void startEditingSession(Player player, String kitName, boolean isAdminKit) {
        editingSessions.put(player.getUniqueId(), kitName);
        adminEditingSessions.put(player.getUniqueId(), isAdminKit);
    }
    
    public void endEditingSession(Player player) {
        editingSessions.remove(player.getUniqueId());
        adminEditingSessions.remove(player.getUniqueId());
    }
    
    public boolean isEditing(Player player) {
        return editingSessions.containsKey(player.getUniqueId());
    }
    
    public String getEditingKitName(Player player) {
        return editingSessions.get(player.getUniqueId());
    }
    
    /**
     * False for a player who has no session.
     */
    public boolean isEditingAdminKit(Player player) {
        return adminEditingSessions.getOrDefault(player.getUniqueId(), false);
    }
}
