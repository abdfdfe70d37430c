/*
 * Handles an admin-only update command that prints help, checks for updates, shows version details
 * or flips an update-notification setting in the plugin config. The constructor captures the
 * plugin's update manager once. Execution and tab completion apply the same permission gate before
 * doing anything.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.UpdateManager;

/**
 * Command for manual update checks - shows SpigotMC/Modrinth links
 */
public class UpdateCommand implements CommandExecutor, TabCompleter {
    
    private final AzDuels plugin;
    /**
     * Fetched once in the constructor, so the plugin must have built its update manager before
     * this command is created.
     */
    private final UpdateManager updateManager;
    
    public UpdateCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.updateManager = plugin.getUpdateManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand sits behind this check; returning true stops the server from also
        // printing the command's usage text.
        if (!sender.hasPermission("azduels.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage("§6=== AzDuels Update Manager ===");
            sender.sendMessage("§e/azupdate check §7- Check for updates");
            sender.sendMessage("§e/azupdate info §7- Show current version info");
            sender.sendMessage("§e/azupdate toggle §7- Toggle update notifications");
            return true;
        }
        
        // Lower-casing lets "CHECK" or "Check" match; any arguments after the first are ignored.
        switch (args[0].toLowerCase()) {
            case "check":
                sender.sendMessage("§eChecking for updates...");
                // The sender is passed on so the update manager can report its result to whoever
                // ran the command.
                updateManager.checkForUpdates(sender);
                break;
                
            case "info":
                sender.sendMessage("§6=== AzDuels Version Info ===");
                sender.sendMessage("§eCurrent Version: §f" + plugin.getDescription().getVersion());
                sender.sendMessage("§eSpigotMC: §bhttps://www.spigotmc.org/resources/azduels.118234/");
                sender.sendMessage("§eModrinth: §bhttps://modrinth.com/plugin/azduels");
                break;
                
            case "toggle":
                // A missing key counts as enabled, so the first toggle on a fresh config writes
                // false and reports "disabled".
                boolean enabled = plugin.getConfig().getBoolean("updater.enabled", true);
                plugin.getConfig().set("updater.enabled", !enabled);
                // Saving writes the flipped value to disk so it persists beyond the in-memory
                // config.
                plugin.saveConfig();
                sender.sendMessage("§eUpdate notifications " + (!enabled ? "§aenabled" : "§cdisabled") + "§e!");
                break;
                
            default:
                sender.sendMessage("§cUnknown subcommand! Use /azupdate for help.");
                break;
        }
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Non-admins get an empty list, so subcommand names stay hidden from them.
        if (!sender.hasPermission("azduels.admin")) {
            return completions;
        }
        
        if (args.length == 1) {
            String[] subCommands = {"check", "info", "toggle"};
            for (String subCommand : subCommands) {
                // This is a case-insensitive prefix match: "T" yields "toggle", and an empty first
                // argument yields all three names.
                if (subCommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(subCommand);
                }
            }
        }
        
        return completions;
    }
}
