package org.prideza.azduels.storage;

import java.util.Map;
import java.util.UUID;

import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.LobbyData;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.models.SignData;

/**
 * Interface for all storage implementations.
 * Supports multiple storage backends: JSON, YAML, SQLite.
 */
public interface StorageInterface {
    
    // Arena operations
    void saveArenas(Map<String, Arena> arenas);
    /**
     * YamlStorage keys loaded arenas and kits by lower-cased name, but keeps queue and sign ids as
     * stored.
     */
    Map<String, Arena> loadArenas();
    
    // Kit operations
    void saveKits(Map<String, Kit> kits);
    Map<String, Kit> loadKits();
    
    // Queue operations
    void saveQueues(Map<String, Queue> queues);
    Map<String, Queue> loadQueues();
    
    // Player data operations
    void savePlayerData(Map<UUID, PlayerData> playerData);
    Map<UUID, PlayerData> loadPlayerData();
    
    // Lobby operations
    void saveLobbyData(LobbyData lobbyData);
    /**
     * Every backend returns an instance, even when nothing was saved.
     */
    LobbyData loadLobbyData();
    
    // Sign operations
    void saveSignData(Map<String, SignData> signs);
    Map<String, SignData> loadSignData();
    
    // Utility methods
    void reload();
    /**
     * None of the backends shown keeps files or connections open between calls.
     */
    void close();
}
