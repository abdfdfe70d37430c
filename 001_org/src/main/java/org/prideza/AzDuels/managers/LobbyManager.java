/*
 * Holds one cached lobby Location, stored under the key "lobby" in lobby.yml, and teleports
 * players to it. The constructor loads the cache from the file. setLobbyLocation updates the cache
 * and rewrites the file. Getters and teleports read the cache only.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;

/**
 * Keeps the lobby location in lobby.yml in the data folder. Setting it writes the file at once.
 */
public class LobbyManager {

    private final AzDuels plugin;
    private final File lobbyFile;
    private Location lobbyLocation;

    public LobbyManager(AzDuels plugin) {
        this.plugin = plugin;
        this.lobbyFile = new File(plugin.getDataFolder(), "lobby.yml");
        reloadLobby();
    }

    public void reloadLobby() {
        // A missing file loads as an empty configuration, which leaves lobbyLocation null, so
        // isLobbySet reports false.
        FileConfiguration lobbyConfig = YamlConfiguration.loadConfiguration(lobbyFile);
        lobbyLocation = lobbyConfig.getLocation("lobby");
    }

    public void saveLobby() {
        // Starting from a fresh configuration means the file is overwritten with only the lobby
        // key.
        FileConfiguration lobbyConfig = new YamlConfiguration();
        lobbyConfig.set("lobby", lobbyLocation);
        try {
            lobbyConfig.save(lobbyFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save lobby.yml", e);
        }
    }

    public void setLobbyLocation(Location location) {
        // The clone keeps later changes to the caller's Location object from moving the stored
        // lobby.
        this.lobbyLocation = location.clone();
        saveLobby();
    }

    public Location getLobbyLocation() {
        return lobbyLocation;
    }

    public boolean isLobbySet() {
        return lobbyLocation != null;
    }

    public boolean teleportToLobby(Player player) {
        // With no lobby set, the method reports false and the player stays where they are.
        if (lobbyLocation == null) {
            return false;
        }
        return player.teleport(lobbyLocation);
    }
}
