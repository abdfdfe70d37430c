/*
 * Handles forfeiting a running duel: the sender loses and the other duelist is named winner. The
 * sender, the opponent and every online spectator get a message before the duel manager ends the
 * duel. Only a player in a duel that reports itself active can forfeit.
 */
package org.prideza.azduels.commands;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Duel;

public class LeaveFightCommand implements CommandExecutor{

    private AzDuels plugin;

    public LeaveFightCommand(AzDuels plugin){
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)){
            sender.sendMessage(plugin.getLanguageManager().getMessage("error.player-only"));
            return true;
        }

        Player player = (Player) sender;
        Duel duel = plugin.getDuelManager().getDuel(player.getUniqueId());

        if(duel == null){
            player.sendMessage(plugin.getLanguageManager().getMessage("error.not-in-duel"));
            return true;
        }

        if(!duel.isActive()){
            player.sendMessage(plugin.getLanguageManager().getMessage("error.duel-not-active"));
            return true;
        }

        // Determine who wins
        Player opponent = null;
        if (duel.getPlayer1().equals(player.getUniqueId())){
            opponent = plugin.getServer().getPlayer(duel.getPlayer2());
        } else if (duel.getPlayer2().equals(player.getUniqueId())){
            opponent = plugin.getServer().getPlayer(duel.getPlayer1());
        }

        // Send leave messages
        player.sendMessage(plugin.getLanguageManager().getMessage("duel.forfeit-self"));

        if (opponent != null && opponent.isOnline()){
            opponent.sendMessage(plugin.getLanguageManager().getMessage("duel.forfeit-opponent", "player", player.getName()));
        }

        // Spectators who are offline are skipped.
        for(UUID spectatorUUID : duel.getSpectators())    {
            Player spectator = plugin.getServer().getPlayer(spectatorUUID);
            if (spectator != null && spectator.isOnline()){
                spectator.sendMessage(plugin.getLanguageManager().getMessage("duel.forfeit-spectator", "player", player.getName()));
            }
        }
        //End the duel
        UUID winner = null;
        if (opponent != null){
            winner = opponent.getUniqueId();
        }
        plugin.getDuelManager().endDuel(duel, winner);

        return true;

    }
}
