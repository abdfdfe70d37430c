package org.prideza.azduels.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.prideza.azduels.AzDuels;

/**
 * /delsign: the same as /ds delsign, with the same admin permission check.
 */
public class DelSignCommand implements CommandExecutor, TabCompleter {

    private final AdminCommand adminCommand;

    public DelSignCommand(AzDuels plugin) {
        this.adminCommand = new AdminCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return adminCommand.onCommand(sender, command, label, new String[]{"delsign"});
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The sign is the one being looked at, so there is nothing to complete.
        return new ArrayList<>();
    }
}
