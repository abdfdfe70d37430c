/*
 * Makes /spectate behave like /duel spectate by putting spectate in front of the arguments. Both
 * execution and tab completion go to a DuelCommand built in the constructor.
 */
package org.prideza.azduels.commands;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;

/**
 * Alias command for /spectate that forwards to /duel spectate
 */
public class SpectateAliasCommand implements CommandExecutor, TabCompleter {

    private final AzDuels plugin;
    private final DuelCommand duelCommand;

    public SpectateAliasCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.duelCommand = new DuelCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        // Forward to DuelCommand with "spectate" as first arg
        String[] newArgs = new String[args.length + 1];
        newArgs[0] = "spectate";
        System.arraycopy(args, 0, newArgs, 1, args.length);
        
        return duelCommand.onCommand(sender, command, label, newArgs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Forward to DuelCommand with "spectate" as first arg
        String[] newArgs = new String[args.length + 1];
        newArgs[0] = "spectate";
        System.arraycopy(args, 0, newArgs, 1, args.length);
        
        return duelCommand.onTabComplete(sender, command, alias, newArgs);
    }
}
