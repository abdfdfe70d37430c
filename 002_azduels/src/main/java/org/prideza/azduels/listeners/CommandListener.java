/*
 * Stops a player who is in a duel from running chat commands, with a few exceptions. The handler
 * gives up at once for anyone not in a duel. It lets through commands starting with /leavefight,
 * and lets operators through for commands starting with /ds or /duel. It cancels everything else
 * and sends the player the localized blocked-commands message.
 */
package org.prideza.azduels.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.managers.DuelManager;
import org.prideza.azduels.utils.MessageUtil;

public class CommandListener implements Listener {
    
    private final AzDuels plugin;
    private final DuelManager duelManager;
    
    public CommandListener(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
    }
    
    /**
     * HIGHEST runs after the lower priorities, so this cancel outranks any earlier listener's
     * decision.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // The message is lowercased, so the prefix checks ignore case. Because they are plain
        // prefix matches, "/duels" also passes the "/duel" check.
        String command = event.getMessage().toLowerCase();
        
        // Check if player is in a duel
        if (!duelManager.isInDuel(player.getUniqueId())) {
            return;
        }
        
        // Allow /leavefight command
        if (command.startsWith("/leavefight")) {
            return;
        }
        
        // Allow OP players to use admin commands
        if (player.isOp() && (command.startsWith("/ds") || command.startsWith("/duel"))) {
            return;
        }
        
        // Block all other commands
        event.setCancelled(true);
        MessageUtil.sendMessage(player, plugin.getLanguageManager().getMessage("duel.commands-blocked"));
    }
}
