/*
 * Represents a party waiting in the matchmaking queue: its members, preferred arena and kit,
 * stake, join time and duel type, plus a ready check. addReadyMember and removeReadyMember keep
 * the ready flag in step with the set of confirmed members, while setReady can override the flag
 * directly. isCompatibleWith decides whether two queued parties can be paired, and equality rests
 * on party name and leader id only.
 */
package org.prideza.AzDuels.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class PartyQueueEntry {
    private final String partyName;
    private final UUID partyLeaderId;
    private final List<UUID> partyMembers;
    private final String arenaName;
    private final String kitName;
    private final double money;
    private final long joinTime;
    private final PartyDuel.DuelType duelType;
    /**
     * The party-wide flag, which can disagree with readyMembers if setReady is called directly.
     */
    private boolean ready;
    private final Set<UUID> readyMembers;
    
    public PartyQueueEntry(String partyName, UUID partyLeaderId, List<UUID> partyMembers,
                          String arenaName, String kitName, double money, long joinTime,
                          PartyDuel.DuelType duelType) {
        this.partyName = partyName;
        this.partyLeaderId = partyLeaderId;
        this.partyMembers = new ArrayList<>(partyMembers);
        this.arenaName = arenaName;
        this.kitName = kitName;
        this.money = money;
        this.joinTime = joinTime;
        this.duelType = duelType;
        this.ready = false;
        this.readyMembers = new HashSet<>();
    }
    
    public String getPartyName() {
        return partyName;
    }
    
    public UUID getPartyLeaderId() {
        return partyLeaderId;
    }
    
    public List<UUID> getPartyMembers() {
        return new ArrayList<>(partyMembers);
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
    
    public PartyDuel.DuelType getDuelType() {
        return duelType;
    }
    
    public boolean isReady() {
        return ready;
    }
    
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    public Set<UUID> getReadyMembers() {
        return new HashSet<>(readyMembers);
    }
    
    /**
     * Ids outside the party are ignored. The flag turns true once the count of ready members
     * reaches the party size; with two members, the second distinct confirmation sets it, while a
     * repeated id does not raise the count.
     */
    public void addReadyMember(UUID playerId) {
        if (partyMembers.contains(playerId)) {
            readyMembers.add(playerId);
            if (readyMembers.size() == partyMembers.size()) {
                ready = true;
            }
        }
    }
    
    /**
     * Always clears the party flag, even if the id was never ready or is not a member.
     */
    public void removeReadyMember(UUID playerId) {
        readyMembers.remove(playerId);
        ready = false;
    }
    
    public boolean isMemberReady(UUID playerId) {
        return readyMembers.contains(playerId);
    }
    
    public boolean hasPlayer(UUID playerId) {
        return partyMembers.contains(playerId);
    }
    
    public int getPartySize() {
        return partyMembers.size();
    }
    
    /**
     * Requires the same duel type, the exact same stake, equal party sizes, and a party size equal
     * to the type's players per side; two 3-member parties queued as TWO_V_TWO are therefore not
     * compatible.
     */
    public boolean isCompatibleWith(PartyQueueEntry other) {
        return duelType == other.duelType &&
               money == other.money &&
               getPartySize() == other.getPartySize() &&
               getPartySize() == duelType.getPlayersPerSide();
    }
    
    /**
     * Measured against the system clock at call time, so the value keeps growing while the entry
     * sits in the queue.
     */
    public long getWaitTime() {
        return System.currentTimeMillis() - joinTime;
    }
    
    /**
     * Whole seconds are split into minutes and seconds, with minutes not capped at 59: 125000 ms
     * gives 125 s and "02:05", and 3700 s gives "61:40".
     */
    public String getWaitTimeFormatted() {
        long waitSeconds = getWaitTime() / 1000;
        long minutes = waitSeconds / 60;
        long seconds = waitSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * Equality ignores members, stake and type, so a re-queued party with the same name and leader
     * matches its earlier entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PartyQueueEntry that = (PartyQueueEntry) obj;
        return Objects.equals(partyName, that.partyName) &&
               Objects.equals(partyLeaderId, that.partyLeaderId);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(partyName, partyLeaderId);
    }
    
    @Override
    public String toString() {
        return "PartyQueueEntry{" +
                "party='" + partyName + '\'' +
                ", type=" + duelType +
                ", members=" + partyMembers.size() +
                ", ready=" + ready +
                ", readyMembers=" + readyMembers.size() +
                ", money=$" + money +
                ", waitTime=" + getWaitTimeFormatted() +
                '}';
    }
}
