/*
 * A waiting line for one kit at one bet amount; kit and bet are fixed at construction, and only
 * the player list changes, kept in join order with no duplicate check in addPlayer.
 */
package org.prideza.azduels.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Queue {
    private String kit;
    private double bet;
    private List<UUID> players;

    public Queue(String kit, double bet) {
        this.kit = kit;
        this.bet = bet;
        this.players = new ArrayList<>();
    }

    // The key QueueManager files this queue under
    public String getIdentifier() {
        // Example: kit "nodebuff" with bet 100 gives "nodebuff:100.0", since a Java double prints
        // with a fractional part.
        return kit + ":" + bet;
    }

    public String getKit() {
        return kit;
    }

    public double getBet() {
        return bet;
    }

    public List<UUID> getPlayers() {
        return players;
    }

    public void addPlayer(UUID player) {
        players.add(player);
    }

    public void removePlayer(UUID player) {
        players.remove(player);
    }

    public int getSize() {
        return players.size();
    }
}
