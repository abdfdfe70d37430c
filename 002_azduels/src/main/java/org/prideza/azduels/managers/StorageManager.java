/*
 * Picks one storage backend when built, from the config key "storage.type" (default "JSON"), and
 * hands each save and load call for arenas, kits, queues, player data, lobby data and signs
 * straight to it. Since the backend is fixed at construction, every method here works on that same
 * instance.
 */
package org.prideza.azduels.managers;

import java.util.Map;
import java.util.UUID;

import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.LobbyData;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.models.SignData;
import org.prideza.azduels.storage.StorageFactory;
import org.prideza.azduels.storage.StorageInterface;

public class StorageManager {
    
    private final AzDuels plugin;
    /**
     * Final and set only in the constructor, so reload and close act on the same backend the save
     * and load methods use.
     */
    private final StorageInterface storage;
    
    public StorageManager(AzDuels plugin) {
        this.plugin = plugin;
        String storageType = plugin.getConfig().getString("storage.type", "JSON");
        // The configured text is first resolved to a StorageType, and that constant's name,
        // lower-cased, is what createStorage receives.
        StorageFactory.StorageType type = StorageFactory.getStorageType(storageType);
        this.storage = StorageFactory.createStorage(plugin, type.name().toLowerCase());
    }
    
    public void initializeStorage() {
    }
    
    // Arena methods
    public void saveArenas(Map<String, Arena> arenas) {
        storage.saveArenas(arenas);
    }
    
    public Map<String, Arena> loadArenas() {
        return storage.loadArenas();
    }
    
    // Kit methods
    public void saveKits(Map<String, Kit> kits) {
        storage.saveKits(kits);
    }
    
    public Map<String, Kit> loadKits() {
        return storage.loadKits();
    }
    
    // Queue methods
    public void saveQueues(Map<String, Queue> queues) {
        storage.saveQueues(queues);
    }
    
    /**
     * QueueManager replaces its queue map with this result only when it is not null.
     */
    public Map<String, Queue> loadQueues() {
        return storage.loadQueues();
    }
    
    // PlayerData methods
    public void savePlayerData(Map<UUID, PlayerData> playerData) {
        storage.savePlayerData(playerData);
    }
    
    public Map<UUID, PlayerData> loadPlayerData() {
        return storage.loadPlayerData();
    }
    
    // LobbyData methods
    public void saveLobbyData(LobbyData lobbyData) {
        storage.saveLobbyData(lobbyData);
    }
    
    public LobbyData loadLobbyData() {
        return storage.loadLobbyData();
    }
    
    // SignData methods
    public void saveSignData(Map<String, SignData> signs) {
        storage.saveSignData(signs);
    }
    
    public Map<String, SignData> loadSignData() {
        return storage.loadSignData();
    }
    
    // Utility methods
    public void reload() {
        storage.reload();
    }
    
    public void close() {
        storage.close();
    }
    
    /**
     * Callers using this reference reach the same backend instance that all the forwarding methods
     * use.
     */
    public StorageInterface getStorage() {
        return storage;
    }
}
