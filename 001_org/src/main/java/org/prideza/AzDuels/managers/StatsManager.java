/*
 * Keeps per-player duel statistics in a YAML file, duels/stats.yml under the plugin data folder,
 * keyed by player name with the child fields wins, losses, streak, best_streak, kills and deaths.
 * The constructor creates and loads the file once. Getters read the in-memory configuration and
 * fall back to 0. Each add or reset method changes that configuration and then writes the whole
 * file through saveStats. Leaderboards and ranks are worked out on each call by sorting every
 * top-level key with one of the getters. The UUID overloads pass on only the name, so stats follow
 * the name rather than the account.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;

public class StatsManager {

    private final AzDuels plugin;
    /**
     * Set once in setupStatsFile and then only read; statsConfig below is replaced as a whole by
     * reloadStats.
     */
    private File statsFile;
    private FileConfiguration statsConfig;

    public StatsManager(AzDuels plugin) {
        this.plugin = plugin;
        setupStatsFile();
    }

    /**
     * Runs only from the constructor, so the directory and file exist before any getter or writer
     * runs.
     */
    private void setupStatsFile() {
        File duelsDir = new File(plugin.getDataFolder(), "duels");
        if (!duelsDir.exists()) {
            duelsDir.mkdirs();
        }

        statsFile = new File(duelsDir, "stats.yml");

        if (!statsFile.exists()) {
            try {
                statsFile.createNewFile();
            } catch (IOException e) {
                // A failed create is only logged; loading below still runs, and with no readable
                // content every getter returns its default of 0.
                plugin.getLogger().severe("Could not create stats.yml file!");
                e.printStackTrace();
            }
        }

        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }

    /**
     * Writes the entire in-memory configuration, not just the changed player, and every mutator
     * calls it. A failed write is only logged, so the in-memory values stay ahead of the file.
     */
    public void saveStats() {
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save stats.yml file!");
            e.printStackTrace();
        }
    }

    public void reloadStats() {
        // Replaces the in-memory data with what is on disk, so edits made to the file by hand
        // become visible.
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }

    // Get player wins
    public int getWins(Player player) {
        return getWins(player.getName());
    }

    public int getWins(String playerName) {
        return statsConfig.getInt(playerName + ".wins", 0);
    }

    // Get player losses
    public int getLosses(Player player) {
        return getLosses(player.getName());
    }

    public int getLosses(String playerName) {
        return statsConfig.getInt(playerName + ".losses", 0);
    }

    // Get player streak
    public int getStreak(Player player) {
        return getStreak(player.getName());
    }

    public int getStreak(String playerName) {
        return statsConfig.getInt(playerName + ".streak", 0);
    }

    // Get player best streak
    public int getBestStreak(Player player) {
        return getBestStreak(player.getName());
    }

    public int getBestStreak(String playerName) {
        return statsConfig.getInt(playerName + ".best_streak", 0);
    }

    // Get player kills
    public int getKills(Player player) {
        return getKills(player.getName());
    }

    public int getKills(String playerName) {
        return statsConfig.getInt(playerName + ".kills", 0);
    }

    /**
     * Only a String overload exists, and nothing in this class writes the deaths field.
     */
    public int getDeaths(String playerName) {
        return statsConfig.getInt(playerName + ".deaths", 0);
    }

    // Get player total games played
    public int getTotalGames(Player player) {
        return getTotalGames(player.getName());
    }

    public int getTotalGames(String playerName) {
        // Kills are not counted; a player with 3 wins and 2 losses has 5 games.
        return getWins(playerName) + getLosses(playerName);
    }

    // Get player win rate
    public double getWinRate(Player player) {
        return getWinRate(player.getName());
    }

    public double getWinRate(String playerName) {
        int totalGames = getTotalGames(playerName);
        // With no games the rate is 0.0, which avoids dividing by zero; a double division would
        // otherwise give NaN.
        if (totalGames == 0) {
            return 0.0;
        }
        // The result is a percentage: 3 wins out of 4 games gives 3.0 / 4 * 100 = 75.0.
        return (double) getWins(playerName) / totalGames * 100;
    }

    // Add win to player
    public void addWin(Player player) {
        addWin(player.getName());
    }

    /**
     * Reads all three values before writing any, so the best-streak check compares against the old
     * best. For example, streak 4 and best 4 becomes streak 5 and best 5, while streak 2 and best
     * 6 leaves best at 6.
     */
    public void addWin(String playerName) {
        int currentWins = getWins(playerName);
        int currentStreak = getStreak(playerName);
        int bestStreak = getBestStreak(playerName);

        statsConfig.set(playerName + ".wins", currentWins + 1);
        statsConfig.set(playerName + ".streak", currentStreak + 1);

        // Update best streak if current streak is higher
        if (currentStreak + 1 > bestStreak) {
            statsConfig.set(playerName + ".best_streak", currentStreak + 1);
        }

        saveStats();
    }

    // Add win with UUID (the UUID is ignored; stats are keyed by name)
    public void addWin(UUID playerId, String playerName) {
        addWin(playerName);
    }

    // Add loss to player
    public void addLoss(Player player) {
        addLoss(player.getName());
    }

    public void addLoss(String playerName) {
        int currentLosses = getLosses(playerName);

        statsConfig.set(playerName + ".losses", currentLosses + 1);
        // The best streak is kept, so it records the longest run of wins over all time.
        statsConfig.set(playerName + ".streak", 0); // Reset streak on loss

        saveStats();
    }

    // Add loss with UUID (the UUID is ignored; stats are keyed by name)
    public void addLoss(UUID playerId, String playerName) {
        addLoss(playerName);
    }

    // Add kill to player
    public void addKill(Player player) {
        addKill(player.getName());
    }

    public void addKill(String playerName) {
        int currentKills = getKills(playerName);

        statsConfig.set(playerName + ".kills", currentKills + 1);

        saveStats();
    }

    // Add kill with UUID (the UUID is ignored; stats are keyed by name)
    public void addKill(UUID playerId, String playerName) {
        addKill(playerName);
    }

    // Leaderboard methods
    public List<String> getTopPlayersByWins(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getWins(p2), getWins(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * The filter runs before the sort, so with minGames 5 a player with 1 win in 1 game (100%) is
     * left out entirely rather than ranked first.
     */
    public List<String> getTopPlayersByWinRate(int limit, int minGames) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .filter(player -> getTotalGames(player) >= minGames)
                .sorted((p1, p2) -> Double.compare(getWinRate(p2), getWinRate(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Uses the current streak, so anyone whose last game was a loss sorts at 0.
     */
    public List<String> getTopPlayersByStreak(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getStreak(p2), getStreak(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<String> getTopPlayersByBestStreak(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getBestStreak(p2), getBestStreak(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<String> getTopPlayersByKills(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getKills(p2), getKills(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<String> getTopPlayersByLosses(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getLosses(p2), getLosses(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<String> getTopPlayersByTotalGames(int limit) {
        Set<String> players = statsConfig.getKeys(false);
        return players.stream()
                .sorted((p1, p2) -> Integer.compare(getTotalGames(p2), getTotalGames(p1)))
                .limit(limit)
                .collect(Collectors.toList());
    }

    // Reset player stats
    public void resetPlayerStats(Player player) {
        resetPlayerStats(player.getName());
    }

    public void resetPlayerStats(String playerName) {
        // Setting the player's section to null removes all of that player's fields at once, so
        // hasStats turns false afterwards.
        statsConfig.set(playerName, null);
        saveStats();
    }

    // Check if player has stats
    public boolean hasStats(Player player) {
        return hasStats(player.getName());
    }

    public boolean hasStats(String playerName) {
        return statsConfig.contains(playerName);
    }

    // Get all players in stats file
    public Set<String> getAllPlayers() {
        return statsConfig.getKeys(false);
    }

    // Get player rank by wins
    public int getPlayerRankByWins(Player player) {
        return getPlayerRankByWins(player.getName());
    }

    /**
     * Ranks are 1-based positions in the full wins ordering. A name with no stats gives indexOf
     * -1, so the result is 0. Tied players still get distinct ranks based on key order.
     */
    public int getPlayerRankByWins(String playerName) {
        List<String> topPlayers = getTopPlayersByWins(Integer.MAX_VALUE);
        return topPlayers.indexOf(playerName) + 1;
    }
}
