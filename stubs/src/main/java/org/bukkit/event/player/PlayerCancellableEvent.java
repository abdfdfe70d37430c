// Part of the stand-in for the Bukkit API: a player event with a cancel flag.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerCancellableEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerCancellableEvent(Player player) {
        super(player);
    }

    public PlayerCancellableEvent(Player player, boolean async) {
        super(player, async);
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
