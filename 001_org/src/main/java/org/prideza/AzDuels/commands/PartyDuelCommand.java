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
import org.prideza.AzDuels.managers.PartyDuelManager;
import org.prideza.AzDuels.managers.PartyManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.models.PartyDuel.DuelType;
import org.prideza.AzDuels.utils.MessageUtils;

public class PartyDuelCommand implements CommandExecutor, TabCompleter {

    private final AzDuels plugin;
    private final PartyDuelManager partyDuelManager;
    private final PartyManager partyManager;

    /**
     * Constructor for PartyDuelCommand.
     *
     * @param plugin The main plugin instance
     */
    public PartyDuelCommand(AzDuels plugin) {
        this.plugin = plugin;
        // The managers are read once here, so the plugin must create them before it builds this
        // command.
        this.partyDuelManager = plugin.getPartyDuelManager();
        this.partyManager = plugin.getPartyManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away, because every subcommand needs a party
        // looked up from the player.
        if (!(sender instanceof Player)) {
            // The section sign is used directly here, while the help text uses '&' codes
            // translated by ChatColor.
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        Player player = (Player) sender;

        // Show help if no arguments
        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Handle subcommands
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "challenge":
                handleChallenge(player, args);
                break;
            case "accept":
                handleAccept(player, args);
                break;
            case "deny":
                handleDeny(player, args);
                break;
            case "queue":
                handleQueue(player, args);
                break;
            case "leave":
                handleLeave(player);
                break;
            case "ready":
                handleReady(player);
                break;
            case "unready":
                handleUnready(player);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        // Always true so Bukkit never echoes the plugin.yml usage line. Bad input is answered by
        // the handlers or the help text instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        // While the first word is being typed, args has one element. After a trailing space Bukkit
        // passes an empty last argument, and startsWith("") then matches every entry.
        if (args.length == 1) {
            // First argument (subcommand)
            String input = args[0].toLowerCase();
            // Keep this list in step with the switch in onCommand, or tab completion will offer
            // names that fall through to the help text.
            List<String> subCommands = Arrays.asList("challenge", "accept", "deny", "queue", "leave", "ready", "unready");

            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length >= 2) {
            // Handle based on subcommand
            String subCommand = args[0].toLowerCase();
            // Only the last argument is the one being typed, so that is what the suggestions are
            // filtered against.
            String input = args[args.length - 1].toLowerCase();

            switch (subCommand) {
                case "challenge":
                    if (args.length == 2) {
                        // Challenge - party name
                        for (Party party : partyManager.getAllParties()) {
                            if (party.getName().toLowerCase().startsWith(input)) {
                                completions.add(party.getName());
                            }
                        }
                    } else if (args.length == 3) {
                        // Challenge - rounds
                        for (int i = 1; i <= 10; i++) {
                            String rounds = String.valueOf(i);
                            if (rounds.startsWith(input)) {
                                completions.add(rounds);
                            }
                        }
                    } else if (args.length == 4) {
                        // Challenge - arena
                        for (Arena arena : plugin.getArenaManager().getAllArenas()) {
                            if (arena.getName().toLowerCase().startsWith(input)) {
                                completions.add(arena.getName());
                            }
                        }
                    }
                    break;

                case "accept":
                case "deny":
                    if (args.length == 2) {
                        // Accept/Deny - party name
                        for (Party party : partyManager.getAllParties()) {
                            if (party.getName().toLowerCase().startsWith(input)) {
                                completions.add(party.getName());
                            }
                        }
                    }
                    break;

                case "queue":
                    if (args.length == 2) {
                        // Queue - duel type
                        for (DuelType type : DuelType.values()) {
                            String typeName = type.getLabel();
                            if (typeName.startsWith(input)) {
                                completions.add(typeName);
                            }
                        }
                    } else if (args.length == 3) {
                        // Queue - arena
                        for (Arena arena : plugin.getArenaManager().getAllArenas()) {
                            if (arena.getName().toLowerCase().startsWith(input)) {
                                completions.add(arena.getName());
                            }
                        }
                    }
                    break;
            }
        }

        return completions;
    }

    /**
     * Handles the challenge subcommand.
     *
     * @param player The player executing the command
     * @param args The command arguments
     */
    private void handleChallenge(Player player, String[] args) {
        // Party, rounds and arena are required. The bet at args[4] is optional.
        if (args.length < 4) {
            MessageUtils.sendSimpleError(player, "Usage: /partyduel challenge <party> <rounds> <arena> [bet]");
            return;
        }

        // Check if player is in a party
        Party senderParty = partyManager.getPlayerParty(player);
        if (senderParty == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to challenge another party!");
            return;
        }

        // Check if player is the party leader
        if (!senderParty.getLeader().equals(player.getUniqueId())) {
            MessageUtils.sendSimpleError(player, "Only the party leader can challenge other parties!");
            return;
        }

        String targetPartyName = args[1];

        // Determine duel type based on party size
        DuelType duelType;
        // The duel type comes from the challenger's party size, not from an argument. A size of 1
        // gives ONE_V_ONE and 2 gives TWO_V_TWO. Any size of 4 or more, for example 6, gives
        // FOUR_V_FOUR. A size of 3, or 0 or less, is rejected.
        int partySize = senderParty.getSize();
        if (partySize == 1) {
            duelType = DuelType.ONE_V_ONE;
        } else if (partySize == 2) {
            duelType = DuelType.TWO_V_TWO;
        } else if (partySize >= 4) {
            duelType = DuelType.FOUR_V_FOUR;
        } else {
            MessageUtils.sendSimpleError(player, "Invalid party size for dueling! Must be 1, 2, or 4+ players.");
            return;
        }

        // Parse rounds
        int rounds;
        try {
            // There is no range check here, so 0 and negative values get through. A value outside
            // the int range throws NumberFormatException and is rejected.
            rounds = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            MessageUtils.sendSimpleError(player, "Invalid rounds number!");
            return;
        }

        String arena = args[3];
        double bet = 0.0;

        // Parse bet if provided
        if (args.length > 4) {
            // A bet that does not parse stops the whole challenge, even though the other arguments
            // were valid.
            try {
                bet = Double.parseDouble(args[4]);
            } catch (NumberFormatException e) {
                MessageUtils.sendSimpleError(player, "Invalid bet amount!");
                return;
            }
        }

        // Challenge the party
        partyDuelManager.challengeParty(player, targetPartyName, duelType, rounds, arena, null);
    }

    /**
     * Handles the accept subcommand.
     *
     * @param player The player executing the command
     * @param args The command arguments
     */
    private void handleAccept(Player player, String[] args) {
        // The party name must be present, but the pending duel is resolved from the accepting
        // leader alone.
        if (args.length < 2) {
            MessageUtils.sendSimpleError(player, "Usage: /partyduel accept <party>");
            return;
        }

        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to accept challenges!");
            return;
        }

        // Check if player is the party leader
        if (!party.getLeader().equals(player.getUniqueId())) {
            MessageUtils.sendSimpleError(player, "Only the party leader can accept challenges!");
            return;
        }

        // Accept the challenge
        partyDuelManager.acceptPartyDuel(player);
    }

    /**
     * Handles the deny subcommand.
     *
     * @param player The player executing the command
     * @param args The command arguments
     */
    private void handleDeny(Player player, String[] args) {
        // The party name must be present, but the pending duel is resolved from the denying leader
        // alone.
        if (args.length < 2) {
            MessageUtils.sendSimpleError(player, "Usage: /partyduel deny <party>");
            return;
        }

        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to deny challenges!");
            return;
        }

        // Check if player is the party leader
        if (!party.getLeader().equals(player.getUniqueId())) {
            MessageUtils.sendSimpleError(player, "Only the party leader can deny challenges!");
            return;
        }

        // Deny the challenge
        partyDuelManager.denyPartyDuel(player);
    }

    /**
     * Handles the queue subcommand.
     *
     * @param player The player executing the command
     * @param args The command arguments
     */
    private void handleQueue(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.sendSimpleError(player, "Usage: /partyduel queue <type> [arena] [bet]");
            // Only the short forms are listed, because those are the cases the switch below maps
            // directly.
            MessageUtils.sendSimpleNeutral(player, "Types: 1v1, 2v2, 4v4");
            return;
        }

        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to join the queue!");
            return;
        }

        // Check if player is the party leader
        if (!party.getLeader().equals(player.getUniqueId())) {
            MessageUtils.sendSimpleError(player, "Only the party leader can join the queue!");
            return;
        }

        // The input is lowercased so that "1V1" and "2V2" hit the short-form cases.
        String typeStr = args[1].toLowerCase();
        DuelType duelType;

        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant. That
        // exception and the short forms are both handled in this block.
        try {
            // Map the short forms shown to players onto the enum constants
            switch (typeStr) {
                case "1v1":
                    duelType = DuelType.ONE_V_ONE;
                    break;
                case "2v2":
                    duelType = DuelType.TWO_V_TWO;
                    break;
                case "4v4":
                    duelType = DuelType.FOUR_V_FOUR;
                    break;
                default:
                    // Any input other than the three short forms goes to valueOf. An unknown name
                    // lands in the catch below.
                    duelType = DuelType.valueOf(typeStr.toUpperCase());
                    break;
            }
        } catch (IllegalArgumentException e) {
            MessageUtils.sendSimpleError(player, "Invalid duel type! Use: 1v1, 2v2, or 4v4");
            return;
        }

        // A null arena is what reaches joinPartyQueue when no arena argument is given.
        String arena = null;
        double bet = 0.0;

        // Parse arena if provided
        if (args.length > 2) {
            arena = args[2];
        }

        // Parse bet if provided
        if (args.length > 3) {
            // The bet is at args[3] here, not args[4] as in challenge, because queue has no rounds
            // argument.
            try {
                bet = Double.parseDouble(args[3]);
            } catch (NumberFormatException e) {
                MessageUtils.sendSimpleError(player, "Invalid bet amount!");
                return;
            }
        }

        // Join the queue
        partyDuelManager.joinPartyQueue(player, duelType, arena, bet);
    }

    /**
     * Handles the leave subcommand.
     *
     * @param player The player executing the command
     */
    private void handleLeave(Player player) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        // Queue membership is keyed by party, so only the leader may remove the party from it.
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to leave the queue!");
            return;
        }

        // Check if player is the party leader
        if (!party.getLeader().equals(player.getUniqueId())) {
            MessageUtils.sendSimpleError(player, "Only the party leader can leave the queue!");
            return;
        }

        // Leave the queue
        partyDuelManager.leavePartyQueue(player);
    }

    /**
     * Handles the ready subcommand.
     *
     * @param player The player executing the command
     */
    private void handleReady(Player player) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        // There is no leader check here. Any member can mark only themselves ready.
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to mark yourself as ready!");
            return;
        }

        // Set player as ready
        partyDuelManager.setPlayerReady(party.getName(), player, true);
    }

    /**
     * Handles the unready subcommand.
     *
     * @param player The player executing the command
     */
    private void handleUnready(Player player) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        // This mirrors handleReady and passes false instead of true.
        if (party == null) {
            MessageUtils.sendSimpleError(player, "You must be in a party to mark yourself as unready!");
            return;
        }

        // Set player as unready
        partyDuelManager.setPlayerReady(party.getName(), player, false);
    }

    /**
     * Sends help message to a player.
     *
     * @param player The player to send the message to
     */
    private void sendHelpMessage(Player player) {
        // translateAlternateColorCodes turns '&' followed by a colour or format code into
        // Minecraft's section-sign form. For example, "&6" becomes gold.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lParty Duel Commands:"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel challenge <party> [rounds] [arena] [kit] [bet] &7- Challenge another party"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel accept <party> &7- Accept a party challenge"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel deny <party> &7- Deny a party challenge"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel queue <type> [arena] [kit] [bet] &7- Join party queue"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel leave &7- Leave party queue"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel ready &7- Mark yourself as ready"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e/partyduel unready &7- Mark yourself as unready"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Duel type is automatically determined by party size (1v1, 2v2, 4v4)"));
    }
}
