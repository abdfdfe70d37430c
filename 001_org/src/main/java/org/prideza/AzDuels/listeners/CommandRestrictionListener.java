package org.prideza.AzDuels.listeners;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.managers.FFAManager;
import org.prideza.AzDuels.managers.PartyDuelManager;
import org.prideza.AzDuels.managers.PartyManager;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Listener to restrict commands based on player state
 */
public class CommandRestrictionListener implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;
    private final FFAManager ffaManager;
    private final PartyDuelManager partyDuelManager;
    private final PartyManager partyManager;

    // Commands that should be blocked for specific states
    private final List<String> adminCommands = Arrays.asList("dueladmin", "da", "dueladm", "azduelsadmin");
    /**
     * All these lists are matched against the first word of the lowercased command only. Each
     * alias must appear here; a namespaced form such as "plugin:duel" is matched without its prefix.
     */
    private final List<String> ffaCommands = Arrays.asList("ffa", "ffajoin", "ffaleave", "ffalist");
    private final List<String> duelCommands = Arrays.asList("duel", "d", "duels", "challenge", "accept", "deny");
    private final List<String> partyCommands = Arrays.asList("party", "p", "partyduel", "pd", "pduel");

    public CommandRestrictionListener(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        this.ffaManager = plugin.getFFAManager();
        this.partyDuelManager = plugin.getPartyDuelManager();
        this.partyManager = plugin.getPartyManager();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Example: "/Duel Steve" becomes "duel steve", giving the base command "duel".
        String command = event.getMessage().toLowerCase().substring(1); // Remove the '/'
        String[] args = command.split(" ");
        String baseCommand = args[0].substring(args[0].indexOf(':') + 1);

        // Admins can always use admin commands
        if (player.hasPermission("azduels.admin") && adminCommands.contains(baseCommand)) {
            return;
        }

        // Check player states
        boolean isInFFA = ffaManager.isPlayerInFFA(player);
        boolean isInDuel = duelManager.isPlayerInDuel(player.getUniqueId());
        boolean isInPartyDuel = partyDuelManager.isPlayerInPartyDuel(player.getUniqueId());
        boolean isInParty = partyManager.isInParty(player);

        // Players in FFA cannot use duel or party commands
        if (isInFFA) {
            if (duelCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use duel commands while in FFA! Use /ffa leave first.");
                return;
            }

            if (partyCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use party commands while in FFA! Use /ffa leave first.");
                return;
            }
        }

        // Players in duels cannot use FFA or party commands
        if (isInDuel) {
            if (ffaCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use FFA commands while in a duel! Finish your duel first.");
                return;
            }

            if (partyCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use party commands while in a duel! Finish your duel first.");
                return;
            }
        }

        // Players in party duels cannot use FFA or duel commands
        if (isInPartyDuel) {
            // Party-duel players are not blocked from party commands here, only from FFA and duel
            // commands.
            if (ffaCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use FFA commands while in a party duel! Finish your party duel first.");
                return;
            }

            if (duelCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use duel commands while in a party duel! Finish your party duel first.");
                return;
            }
        }

        // Players in parties (but not in party duels) cannot use FFA
        if (isInParty && !isInPartyDuel) {
            if (ffaCommands.contains(baseCommand)) {
                event.setCancelled(true);
                MessageUtils.sendError(player, "You cannot use FFA commands while in a party! Leave the party first with /party leave.");
                return;
            }
        }
    }

}
