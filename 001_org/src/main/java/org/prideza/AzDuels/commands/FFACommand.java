/*
 * Routes /ffa and its alias forms to FFAManager, or to FFAGUI for the arena selector. Both
 * onCommand and onTabComplete first pass the arguments through withAliasSubcommand, so "/ffajoin
 * x" is handled exactly like "/ffa join x". Join takes an optional arena name, leave first checks
 * that the player is in FFA, and list prints each available arena with its player count. Tab
 * completion offers the subcommands for the first word and arena names for the second word after
 * join.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.FFAManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * /ffa join [arena], /ffa leave, /ffa list. Join without an arena opens the FFA arena selector.
 * The aliases /ffajoin, /ffaleave and /ffalist stand for the matching subcommand.
 */
public class FFACommand implements CommandExecutor, TabCompleter {

    private final AzDuels plugin;
    private final FFAManager ffaManager;

    public FFACommand(AzDuels plugin) {
        this.plugin = plugin;
        // The manager is fetched once, here, so the plugin must create its FFAManager before it
        // builds this command.
        this.ffaManager = plugin.getFFAManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;
        // After the rewrite, "/ffaleave" with no words becomes ["leave"], so args is empty only
        // for a bare "/ffa" or for a label that takes no subcommand.
        args = withAliasSubcommand(label, args);

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "join":
                if (args.length < 2) {
                    // FFAGUI says itself when there is no FFA arena.
                    plugin.getFFAGUI().openFFAArenaSelector(player);
                } else {
                    // Only args[1] is passed, exactly as typed, so "/ffa join arena extra" ignores
                    // "extra".
                    ffaManager.joinFFA(player, args[1]);
                }
                break;
            case "leave":
                // A player outside FFA gets an error here and leaveFFA is never called for them.
                if (!ffaManager.isPlayerInFFA(player)) {
                    MessageUtils.sendError(player, "You are not in an FFA arena!");
                    return true;
                }
                ffaManager.leaveFFA(player);
                break;
            case "list":
                List<Arena> arenas = ffaManager.getAvailableFFAArenas();
                // With no arenas only the error is sent, not the "FFA Arenas:" header.
                if (arenas.isEmpty()) {
                    MessageUtils.sendError(player, "No FFA arenas are available!");
                    return true;
                }
                player.sendMessage(ChatColor.GOLD + "FFA Arenas:");
                for (Arena arena : arenas) {
                    player.sendMessage(ChatColor.YELLOW + "- " + arena.getName() + ChatColor.GRAY + " ("
                            + ffaManager.getPlayerCount(arena.getName()) + " players)");
                }
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player)) {
            return completions;
        }

        args = withAliasSubcommand(alias, args);
        // The word being completed is the last one, lowercased. After the alias rewrite "/ffajoin
        // ar" arrives as ["join", "ar"], so it reaches the arena branch.
        String input = args[args.length - 1].toLowerCase();

        if (args.length == 1) {
            for (String subCommand : Arrays.asList("join", "leave", "list")) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("join")) {
            for (Arena arena : ffaManager.getAvailableFFAArenas()) {
                // The prefix match ignores case, but the arena name is suggested in its stored
                // case.
                if (arena.getName().toLowerCase().startsWith(input)) {
                    completions.add(arena.getName());
                }
            }
        }

        return completions;
    }

    /**
     * For /ffajoin, /ffaleave and /ffalist the subcommand is the part of the alias after "ffa".
     */
    private String[] withAliasSubcommand(String label, String[] args) {
        // Worked cases: "ffalist" becomes a "list" subcommand, and "ffa" (length 3) or a label
        // without the prefix returns args unchanged. "ffaxyz" yields "xyz", which onCommand sends
        // to the help message.
        String name = label.toLowerCase();
        if (!name.startsWith("ffa") || name.length() == 3) {
            return args;
        }
        // The new array is one element longer, with the derived subcommand in slot 0 and the typed
        // arguments shifted one place right.
        String[] full = new String[args.length + 1];
        full[0] = name.substring(3);
        System.arraycopy(args, 0, full, 1, args.length);
        return full;
    }

    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lFFA Commands:"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/ffa join [arena] &7- Join an FFA arena (no arena: choose one)"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/ffa leave &7- Leave the FFA arena"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/ffa list &7- List the FFA arenas"));
    }
}
