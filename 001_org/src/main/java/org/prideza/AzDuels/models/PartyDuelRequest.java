/*
 * Describes a pending challenge from one party to another, carrying both teams and the round
 * count, arena, kit and duel type the duel would use if accepted. Every field is fixed at
 * construction, and member lists are copied in and copied out again by the getters. Expiry is
 * judged against a clock and timeout the caller supplies. Equality rests only on the two party
 * names and the two leader ids.
 */
package org.prideza.AzDuels.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class PartyDuelRequest {
    private final String challengerPartyName;
    private final String targetPartyName;
    private final UUID challengerLeaderId;
    private final UUID targetLeaderId;
    private final long requestTime;
    private final int rounds;
    private final String arenaName;
    private final String kitName;
    private final PartyDuel.DuelType duelType;
    private final List<UUID> challengerMembers;
    private final List<UUID> targetMembers;
    
    /**
     * Shorthand for a one-round challenge with no arena or kit chosen, so getArenaName and
     * getKitName return null.
     */
    public PartyDuelRequest(String challengerPartyName, String targetPartyName,
                           UUID challengerLeaderId, UUID targetLeaderId,
                           List<UUID> challengerMembers, List<UUID> targetMembers,
                           long requestTime, PartyDuel.DuelType duelType) {
        this(challengerPartyName, targetPartyName, challengerLeaderId, targetLeaderId,
             challengerMembers, targetMembers, requestTime, 1, null, null, duelType);
    }
    
    public PartyDuelRequest(String challengerPartyName, String targetPartyName,
                           UUID challengerLeaderId, UUID targetLeaderId,
                           List<UUID> challengerMembers, List<UUID> targetMembers,
                           long requestTime, int rounds, String arenaName, String kitName,
                           PartyDuel.DuelType duelType) {
        this.challengerPartyName = challengerPartyName;
        this.targetPartyName = targetPartyName;
        this.challengerLeaderId = challengerLeaderId;
        this.targetLeaderId = targetLeaderId;
        // Copies the lists, so later changes to the caller's party lists do not alter who this
        // request covers.
        this.challengerMembers = new ArrayList<>(challengerMembers);
        this.targetMembers = new ArrayList<>(targetMembers);
        this.requestTime = requestTime;
        this.rounds = rounds;
        this.arenaName = arenaName;
        this.kitName = kitName;
        this.duelType = duelType;
    }
    
    public String getChallengerPartyName() {
        return challengerPartyName;
    }
    
    public String getTargetPartyName() {
        return targetPartyName;
    }
    
    public UUID getChallengerLeaderId() {
        return challengerLeaderId;
    }
    
    public UUID getTargetLeaderId() {
        return targetLeaderId;
    }
    
    public List<UUID> getChallengerMembers() {
        return new ArrayList<>(challengerMembers);
    }
    
    public List<UUID> getTargetMembers() {
        return new ArrayList<>(targetMembers);
    }
    
    public long getRequestTime() {
        return requestTime;
    }
    
    public int getRounds() {
        return rounds;
    }
    
    public String getArenaName() {
        return arenaName;
    }
    
    public String getKitName() {
        return kitName;
    }
    
    public PartyDuel.DuelType getDuelType() {
        return duelType;
    }
    
    /**
     * Uses a strict comparison. With requestTime 1000 and timeoutMs 30000, the request is still
     * live at 31000, where the difference is exactly 30000, and is expired from 31001.
     */
    public boolean isExpired(long currentTime, long timeoutMs) {
        return currentTime - requestTime > timeoutMs;
    }
    
    /**
     * Checks both sides, so a player in either the challenging or the challenged party counts.
     */
    public boolean hasPlayer(UUID playerId) {
        return challengerMembers.contains(playerId) || targetMembers.contains(playerId);
    }
    
    public boolean isChallengerMember(UUID playerId) {
        return challengerMembers.contains(playerId);
    }
    
    public boolean isTargetMember(UUID playerId) {
        return targetMembers.contains(playerId);
    }
    
    /**
     * Only party names and leader ids are compared, so two requests that differ just in rounds,
     * arena, kit, type or member lists are equal and share a hash code, for example in a set or as
     * map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PartyDuelRequest that = (PartyDuelRequest) obj;
        return Objects.equals(challengerPartyName, that.challengerPartyName) &&
               Objects.equals(targetPartyName, that.targetPartyName) &&
               Objects.equals(challengerLeaderId, that.challengerLeaderId) &&
               Objects.equals(targetLeaderId, that.targetLeaderId);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(challengerPartyName, targetPartyName, challengerLeaderId, targetLeaderId);
    }
    
    @Override
    public String toString() {
        return "PartyDuelRequest{" +
                "challenger='" + challengerPartyName + '\'' +
                ", target='" + targetPartyName + '\'' +
                ", type=" + duelType +
                ", rounds=" + rounds +
                ", arena='" + arenaName + '\'' +
                ", kit='" + kitName + '\'' +
                '}';
    }
}
