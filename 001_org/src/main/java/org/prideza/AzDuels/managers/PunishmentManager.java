/*
 * Tracks duel punishments: players who leave duels build up a leave count, and reaching the
 * configured limit gives them a timed ban. Bans are stored as expiry times in epoch milliseconds,
 * and leave counts are stored per player UUID, both in two in-memory maps. Every change is written
 * straight to punishments.yml through savePunishments, so the file always mirrors the maps.
 * Expired bans are dropped when the file is loaded, and also lazily when isBanned finds one.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;

public class PunishmentManager {

    private final AzDuels plugin;
    /**
     * Maps a player UUID to the moment the ban ends, in epoch milliseconds.
     */
    private final Map<UUID, Long> bannedPlayers;
    /**
     * Holds the leaves counted since the player's last ban or reset. A reset removes the key
     * instead of storing zero, so getLeaveCount reports 0 for it.
     */
    private final Map<UUID, Integer> leaveCount;
    private File punishmentFile;
    private FileConfiguration punishmentConfig;

    /**
     * These three settings are read from the plugin config by loadConfig. The defaults are 3
     * leaves, 30 minutes, and punishments enabled.
     */
    private int maxLeavesBeforeBan;
    private long banDurationMinutes;
    private boolean enablePunishments;

    public PunishmentManager(AzDuels plugin) {
        this.plugin = plugin;
        this.bannedPlayers = new HashMap<>();
        this.leaveCount = new HashMap<>();
        this.punishmentFile = new File(plugin.getDataFolder(), "punishments.yml");
        // loadPunishments reads only punishments.yml, so running it before loadConfig does not
        // change what it loads.
        loadPunishments();
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        enablePunishments = config.getBoolean("punishments.enabled", true);
        maxLeavesBeforeBan = config.getInt("punishments.max-leaves-before-ban", 3);
        banDurationMinutes = config.getLong("punishments.ban-duration-minutes", 30);
    }

    /**
     * Adds file entries on top of what is already in the maps without clearing them first.
     * reloadPunishments clears the maps before calling this.
     */
    public void loadPunishments() {
        if (!punishmentFile.exists()) {
            try {
                punishmentFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create punishments.yml", e);
                return;
            }
        }
        punishmentConfig = YamlConfiguration.loadConfiguration(punishmentFile);
        if (punishmentConfig.contains("banned-players")) {
            for (String uuidString : punishmentConfig.getConfigurationSection("banned-players").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidString);
                long banExpiry = punishmentConfig.getLong("banned-players." + uuidString + ".expiry");
                // An expired ban is skipped here, so the next save leaves it out of the file.
                if (banExpiry > System.currentTimeMillis()) {
                    bannedPlayers.put(uuid, banExpiry);
                }
            }
        }

        if (punishmentConfig.contains("leave-counts")) {
            for (String uuidString : punishmentConfig.getConfigurationSection("leave-counts").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidString);
                int leaves = punishmentConfig.getInt("leave-counts." + uuidString);
                leaveCount.put(uuid, leaves);
            }
        }
    }

    public void savePunishments() {
        // Both sections are wiped and then rebuilt from the maps, so any entry removed in memory
        // also disappears from the file.
        punishmentConfig.set("banned-players", null);
        punishmentConfig.set("leave-counts", null);
        for (Map.Entry<UUID, Long> entry : bannedPlayers.entrySet()) {
            String uuidString = entry.getKey().toString();
            punishmentConfig.set("banned-players." + uuidString + ".expiry", entry.getValue());
        }

        for (Map.Entry<UUID, Integer> entry : leaveCount.entrySet()) {
            String uuidString = entry.getKey().toString();
            punishmentConfig.set("leave-counts." + uuidString, entry.getValue());
        }

        try {
            punishmentConfig.save(punishmentFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save punishments.yml", e);
        }
    }

    public void handleDuelLeave(Player player) {
        if (!enablePunishments) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // With the default limit of 3, a player's third leave makes currentLeaves 3. That meets
        // the limit, so the player is banned and the count is removed.
        int currentLeaves = leaveCount.getOrDefault(uuid, 0) + 1;
        leaveCount.put(uuid, currentLeaves);

        if (currentLeaves >= maxLeavesBeforeBan) {
            banPlayer(player, banDurationMinutes);
            // banPlayer has already saved the ban at this point. The save that follows also
            // records that the count was removed.
            leaveCount.remove(uuid); // Reset leave count after ban
        }

        savePunishments();
    }

    public void banPlayer(Player player, long durationMinutes) {
        UUID uuid = player.getUniqueId();
        // Converts minutes to milliseconds. For example, 30 minutes gives 30 * 60 * 1000 =
        // 1,800,000 ms added to the current time.
        long banExpiry = System.currentTimeMillis() + (durationMinutes * 60 * 1000);
        bannedPlayers.put(uuid, banExpiry);
        savePunishments();
    }

    public void banPlayer(UUID uuid, long durationMinutes) {
        long banExpiry = System.currentTimeMillis() + (durationMinutes * 60 * 1000);
        bannedPlayers.put(uuid, banExpiry);
        savePunishments();
    }

    public void unbanPlayer(UUID uuid) {
        bannedPlayers.remove(uuid);
        savePunishments();
    }

    public boolean isBanned(Player player) {
        return isBanned(player.getUniqueId());
    }

    public boolean isBanned(UUID uuid) {
        Long banExpiry = bannedPlayers.get(uuid);
        if (banExpiry == null) {
            return false;
        }

        // A ban that has run out is removed and saved at the moment it is checked, so the file
        // drops it here.
        if (banExpiry <= System.currentTimeMillis()) {
            bannedPlayers.remove(uuid);
            savePunishments();
            return false;
        }

        return true;
    }

    public long getRemainingBanTime(UUID uuid) {
        Long banExpiry = bannedPlayers.get(uuid);
        if (banExpiry == null || banExpiry <= System.currentTimeMillis()) {
            return 0;
        }
        // Integer division rounds down. With 90,000 ms left this returns 1, and with 59,999 ms
        // left it returns 0 even though isBanned still returns true.
        return (banExpiry - System.currentTimeMillis()) / (60 * 1000); // Return minutes
    }

    public int getLeaveCount(UUID uuid) {
        return leaveCount.getOrDefault(uuid, 0);
    }

    public void resetLeaveCount(UUID uuid) {
        leaveCount.remove(uuid);
        savePunishments();
    }

    public boolean isPunishmentsEnabled() {
        return enablePunishments;
    }

    /**
     * Config comes first so the new limits apply to anything loaded afterwards. The file replaces
     * what is in memory, so entries removed from it are gone.
     */
    public void reloadPunishments() {
        loadConfig();
        bannedPlayers.clear();
        leaveCount.clear();
        loadPunishments();
    }
}
