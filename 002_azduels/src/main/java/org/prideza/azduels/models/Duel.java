/*
 * Records a single match between two player UUIDs, with a kit name, an arena, a bet and a set of
 * spectator UUIDs. The started and finished flags are set on their own, so isActive is true only
 * after setStarted(true) and before setFinished(true). A countdown task can be stored here for
 * callers to get back later. The spectator set is handed out as is, so changes callers make to it
 * change this duel's state.
 */
package org.prideza.azduels.models;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

public class Duel {
    private UUID player1;
    private UUID player2;
    private String kit;
    private Arena arena;
    private double bet;
    private boolean started;
    private boolean finished;
    private UUID winner;
    private BukkitTask countdownTask;
    private Set<UUID> spectators;

    /**
     * A new duel is neither started nor finished and has no spectators. Both player UUIDs must be
     * non-null, because getOpponent and hasPlayer call equals on them.
     */
    public Duel(UUID player1, UUID player2, String kit, Arena arena, double bet) {
        this.player1 = player1;
        this.player2 = player2;
        this.kit = kit;
        this.arena = arena;
        this.bet = bet;
        this.started = false;
        this.finished = false;
        this.spectators = new HashSet<>();
    }

    public UUID getPlayer1() {
        return player1;
    }

    public UUID getPlayer2() {
        return player2;
    }

    /**
     * A UUID that matches neither player gets null, so callers must check the result before using
     * it.
     */
    public UUID getOpponent(UUID player) {
        if (player1.equals(player)) return player2;
        if (player2.equals(player)) return player1;
        return null;
    }

    public boolean hasPlayer(UUID player) {
        return player1.equals(player) || player2.equals(player);
    }

    public String getKit() {
        return kit;
    }

    public Arena getArena() {
        return arena;
    }

    public double getBet() {
        return bet;
    }

    // Fighting: the countdown is over and no one has won yet
    public boolean isActive() {
        return started && !finished;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setWinner(UUID winner) {
        this.winner = winner;
    }

    public BukkitTask getCountdownTask() {
        return countdownTask;
    }

    public void setCountdownTask(BukkitTask countdownTask) {
        this.countdownTask = countdownTask;
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<UUID> getSpectators() {
        return spectators;
    }

    /**
     * The HashSet ignores a UUID that is already present, and removing an absent one does nothing.
     */
    public void addSpectator(UUID spectator) {
        spectators.add(spectator);
    }

    public void removeSpectator(UUID spectator) {
        spectators.remove(spectator);
    }
}
