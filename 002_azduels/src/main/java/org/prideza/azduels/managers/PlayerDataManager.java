/*
 * Holds per-player duel statistics in memory keyed by UUID and writes them to playerdata.yml under
 * players.<uuid>. The constructor reads the file and loads every stored player. savePlayerData
 * writes one player's totals, streaks, settings and per-kit wins, losses and Elo, then saves the
 * file; saveAllData repeats this for each cached player. The leaderboard methods sort the map's
 * entries and return LinkedHashMaps in rank order. loadPlayerData fills in a joining player from
 * the storage manager only when their UUID is not already cached.
 */
package org.prideza.azduels.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.PlayerData;

public class PlayerDataManager {
    
    private AzDuels plugin;
    /**
     * This is a plain HashMap with no synchronisation.
     */
    private Map<UUID, PlayerData> playerDataMap;
    private File dataFile;
    private FileConfiguration dataConfig;
    
    public PlayerDataManager(AzDuels plugin) {
        this.plugin = plugin;
        this.playerDataMap = new HashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "playerdata.yml");
        // The configuration is kept and updated in place by later saves, so players not in the map
        // keep their entries in the file.
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        
        loadAllData();
    }
    
    public PlayerData getPlayerData(UUID uuid) {
        return playerDataMap.get(uuid);
    }
    
    public PlayerData getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }
    
    public PlayerData getOrCreatePlayerData(UUID uuid, String name) {
        PlayerData data = playerDataMap.get(uuid);
        if (data == null) {
            data = new PlayerData(uuid, name);
            playerDataMap.put(uuid, data);
        }
        // The name is refreshed on every call so that renames are recorded, but it is only written
        // at the next save.
        data.setName(name);
        return data;
    }
    
    public void savePlayerData(UUID uuid) {
        PlayerData data = playerDataMap.get(uuid);
        if (data == null) return;
        
        String path = "players." + uuid.toString();
        
        dataConfig.set(path + ".name", data.getName());
        dataConfig.set(path + ".totalWins", data.getTotalWins());
        dataConfig.set(path + ".totalLosses", data.getTotalLosses());
        dataConfig.set(path + ".balance", data.getBalance());
        dataConfig.set(path + ".currentStreak", data.getCurrentStreak());
        dataConfig.set(path + ".bestStreak", data.getBestStreak());
        dataConfig.set(path + ".allowDuelRequests", data.isAllowDuelRequests());
        dataConfig.set(path + ".allowSpectators", data.isAllowSpectators());
        
        // Only kits the kit manager currently lists are written. Stats for other kits stay in the
        // file exactly as they were.
        for (String kit : plugin.getKitManager().getKitNames()) {
            dataConfig.set(path + ".kits." + kit + ".wins", data.getKitWins(kit));
            dataConfig.set(path + ".kits." + kit + ".losses", data.getKitLosses(kit));
            dataConfig.set(path + ".kits." + kit + ".elo", data.getKitElo(kit));
        }
        
        try {
            // The whole file is written once per player, so saveAllData with N cached players
            // writes it N times.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player data: " + e.getMessage());
        }
    }
    
    public void saveAllData() {
        for (UUID uuid : playerDataMap.keySet()) {
            savePlayerData(uuid);
        }
    }
    
    private void loadAllData() {
        if (!dataFile.exists()) {
            return;
        }
        
        if (dataConfig.getConfigurationSection("players") == null) {
            return;
        }
        
        for (String uuidString : dataConfig.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                String path = "players." + uuidString;
                
                // A missing name falls back to "Unknown".
                String name = dataConfig.getString(path + ".name", "Unknown");
                PlayerData data = new PlayerData(uuid, name);
                
                data.setTotalWins(dataConfig.getInt(path + ".totalWins", 0));
                data.setTotalLosses(dataConfig.getInt(path + ".totalLosses", 0));
                data.setBalance(dataConfig.getDouble(path + ".balance", 0.0));
                data.setCurrentStreak(dataConfig.getInt(path + ".currentStreak", 0));
                data.setBestStreak(dataConfig.getInt(path + ".bestStreak", 0));
                data.setAllowDuelRequests(dataConfig.getBoolean(path + ".allowDuelRequests", true));
                data.setAllowSpectators(dataConfig.getBoolean(path + ".allowSpectators", true));
                
                if (dataConfig.getConfigurationSection(path + ".kits") != null) {
                    for (String kit : dataConfig.getConfigurationSection(path + ".kits").getKeys(false)) {
                        String kitPath = path + ".kits." + kit;
                        data.setKitWins(kit, dataConfig.getInt(kitPath + ".wins", 0));
                        data.setKitLosses(kit, dataConfig.getInt(kitPath + ".losses", 0));
                        // A missing Elo falls back to the configured default.
                        data.setKitElo(kit, dataConfig.getInt(kitPath + ".elo", plugin.getConfigManager().getDefaultElo()));
                    }
                }
                
                playerDataMap.put(uuid, data);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in player data: " + uuidString);
            }
        }
    }
    
    public Map<UUID, PlayerData> getTopPlayers(int limit) {
        Map<UUID, PlayerData> result = new LinkedHashMap<>();
        
        // Entries are ranked by total wins, highest first. There is no tie-break, so the order
        // among equal totals depends on HashMap iteration.
        playerDataMap.entrySet().stream()
            .sorted((e1, e2) -> Integer.compare(e2.getValue().getTotalWins(), e1.getValue().getTotalWins()))
            .limit(limit)
            .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        
        return result;
    }
    
    public Map<UUID, PlayerData> getTopPlayersForKit(String kit, int limit) {
        // This ranks the same way as getTopPlayers but by wins in a single kit, collecting
        // straight into a LinkedHashMap.
        return playerDataMap.entrySet().stream()
            .sorted((e1, e2) -> Integer.compare(e2.getValue().getKitWins(kit), e1.getValue().getKitWins(kit)))
            .limit(limit)
            .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), LinkedHashMap::putAll);
    }
    
    public Map<UUID, PlayerData> getTopPlayersByElo(int limit) {
        Map<UUID, PlayerData> result = new LinkedHashMap<>();
        
        playerDataMap.entrySet().stream()
            .sorted((e1, e2) -> {
                PlayerData p1 = e1.getValue();
                PlayerData p2 = e2.getValue();
                
                int p1TotalElo = 0;
                int p1KitCount = 0;
                int p2TotalElo = 0;
                int p2KitCount = 0;
                
                // Both players are averaged over every kit the kit manager lists, using integer
                // division. For example, Elos of 1000 and 1201 give (2201) / 2 = 1100.
                for (String kit : plugin.getKitManager().getKitNames()) {
                    p1TotalElo += p1.getKitElo(kit);
                    p1KitCount++;
                    p2TotalElo += p2.getKitElo(kit);
                    p2KitCount++;
                }
                
                // With no kits listed, both sides fall back to the default Elo, so the ranking is
                // decided by name alone.
                int p1AvgElo = p1KitCount > 0 ? p1TotalElo / p1KitCount : plugin.getConfigManager().getDefaultElo();
                int p2AvgElo = p2KitCount > 0 ? p2TotalElo / p2KitCount : plugin.getConfigManager().getDefaultElo();
                
                int eloComparison = Integer.compare(p2AvgElo, p1AvgElo);
                
                if (eloComparison == 0) {
                    // Ties are broken by name in ascending, case-sensitive order.
                    return p1.getName().compareTo(p2.getName());
                }
                
                return eloComparison;
            })
            .limit(limit)
            .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        
        return result;
    }
    
    public Map<UUID, PlayerData> getTopPlayersByStreak(int limit) {
        Map<UUID, PlayerData> result = new LinkedHashMap<>();
        
        playerDataMap.entrySet().stream()
            .sorted((e1, e2) -> {
                PlayerData p1 = e1.getValue();
                PlayerData p2 = e2.getValue();
                
                // Ranking uses the best streak ever reached, not the current one.
                int streakComparison = Integer.compare(p2.getBestStreak(), p1.getBestStreak());
                
                if (streakComparison == 0) {
                    return p1.getName().compareTo(p2.getName());
                }
                
                return streakComparison;
            })
            .limit(limit)
            .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        
        return result;
    }
    
    public void loadPlayerData(Player player) {
        UUID uuid = player.getUniqueId();
        
        // A player already in the cache keeps their in-memory data, so unsaved changes are not
        // overwritten.
        if (playerDataMap.containsKey(uuid)) {
            return;
        }
        
        // All player data is fetched from the storage manager just to pick this one entry. Unknown
        // players start with a fresh PlayerData under their current name.
        Map<UUID, PlayerData> allPlayerData = plugin.getStorageManager().loadPlayerData();
        PlayerData data = allPlayerData.get(uuid);
        
        if (data == null) {
            data = new PlayerData(uuid, player.getName());
        }
        
        playerDataMap.put(uuid, data);
    }
}
