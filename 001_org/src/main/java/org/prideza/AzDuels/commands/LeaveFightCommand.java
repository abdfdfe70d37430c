package org.prideza.AzDuels.commands;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.managers.FFAManager;
import org.prideza.AzDuels.managers.PartyDuelManager;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Command for players to leave fights/duels
 * Handles duel forfeits, party duel leader forfeits, spectators and FFA
 */
public class LeaveFightCommand implements CommandExecutor {
    
    private final AzDuels plugin;
    private final DuelManager duelManager;
    private final PartyDuelManager partyDuelManager;
    private final FFAManager ffaManager;

    public LeaveFightCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        this.partyDuelManager = plugin.getPartyDuelManager();
        this.ffaManager = plugin.getFFAManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        
        // Check if player is in a duel
        if (duelManager.isInDuel(player)) {
            handleDuelLeave(player);
            return true;
        }

        // Check if player is in a party duel
        if (partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            handlePartyDuelLeave(player);
            return true;
        }

        // Check if player is in FFA
        if (ffaManager.isPlayerInFFA(player)) {
            ffaManager.leaveFFA(player);
            return true;
        }

        // Player is not in any fight
        MessageUtils.sendError(player, "You are not in any fight!");
        return true;
    }

    private void handleDuelLeave(Player player) {
        if (!duelManager.isInDuel(player)) {
            MessageUtils.sendError(player, "You are not in a duel!");
            return;
        }

        // Get the duel and opponent
        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        // The duel record can be missing even when isInDuel reports true. In that case nothing is
        // ended.
        if (duel == null) {
            MessageUtils.sendError(player, "Could not find your duel!");
            return;
        }

        // Find the opponent
        UUID opponentId = duel.getPlayer1Id().equals(player.getUniqueId()) ? 
            duel.getPlayer2Id() : duel.getPlayer1Id();
        Player opponent = Bukkit.getPlayer(opponentId);
        
        // An offline opponent cannot be named as winner, so the duel is stopped without one.
        if (opponent != null) {
            // End the duel with opponent as winner; leaving counts towards a duel ban
            plugin.getPunishmentManager().handleDuelLeave(player);
            duelManager.endDuel(duel.getDuelId(), opponent, player);
            
            // Send messages
            MessageUtils.sendError(player, "You have forfeited the duel!");
            MessageUtils.sendSuccess(opponent, player.getName() + " has forfeited the duel! You win!");
            
            // Broadcast to all players
            String message = ChatColor.GOLD + "[DUEL] " + ChatColor.GREEN + opponent.getName() + 
                           ChatColor.GRAY + " won against " + ChatColor.RED + player.getName() + 
                           ChatColor.GRAY + " by forfeit!";
            Bukkit.broadcastMessage(message);
        } else {
            // Opponent is offline, just end the duel
            duelManager.forceStopDuel(player, player.getName());
            MessageUtils.sendNeutral(player, "You have left the duel.");
        }
    }

    private void handlePartyDuelLeave(Player player) {
        // Spectators are handled before the leader check, so a spectating party leader only stops
        // watching.
        if (partyDuelManager.isPlayerSpectator(player.getUniqueId())) {
            // Spectator leaving - just remove from spectating
            partyDuelManager.removePlayerFromSpectator(player);
            MessageUtils.sendNeutral(player, "You have stopped spectating the party duel.");
        } else {
            // Not a spectator - only the party leader may forfeit the party duel
            Party party = plugin.getPartyManager().getPlayerParty(player);
            // Members who are not leaders, and players with no party, are refused. Only the
            // leader's leave ends the duel for the whole party.
            if (party != null && party.isLeader(player.getUniqueId())) {
                // The forfeit reuses the quit handling rather than a separate forfeit path.
                partyDuelManager.handlePlayerQuit(player);
                MessageUtils.sendError(player, "Your party has forfeited the duel!");
            } else {
                MessageUtils.sendError(player, "Only the party leader or spectators can use /leavefight during party duels!");
            }
        }
    }
}
