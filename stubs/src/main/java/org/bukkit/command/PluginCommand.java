// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a plugin.yml command with its executor
// and tab completer. An executor that is also a TabCompleter completes, as in Bukkit.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // With no executor set this gives false, while Bukkit's PluginCommand starts with its
        // owning plugin as executor.
        if (executor == null) return false;
        // An exception from the executor passes through unchanged here, where Bukkit wraps it in a
        // CommandException.
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer
                : executor instanceof TabCompleter t ? t : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        // The fallback lists every online player whose name starts with the last argument,
        // unsorted and with no check that the sender can see them, unlike Bukkit.
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        }
        return names;
    }
}
