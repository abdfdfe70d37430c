/*
 * DuelRequest is an immutable pending challenge: who challenged whom, when, for how many rounds,
 * and in which arena if one was named. The shorter constructors default to one round and a null
 * arena. Expiry is not stored; it is computed from a clock value and timeout that the caller
 * passes in.
 */
package org.prideza.AzDuels.models;

import java.util.UUID;

public class DuelRequest {
    private final UUID challengerId;
    private final UUID targetId;
    private final long requestTime;
    private final int rounds;
    private final String arenaName;

    public DuelRequest(UUID challengerId, UUID targetId, long requestTime) {
        this(challengerId, targetId, requestTime, 1, null);
    }

    public DuelRequest(UUID challengerId, UUID targetId, long requestTime, int rounds) {
        this(challengerId, targetId, requestTime, rounds, null);
    }

    public DuelRequest(UUID challengerId, UUID targetId, long requestTime, int rounds, String arenaName) {
        this.challengerId = challengerId;
        this.targetId = targetId;
        this.requestTime = requestTime;
        this.rounds = rounds;
        this.arenaName = arenaName;
    }

    public UUID getChallengerId() {
        return challengerId;
    }

    public UUID getTargetId() {
        return targetId;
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

    /**
     * Strictly greater than: with requestTime 1000 and timeout 30000, currentTime 31000 is not yet
     * expired, while 31001 is.
     */
    public boolean isExpired(long currentTime, long timeoutMs) {
        return currentTime - requestTime > timeoutMs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DuelRequest that = (DuelRequest) obj;
        // All five fields take part, with the arena compared null-safely. Two otherwise identical
        // requests made at different times are therefore distinct.
        return requestTime == that.requestTime &&
               rounds == that.rounds &&
               challengerId.equals(that.challengerId) &&
               targetId.equals(that.targetId) &&
               (arenaName != null ? arenaName.equals(that.arenaName) : that.arenaName == null);
    }

    @Override
    public int hashCode() {
        int result = challengerId.hashCode();
        result = 31 * result + targetId.hashCode();
        // The 64-bit time is folded into an int by XOR-ing its high and low halves. hashCode uses
        // the same fields as equals, so equal requests always hash alike.
        result = 31 * result + (int) (requestTime ^ (requestTime >>> 32));
        result = 31 * result + rounds;
        result = 31 * result + (arenaName != null ? arenaName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DuelRequest{" +
                "challengerId=" + challengerId +
                ", targetId=" + targetId +
                ", requestTime=" + requestTime +
                ", rounds=" + rounds +
                ", arenaName='" + arenaName + '\'' +
                '}';
    }
}
