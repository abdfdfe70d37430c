/*
 * Sends chat from players in party-chat mode to their party only, and clears party state when any
 * player quits.
 */
package org.prideza.AzDuels.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.PartyManager;

public class PartyListener implements Listener {

    private final AzDuels plugin;
    private final PartyManager partyManager;

    public PartyListener(AzDuels plugin) {
        this.plugin = plugin;
        this.partyManager = plugin.getPartyManager();
    }

    /**
     * HIGHEST runs after other chat listeners. Chat events can fire off the main thread, so
     * sendPartyMessage may run there.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (partyManager.isInPartyChat(event.getPlayer())) {
            // Cancelling keeps the message out of public chat.
            event.setCancelled(true);
            partyManager.sendPartyMessage(event.getPlayer(), event.getMessage());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs on every quit, whether or not the player is in a party.
        partyManager.cleanupPlayer(event.getPlayer());
    }
}
