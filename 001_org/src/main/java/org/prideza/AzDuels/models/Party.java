package org.prideza.AzDuels.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A party: its name as typed, its leader, its members in join order (the leader first) and the
 * players invited to it. The size limit is kept by PartyManager, not here.
 */
public class Party {
    private final String name;
    private UUID leader;
    private final Set<UUID> members;
    private final Set<UUID> invitations;
    private final long createdTime;

    public Party(String name, UUID leader) {
        this.name = name;
        this.leader = leader;
        this.members = new LinkedHashSet<>();
        this.members.add(leader);
        this.invitations = new HashSet<>();
        this.createdTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    public boolean isLeader(UUID playerId) {
        return leader.equals(playerId);
    }

    public boolean isMember(UUID playerId) {
        return members.contains(playerId);
    }

    /**
     * A copy in join order, so callers may change membership while they walk it.
     */
    public Set<UUID> getMembers() {
        return new LinkedHashSet<>(members);
    }

    public List<UUID> getMembersList() {
        return new ArrayList<>(members);
    }

    public int getSize() {
        return members.size();
    }

    /**
     * Joining uses up the player's invitation, so a later invite to them is not refused as a
     * duplicate.
     */
    public void addMember(UUID playerId) {
        members.add(playerId);
        invitations.remove(playerId);
    }

    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }

    public boolean hasInvitation(UUID playerId) {
        return invitations.contains(playerId);
    }

    public void addInvitation(UUID playerId) {
        invitations.add(playerId);
    }

    public void removeInvitation(UUID playerId) {
        invitations.remove(playerId);
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
