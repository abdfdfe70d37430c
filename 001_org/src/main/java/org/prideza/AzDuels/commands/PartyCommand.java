/*
 * Reads /party arguments and forwards each subcommand to PartyManager with the sending player and,
 * where one is needed, only the second word. Subcommands that need a name check for it first and
 * answer with a usage line; a bare /party or an unknown word shows the help. Tab completion
 * suggests subcommands for the first word. For the second word it suggests online players for
 * invite, current party members for kick and promote, and inviting parties for accept.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.PartyManager;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * /party: create, invite, accept, leave, disband, kick, promote, list and chat. PartyManager sends
 * every result message; this class only reads the arguments.
 */
public class PartyCommand implements CommandExecutor, TabCompleter {

    private final AzDuels plugin;
    private final PartyManager partyManager;

    public PartyCommand(AzDuels plugin) {
        this.plugin = plugin;
        // PartyManager is taken from the plugin once, so it must exist before this command is
        // constructed.
        this.partyManager = plugin.getPartyManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks are turned away, because every subcommand acts on the
        // sender as a player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // The subcommand is lowercased, so "/party INVITE" works, but args[1] is passed on in the
        // case it was typed.
        switch (args[0].toLowerCase()) {
            case "create":
                if (args.length < 2) {
                    MessageUtils.sendSimpleError(player, "Usage: /party create <name>");
                    return true;
                }
                // Only the second word is used, so "/party create my team" creates a party named
                // "my".
                partyManager.createParty(player, args[1]);
                break;
            case "invite":
                if (args.length < 2) {
                    MessageUtils.sendSimpleError(player, "Usage: /party invite <player>");
                    return true;
                }
                partyManager.invitePlayer(player, args[1]);
                break;
            case "accept":
                if (args.length < 2) {
                    MessageUtils.sendSimpleError(player, "Usage: /party accept <party>");
                    return true;
                }
                partyManager.acceptInvitation(player, args[1]);
                break;
            case "leave":
                // leave, disband, list and chat take no argument; any extra words are ignored.
                partyManager.leaveParty(player);
                break;
            case "disband":
                partyManager.disbandParty(player);
                break;
            case "kick":
                if (args.length < 2) {
                    MessageUtils.sendSimpleError(player, "Usage: /party kick <player>");
                    return true;
                }
                partyManager.kickPlayer(player, args[1]);
                break;
            case "promote":
                if (args.length < 2) {
                    MessageUtils.sendSimpleError(player, "Usage: /party promote <player>");
                    return true;
                }
                partyManager.promotePlayer(player, args[1]);
                break;
            case "list":
                partyManager.listPartyMembers(player);
                break;
            case "chat":
                partyManager.togglePartyChat(player);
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

        Player player = (Player) sender;
        // The last argument is the word being typed, lowercased for the prefix checks below.
        String input = args[args.length - 1].toLowerCase();

        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("create", "invite", "accept", "leave", "disband", "kick", "promote", "list", "chat");
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2) {
            // Only invite, kick, promote and accept get second-word suggestions; other subcommands
            // return an empty list.
            switch (args[0].toLowerCase()) {
                case "invite":
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        // The sender is left out, and names keep their original case while the
                        // match ignores case.
                        if (!online.equals(player) && online.getName().toLowerCase().startsWith(input)) {
                            completions.add(online.getName());
                        }
                    }
                    break;
                case "kick":
                case "promote":
                    // A player with no party gets no suggestions. Members are resolved by UUID, so
                    // offline members (getPlayer returns null) and the sender are skipped.
                    Party party = partyManager.getPlayerParty(player);
                    if (party != null) {
                        for (UUID memberId : party.getMembers()) {
                            Player member = Bukkit.getPlayer(memberId);
                            if (member != null && !member.equals(player) && member.getName().toLowerCase().startsWith(input)) {
                                completions.add(member.getName());
                            }
                        }
                    }
                    break;
                case "accept":
                    // Only the parties that invited this player.
                    for (Party invitingParty : partyManager.getAllParties()) {
                        // Every party is scanned and kept only if it holds an invitation for this
                        // player's UUID and its name starts with the typed prefix.
                        if (invitingParty.hasInvitation(player.getUniqueId()) && invitingParty.getName().toLowerCase().startsWith(input)) {
                            completions.add(invitingParty.getName());
                        }
                    }
                    break;
            }
        }

        return completions;
    }

    /**
     * Sends one colour-coded line per subcommand under a header, with '&' codes turned into colour
     * codes.
     */
    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lParty Commands:"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party create <name> &7- Create a party"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party invite <player> &7- Invite a player"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party accept <party> &7- Accept an invitation"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party leave &7- Leave your party"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party disband &7- Disband your party"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party kick <player> &7- Kick a member"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party promote <player> &7- Make a member the leader"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party list &7- List the members"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/party chat &7- Toggle party chat"));
    }
}
