/*
 * Records one duel invitation from a sender to a target for a kit and bet amount, stamped with its
 * creation time so it can later be judged expired.
 */
package org.prideza.azduels.models;

import java.util.UUID;

public class DuelRequest {
    private UUID sender;
    private UUID target;
    private String kit;
    private double bet;
    private long timestamp;

    public DuelRequest(UUID sender, UUID target, String kit, double bet) {
        this.sender = sender;
        this.target = target;
        this.kit = kit;
        this.bet = bet;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getSender() {
        return sender;
    }

    public UUID getTarget() {
        return target;
    }

    public String getKit() {
        return kit;
    }

    public double getBet() {
        return bet;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Compares wall-clock milliseconds on each call: exactly 60000 ms after creation still counts
     * as valid, and only a later call counts as expired.
     */
    public boolean isExpired() {
        // Request expires after 60 seconds
        return System.currentTimeMillis() - timestamp > 60000;
    }
}
