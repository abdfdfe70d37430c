/*
 * Represents a single player waiting in the queue, with the chosen arena and kit, the stake and
 * the join time; a null arena marks the general queue rather than a specific arena.
 */
package org.prideza.AzDuels.models;

import java.util.UUID;

public class QueueEntry {
    private final UUID playerId;
    private final String playerName;
    private final String arenaName;
    private final String kitName;
    private final double money;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis in getWaitTime.
     */
    private final long joinTime;
    
    public QueueEntry(UUID playerId, String playerName, String arenaName, String kitName, double money, long joinTime) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.arenaName = arenaName;
        this.kitName = kitName;
        this.money = money;
        this.joinTime = joinTime;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public String getArenaName() {
        return arenaName;
    }
    
    public String getKitName() {
        return kitName;
    }
    
    public double getMoney() {
        return money;
    }
    
    public long getJoinTime() {
        return joinTime;
    }
    
    /**
     * An entry created with a null arena counts as the general queue even if a kit is set.
     */
    public boolean isGeneralQueue() {
        return arenaName == null;
    }
    
    public long getWaitTime() {
        return System.currentTimeMillis() - joinTime;
    }
    
    /**
     * Equality and hash use only the player id, so one player matches at most one entry, whatever
     * arena, kit or stake the entries hold; equals and hashCode call methods on playerId directly,
     * so it must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        QueueEntry that = (QueueEntry) obj;
        return playerId.equals(that.playerId);
    }
    
    @Override
    public int hashCode() {
        return playerId.hashCode();
    }
    
    @Override
    public String toString() {
        return "QueueEntry{" +
                "playerId=" + playerId +
                ", playerName='" + playerName + '\'' +
                ", arenaName='" + arenaName + '\'' +
                ", kitName='" + kitName + '\'' +
                ", money=" + money +
                ", joinTime=" + joinTime +
                '}';
    }
}
