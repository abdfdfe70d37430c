package org.prideza.azduels.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;

/**
 * Shortcut for the queue: /queue <kit> [bet] forwards to /duel queue, and /queue leave to
 * /duel leave.
 */
public class QueueCommand implements CommandExecutor {

    private final AzDuels plugin;
    private final DuelCommand duelCommand;

    public QueueCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.duelCommand = new DuelCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("error.player-only"));
            return true;
        }

        String[] newArgs;
        if (args.length > 0 && args[0].equalsIgnoreCase("leave")) {
            newArgs = new String[]{"leave"};
        } else {
            // Forward to DuelCommand with "queue" as first arg
            newArgs = new String[args.length + 1];
            newArgs[0] = "queue";
            System.arraycopy(args, 0, newArgs, 1, args.length);
        }

        return duelCommand.onCommand(sender, command, label, newArgs);
    }
}
