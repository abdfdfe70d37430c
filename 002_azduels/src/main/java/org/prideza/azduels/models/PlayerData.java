/*
 * Holds one player's duel record and settings: overall and per-kit win and loss counts, per-kit
 * ELO, a balance, duel state with the opponent's UUID, win streaks and two opt-in flags. Counters
 * change either through the add methods, which keep the streaks in step, or through raw setters
 * that store values unchecked. Per-kit values live in maps keyed by the exact kit name. A kit with
 * no entry reads as 0 wins, 0 losses and 1000 ELO, and reading it creates no entry.
 */
package org.prideza.azduels.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerData {
    private UUID uuid;
    private String name;
    private int totalWins;
    private int totalLosses;
    private Map<String, Integer> kitWins;
    private Map<String, Integer> kitLosses;
    private Map<String, Integer> kitElos;
    private double balance;
    private boolean inDuel;
    private UUID duelOpponent;
    private long lastSeen;
    private boolean allowDuelRequests;
    private boolean allowSpectators;
    private int currentStreak;
    private int bestStreak;

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.totalWins = 0;
        this.totalLosses = 0;
        this.kitWins = new HashMap<>();
        this.kitLosses = new HashMap<>();
        this.kitElos = new HashMap<>();
        this.balance = 0.0;
        this.inDuel = false;
        this.duelOpponent = null;
        // lastSeen starts at construction time, in epoch milliseconds.
        this.lastSeen = System.currentTimeMillis();
        this.currentStreak = 0;
        this.bestStreak = 0;
        this.allowDuelRequests = true;
        this.allowSpectators = true;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotalWins() {
        return totalWins;
    }

    public void setTotalWins(int totalWins) {
        this.totalWins = totalWins;
    }

    /**
     * A win extends the current streak and raises bestStreak once it is passed, so the sequence W,
     * W, L, W leaves current at 1 and best at 2.
     */
    public void addWin() {
        this.totalWins++;
        this.currentStreak++;
        if (currentStreak > bestStreak) {
            bestStreak = currentStreak;
        }
    }

    public int getTotalLosses() {
        return totalLosses;
    }

    public void setTotalLosses(int totalLosses) {
        this.totalLosses = totalLosses;
    }

    /**
     * A loss zeroes only the current streak; bestStreak is kept, and per-kit losses are left to
     * addKitLoss.
     */
    public void addLoss() {
        this.totalLosses++;
        this.currentStreak = 0;
    }

    public int getKitWins(String kit) {
        return kitWins.getOrDefault(kit, 0);
    }

    public void setKitWins(String kit, int wins) {
        kitWins.put(kit, wins);
    }

    /**
     * Reads through getKitWins, so the first win for a kit stores 1 rather than failing on a
     * missing entry.
     */
    public void addKitWin(String kit) {
        kitWins.put(kit, getKitWins(kit) + 1);
    }

    public int getKitLosses(String kit) {
        return kitLosses.getOrDefault(kit, 0);
    }

    public void setKitLosses(String kit, int losses) {
        kitLosses.put(kit, losses);
    }

    public void addKitLoss(String kit) {
        kitLosses.put(kit, getKitLosses(kit) + 1);
    }

    /**
     * The 1000 fallback is returned for unknown kits but never stored, so it stays in effect until
     * setKitElo writes a value.
     */
    public int getKitElo(String kit) {
        return kitElos.getOrDefault(kit, 1000);
    }

    public void setKitElo(String kit, int elo) {
        kitElos.put(kit, elo);
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isInDuel() {
        return inDuel;
    }

    public void setInDuel(boolean inDuel) {
        this.inDuel = inDuel;
    }

    public UUID getDuelOpponent() {
        return duelOpponent;
    }

    public void setDuelOpponent(UUID duelOpponent) {
        this.duelOpponent = duelOpponent;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getCurrentStreak() {
        return currentStreak;
    }

    public void setCurrentStreak(int currentStreak) {
        this.currentStreak = currentStreak;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    /**
     * Returns a percentage from 0 to 100, not a fraction: 3 wins and 1 loss give 75.0. With no
     * losses it gives 100 if there is any win and 0 for a new player, which also avoids dividing
     * zero by zero.
     */
    public double getWinRatio() {
        if (totalLosses == 0) {
            return totalWins > 0 ? 100.0 : 0.0;
        }
        return (double) totalWins / (totalWins + totalLosses) * 100.0;
    }

    /**
     * Same percentage rule per kit, using the map defaults, so a kit never played gives 0.0.
     */
    public double getKitWinRatio(String kit) {
        int wins = getKitWins(kit);
        int losses = getKitLosses(kit);
        if (losses == 0) {
            return wins > 0 ? 100.0 : 0.0;
        }
        return (double) wins / (wins + losses) * 100.0;
    }

    public boolean isAllowDuelRequests() {
        return allowDuelRequests;
    }

    public void setAllowDuelRequests(boolean allowDuelRequests) {
        this.allowDuelRequests = allowDuelRequests;
    }

    public boolean isAllowSpectators() {
        return allowSpectators;
    }

    public void setAllowSpectators(boolean allowSpectators) {
        this.allowSpectators = allowSpectators;
    }
}
