/*
 * Duel tracks one match between two players identified by UUID. It holds the current round, a
 * score per player, an optional bet, arena and kit names, and per-player counts of knockbacks and
 * broken blocks. The UUID-based methods map an id to slot 1 or slot 2; an id matching neither is
 * ignored, or yields 0 or null. When totalRounds is above 1, the match is decided by a strict
 * majority of totalRounds, while a single-round duel counts as complete at once. Equality and
 * hashing rest on duelId alone.
 */
package org.prideza.AzDuels.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Duel {
    private final UUID duelId;
    private final UUID player1Id;
    private final UUID player2Id;
    private final long startTime;
    private final int totalRounds;
    private int currentRound;
    private int player1Score;
    private int player2Score;
    private boolean isRoundBased;
    private double betAmount;
    private boolean hasBet;
    private String arenaName;
    private String kitName;
    /**
     * Both maps are keyed by player UUID; a player with no entry has never been counted.
     */
    private final Map<UUID, Integer> knockbackCounts = new HashMap<>();
    private final Map<UUID, Integer> blocksBroken = new HashMap<>();

    public Duel(UUID duelId, UUID player1Id, UUID player2Id, long startTime) {
        // Defaults to a single round, which makes the duel not round-based.
        this(duelId, player1Id, player2Id, startTime, 1);
    }

    public Duel(UUID duelId, UUID player1Id, UUID player2Id, long startTime, int totalRounds) {
        this.duelId = duelId;
        this.player1Id = player1Id;
        this.player2Id = player2Id;
        this.startTime = startTime;
        this.totalRounds = totalRounds;
        this.currentRound = 1;
        this.player1Score = 0;
        this.player2Score = 0;
        // Fixed at construction, because totalRounds is final.
        this.isRoundBased = totalRounds > 1;
        this.betAmount = 0.0;
        this.hasBet = false;
        this.arenaName = null;
    }

    public Duel(UUID player1Id, UUID player2Id, int totalRounds) {
        // This constructor generates a random id and stamps the start time from the current clock,
        // unlike the others, which take both from the caller.
        this.duelId = UUID.randomUUID();
        this.player1Id = player1Id;
        this.player2Id = player2Id;
        this.startTime = System.currentTimeMillis();
        this.totalRounds = totalRounds;
        this.currentRound = 1;
        this.player1Score = 0;
        this.player2Score = 0;
        this.isRoundBased = totalRounds > 1;
        this.betAmount = 0.0;
        this.hasBet = false;
        this.arenaName = null;
    }

    public UUID getDuelId() {
        return duelId;
    }

    public UUID getPlayer1Id() {
        return player1Id;
    }

    public UUID getPlayer2Id() {
        return player2Id;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTotalRounds() {
        return totalRounds;
    }

    public int getCurrentRound() {
        return currentRound;
    }

    /**
     * There is no upper bound check; callers use hasMoreRounds before advancing.
     */
    public void nextRound() {
        this.currentRound++;
    }

    public int getPlayer1Score() {
        return player1Score;
    }

    public int getPlayer2Score() {
        return player2Score;
    }

    public boolean isRoundBased() {
        return isRoundBased;
    }

    public void addScoreToPlayer1() {
        this.player1Score++;
    }

    public void addScoreToPlayer2() {
        this.player2Score++;
    }

    /**
     * Scores go only to the two participants; any other UUID changes nothing.
     */
    public void addScoreToPlayer(UUID playerId) {
        if (player1Id.equals(playerId)) {
            addScoreToPlayer1();
        } else if (player2Id.equals(playerId)) {
            addScoreToPlayer2();
        }
    }

    public int getPlayerScore(UUID playerId) {
        if (player1Id.equals(playerId)) {
            return player1Score;
        } else if (player2Id.equals(playerId)) {
            return player2Score;
        }
        return 0;
    }

    public int getOpponentScore(UUID playerId) {
        if (player1Id.equals(playerId)) {
            return player2Score;
        } else if (player2Id.equals(playerId)) {
            return player1Score;
        }
        return 0;
    }

    public boolean isMatchComplete() {
        if (!isRoundBased) {
            return true;
        }
        
        // A strict majority of totalRounds is required. For example, 3 rounds need 2 wins, 5 need
        // 3, and 4 need 3 (4/2 + 1).
        int requiredWins = (totalRounds / 2) + 1;
        return player1Score >= requiredWins || player2Score >= requiredWins;
    }

    public UUID getMatchWinner() {
        if (!isMatchComplete()) {
            return null;
        }
        
        // Equal scores, such as a one-round duel ended at 0-0, give no winner and return null.
        if (player1Score > player2Score) {
            return player1Id;
        } else if (player2Score > player1Score) {
            return player2Id;
        }
        
        return null;
    }

    public boolean hasMoreRounds() {
        // Example: with 3 rounds, in round 2 at 1-1 this returns true. At 2-0 the match is already
        // complete, so it returns false even though round 3 remains.
        return currentRound < totalRounds && !isMatchComplete();
    }

    public String getScoreString() {
        return player1Score + "-" + player2Score;
    }

    public boolean hasPlayer(UUID playerId) {
        return player1Id.equals(playerId) || player2Id.equals(playerId);
    }

    public UUID getOpponent(UUID playerId) {
        if (player1Id.equals(playerId)) {
            return player2Id;
        } else if (player2Id.equals(playerId)) {
            return player1Id;
        }
        return null;
    }

    public double getBetAmount() {
        return betAmount;
    }

    public void setBetAmount(double betAmount) {
        this.betAmount = betAmount;
        // hasBet is derived from the amount here, but setHasBet can later set it independently of
        // betAmount.
        this.hasBet = betAmount > 0.0;
    }

    public boolean hasBet() {
        return hasBet;
    }

    public void setHasBet(boolean hasBet) {
        this.hasBet = hasBet;
    }

    public String getArenaName() {
        return arenaName;
    }

    public void setArena(String arenaName) {
        this.arenaName = arenaName;
    }

    public String getArena() {
        return arenaName;
    }

    public String getKit() {
        return kitName;
    }

    public void setKit(String kitName) {
        this.kitName = kitName;
    }

    public void incrementKnockbackCount(UUID playerId) {
        // merge inserts 1 on a player's first event and adds 1 to the existing count after that.
        knockbackCounts.merge(playerId, 1, Integer::sum);
    }

    public void incrementBlocksBroken(UUID playerId) {
        blocksBroken.merge(playerId, 1, Integer::sum);
    }

    public int getMaxRounds() {
        return totalRounds;
    }

    /**
     * Elapsed milliseconds since startTime, recomputed from the current clock on every call.
     */
    public long getDuration() {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Duel duel = (Duel) obj;
        // Two Duel objects with the same id are equal even if their scores or rounds differ.
        return duelId.equals(duel.duelId);
    }

    @Override
    public int hashCode() {
        return duelId.hashCode();
    }

    @Override
    public String toString() {
        return "Duel{" +
                "duelId=" + duelId +
                ", player1Id=" + player1Id +
                ", player2Id=" + player2Id +
                ", startTime=" + startTime +
                ", totalRounds=" + totalRounds +
                ", currentRound=" + currentRound +
                ", score=" + getScoreString() +
                ", isRoundBased=" + isRoundBased +
                '}';
    }
}
