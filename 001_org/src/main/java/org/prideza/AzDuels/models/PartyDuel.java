/*
 * Holds the live state of one duel between two teams: fixed member lists, per-player kill and
 * death counts, who is still alive in the current round, and the running score. Callers record
 * kills and deaths as fights happen and check isRoundComplete to see when one side is wiped out.
 * They then credit that side with addScoreToParty1 or addScoreToParty2, and call nextRound while
 * hasMoreRounds holds. isMatchComplete and the winner and loser getters read the final result.
 * Member lists are copied in and out, so changing a caller's list never changes the duel's teams.
 */
package org.prideza.AzDuels.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PartyDuel {
    private final UUID duelId;
    private final String party1Name;
    private final String party2Name;
    private final List<UUID> party1Members;
    private final List<UUID> party2Members;
    private final long startTime;
    private final int totalRounds;
    private int currentRound;
    private int party1Score;
    private int party2Score;
    private boolean isRoundBased;
    /**
     * Set only through setBetAmount, which also keeps hasBet in step; it starts at 0.0 with no
     * bet.
     */
    private double betAmount;
    private boolean hasBet;
    private String arenaName;
    private String kitName;
    private final DuelType duelType;
    
    /**
     * Both maps start with a zero entry for every member, but addKill and addDeath also create
     * entries for ids outside the teams.
     */
    private final Map<UUID, Integer> playerKills;
    private final Map<UUID, Integer> playerDeaths;
    /**
     * Holds the players still standing in the current round; addDeath removes them and nextRound
     * refills it with every member.
     */
    private final Set<UUID> alivePlayers;
    
    /**
     * Team sizes a duel can have, where each constant stores the number of players on one side.
     */
    public enum DuelType {
        ONE_V_ONE(1),
        TWO_V_TWO(2),
        FOUR_V_FOUR(4);
        
        private final int playersPerSide;
        
        DuelType(int playersPerSide) {
            this.playersPerSide = playersPerSide;
        }
        
        public int getPlayersPerSide() {
            return playersPerSide;
        }

        /** The short form players type and read, for example "2v2". */
        public String getLabel() {
            return playersPerSide + "v" + playersPerSide;
        }
        
        /**
         * Only the sizes 1, 2 and 4 map to a constant, so fromSize(3) throws
         * IllegalArgumentException rather than returning null.
         */
        public static DuelType fromSize(int size) {
            switch (size) {
                case 1: return ONE_V_ONE;
                case 2: return TWO_V_TWO;
                case 4: return FOUR_V_FOUR;
                default: throw new IllegalArgumentException("Invalid duel size: " + size);
            }
        }
    }
    
    /**
     * A single-round duel: it delegates with totalRounds 1, so isRoundBased is false and
     * isMatchComplete is true from the start.
     */
    public PartyDuel(UUID duelId, String party1Name, String party2Name, 
                    List<UUID> party1Members, List<UUID> party2Members, 
                    long startTime, DuelType duelType) {
        this(duelId, party1Name, party2Name, party1Members, party2Members, 
             startTime, 1, duelType);
    }
    
    public PartyDuel(UUID duelId, String party1Name, String party2Name, 
                    List<UUID> party1Members, List<UUID> party2Members, 
                    long startTime, int totalRounds, DuelType duelType) {
        this.duelId = duelId;
        this.party1Name = party1Name;
        this.party2Name = party2Name;
        this.party1Members = new ArrayList<>(party1Members);
        this.party2Members = new ArrayList<>(party2Members);
        this.startTime = startTime;
        this.totalRounds = totalRounds;
        this.currentRound = 1;
        this.party1Score = 0;
        this.party2Score = 0;
        // Any value above 1 switches on best-of scoring; 1, 0 or a negative count all give a
        // one-shot duel.
        this.isRoundBased = totalRounds > 1;
        this.betAmount = 0.0;
        this.hasBet = false;
        this.arenaName = null;
        this.kitName = null;
        this.duelType = duelType;
        
        this.playerKills = new HashMap<>();
        this.playerDeaths = new HashMap<>();
        this.alivePlayers = new HashSet<>();
        
        initializePlayerStats();
    }
    
    /**
     * Seeds zero kills, zero deaths and alive status for both teams; a player listed in both teams
     * gets a single entry in each map and set.
     */
    private void initializePlayerStats() {
        for (UUID playerId : party1Members) {
            playerKills.put(playerId, 0);
            playerDeaths.put(playerId, 0);
            alivePlayers.add(playerId);
        }
        for (UUID playerId : party2Members) {
            playerKills.put(playerId, 0);
            playerDeaths.put(playerId, 0);
            alivePlayers.add(playerId);
        }
    }
    
    public UUID getDuelId() {
        return duelId;
    }
    
    public String getParty1Name() {
        return party1Name;
    }
    
    public String getParty2Name() {
        return party2Name;
    }
    
    public List<UUID> getParty1Members() {
        return new ArrayList<>(party1Members);
    }
    
    public List<UUID> getParty2Members() {
        return new ArrayList<>(party2Members);
    }
    
    /**
     * Team 1 comes first, then team 2, so a player listed in both teams appears twice.
     */
    public List<UUID> getAllPlayers() {
        List<UUID> allPlayers = new ArrayList<>(party1Members);
        allPlayers.addAll(party2Members);
        return allPlayers;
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
     * Advances the round counter and revives every member, while kills, deaths and scores carry
     * over. It does not check totalRounds, so the caller should consult hasMoreRounds first.
     */
    public void nextRound() {
        currentRound++;
        alivePlayers.clear();
        alivePlayers.addAll(party1Members);
        alivePlayers.addAll(party2Members);
    }
    
    public int getParty1Score() {
        return party1Score;
    }
    
    public int getParty2Score() {
        return party2Score;
    }
    
    public boolean isRoundBased() {
        return isRoundBased;
    }
    
    public double getBetAmount() {
        return betAmount;
    }
    
    /**
     * hasBet becomes true only for a positive amount, so 0 or a negative value clears it.
     */
    public void setBetAmount(double betAmount) {
        this.betAmount = betAmount;
        this.hasBet = betAmount > 0;
    }
    
    public boolean hasBet() {
        return hasBet;
    }
    
    public String getArenaName() {
        return arenaName;
    }
    
    public void setArena(String arenaName) {
        this.arenaName = arenaName;
    }
    
    public String getKit() {
        return kitName;
    }
    
    public void setKit(String kitName) {
        this.kitName = kitName;
    }
    
    public DuelType getDuelType() {
        return duelType;
    }
    
    public boolean hasPlayer(UUID playerId) {
        return party1Members.contains(playerId) || party2Members.contains(playerId);
    }
    
    public boolean isParty1Member(UUID playerId) {
        return party1Members.contains(playerId);
    }
    
    public boolean isParty2Member(UUID playerId) {
        return party2Members.contains(playerId);
    }
    
    /**
     * Returns a copy of the other team, or an empty list for a player in neither team; party 1 is
     * checked first.
     */
    public List<UUID> getOpposingTeam(UUID playerId) {
        if (isParty1Member(playerId)) {
            return getParty2Members();
        } else if (isParty2Member(playerId)) {
            return getParty1Members();
        }
        return new ArrayList<>();
    }
    
    /**
     * List.remove(Object) drops only the first occurrence, so the caller is excluded once from a
     * copy of their own team.
     */
    public List<UUID> getTeammates(UUID playerId) {
        if (isParty1Member(playerId)) {
            List<UUID> teammates = new ArrayList<>(party1Members);
            teammates.remove(playerId);
            return teammates;
        } else if (isParty2Member(playerId)) {
            List<UUID> teammates = new ArrayList<>(party2Members);
            teammates.remove(playerId);
            return teammates;
        }
        return new ArrayList<>();
    }
    
    /**
     * Counts kills only; it does not touch alive status or the team score.
     */
    public void addKill(UUID playerId) {
        playerKills.put(playerId, playerKills.getOrDefault(playerId, 0) + 1);
    }
    
    /**
     * Recording a death also takes the player out of the current round, which is what
     * isRoundComplete later reads.
     */
    public void addDeath(UUID playerId) {
        playerDeaths.put(playerId, playerDeaths.getOrDefault(playerId, 0) + 1);
        alivePlayers.remove(playerId);
    }
    
    public int getPlayerKills(UUID playerId) {
        return playerKills.getOrDefault(playerId, 0);
    }
    
    public int getPlayerDeaths(UUID playerId) {
        return playerDeaths.getOrDefault(playerId, 0);
    }
    
    public boolean isPlayerAlive(UUID playerId) {
        return alivePlayers.contains(playerId);
    }
    
    public Set<UUID> getAlivePlayers() {
        return new HashSet<>(alivePlayers);
    }
    
    /**
     * Keeps team order and includes only members still in the alive set.
     */
    public List<UUID> getAliveParty1Members() {
        return party1Members.stream()
                .filter(alivePlayers::contains)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }
    
    public List<UUID> getAliveParty2Members() {
        return party2Members.stream()
                .filter(alivePlayers::contains)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }
    
    public void addScoreToParty1() {
        party1Score++;
    }
    
    public void addScoreToParty2() {
        party2Score++;
    }
    
    /**
     * Needs a strict majority of totalRounds. For example, 3 rounds give 3/2+1 = 2 wins and 4
     * rounds give 4/2+1 = 3. A non-round-based duel counts as complete at once, whatever the
     * score.
     */
    public boolean isMatchComplete() {
        if (!isRoundBased) {
            return true;
        }
        
        int roundsToWin = (totalRounds / 2) + 1;
        return party1Score >= roundsToWin || party2Score >= roundsToWin;
    }
    
    /**
     * With 3 rounds and a score of 2-0 after round 2, the match is already complete, so this
     * returns false even though currentRound 2 is below 3.
     */
    public boolean hasMoreRounds() {
        return currentRound < totalRounds && !isMatchComplete();
    }
    
    public String getScoreString() {
        return party1Score + "-" + party2Score;
    }
    
    /**
     * Gives the first listed member of the team with the higher score, and null while the match is
     * open or on a tie.
     */
    public UUID getWinningPartyLeader() {
        if (!isMatchComplete()) {
            return null;
        }
        
        if (party1Score > party2Score) {
            return party1Members.get(0);
        } else if (party2Score > party1Score) {
            return party2Members.get(0);
        }
        return null; 
    }
    
    /**
     * Empty while the match is still open or when the scores are level; otherwise a copy of the
     * higher-scoring team.
     */
    public List<UUID> getWinningPartyMembers() {
        if (!isMatchComplete()) {
            return new ArrayList<>();
        }
        
        if (party1Score > party2Score) {
            return getParty1Members();
        } else if (party2Score > party1Score) {
            return getParty2Members();
        }
        return new ArrayList<>();
    }
    
    /**
     * Mirrors getWinningPartyMembers and returns the lower-scoring team, with the same empty
     * result for an open match or a tie.
     */
    public List<UUID> getLosingPartyMembers() {
        if (!isMatchComplete()) {
            return new ArrayList<>();
        }
        
        if (party1Score > party2Score) {
            return getParty2Members();
        } else if (party2Score > party1Score) {
            return getParty1Members();
        }
        return new ArrayList<>();
    }
    
    /**
     * True once either side has no one left alive, including the case where both sides are wiped
     * out.
     */
    public boolean isRoundComplete() {
        return getAliveParty1Members().isEmpty() || getAliveParty2Members().isEmpty();
    }
    
    /**
     * The whole surviving team is returned, dead members included. If both sides died, neither has
     * a survivor and the list is empty.
     */
    public List<UUID> getRoundWinners() {
        if (!isRoundComplete()) {
            return new ArrayList<>();
        }
        
        if (!getAliveParty1Members().isEmpty()) {
            return getParty1Members();
        } else if (!getAliveParty2Members().isEmpty()) {
            return getParty2Members();
        }
        return new ArrayList<>();
    }
    
    @Override
    public String toString() {
        return "PartyDuel{" +
                "duelId=" + duelId +
                ", party1='" + party1Name + '\'' +
                ", party2='" + party2Name + '\'' +
                ", type=" + duelType +
                ", round=" + currentRound + "/" + totalRounds +
                ", score=" + getScoreString() +
                ", arena='" + arenaName + '\'' +
                '}';
    }
}
