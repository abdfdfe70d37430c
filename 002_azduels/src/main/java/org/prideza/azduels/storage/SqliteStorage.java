package org.prideza.azduels.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.LobbyData;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.models.SignData;

/**
 * SQLite implementation of StorageInterface.
 * Note: This is a placeholder implementation; saves do nothing and loads return empty results.
 */
public class SqliteStorage implements StorageInterface {
    /**
     * The plugin reference is stored but no method here reads it.
     */
    private final AzDuels plugin;
    
    public SqliteStorage(AzDuels plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void saveArenas(Map<String, Arena> arenas) {
    }
    
    /**
     * Each load returns a new mutable HashMap, so a caller may fill it without affecting later
     * loads.
     */
    @Override
    public Map<String, Arena> loadArenas() {
        return new HashMap<>();
    }
    
    @Override
    public void saveKits(Map<String, Kit> kits) {
    }
    
    @Override
    public Map<String, Kit> loadKits() {
        return new HashMap<>();
    }
    
    @Override
    public void saveQueues(Map<String, Queue> queues) {
    }
    
    @Override
    public Map<String, Queue> loadQueues() {
        return new HashMap<>();
    }
    
    @Override
    public void savePlayerData(Map<UUID, PlayerData> playerData) {
    }
    
    @Override
    public Map<UUID, PlayerData> loadPlayerData() {
        return new HashMap<>();
    }
    
    @Override
    public void saveLobbyData(LobbyData lobbyData) {
    }
    
    /**
     * Returns null rather than an empty LobbyData, so callers using this backend must handle a
     * null lobby.
     */
    @Override
    public LobbyData loadLobbyData() {
        return null;
    }
    
    @Override
    public void saveSignData(Map<String, SignData> signs) {
    }
    
    @Override
    public Map<String, SignData> loadSignData() {
        return new HashMap<>();
    }
    
    /**
     * Neither reload nor close holds any resource here, so calling them repeatedly has no effect.
     */
    @Override
    public void reload() {
        // Nothing to reload for SQLite
    }
    
    @Override
    public void close() {
    }
}
