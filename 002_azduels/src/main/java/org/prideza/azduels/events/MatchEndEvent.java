/*
 * Bukkit event fired with a finished duel. It carries the Duel, the winner's UUID and the Arena.
 * The player UUIDs and kit name are read from the Duel each time their getters are called.
 */
package org.prideza.azduels.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Duel;

public class MatchEndEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Duel duel;
    private final UUID winner;
    private final Arena arena;

    public MatchEndEvent(Duel duel, UUID winner, Arena arena) {
        this.duel = duel;
        this.winner = winner;
        this.arena = arena;
    }

    public Duel getDuel() { return duel; }
    public UUID getWinner() { return winner; }
    public Arena getArena() { return arena; }
    public UUID getPlayer1() { return duel.getPlayer1(); }
    public UUID getPlayer2() { return duel.getPlayer2(); }
    public String getKit() { return duel.getKit(); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /**
     * Bukkit finds listeners through this static method. It returns the same list as getHandlers,
     * so registration and dispatch share one HandlerList for every MatchEndEvent.
     */
    public static HandlerList getHandlerList() { return handlers; }
}
