/*
 * Handles the /duel command and its tab completion, reading the first argument as a subcommand or,
 * failing that, as the name of a player to challenge. The constructor caches the plugin's managers
 * once, and onCommand hands each subcommand to a private handler. The handlers check duel state
 * with the duel manager, open GUIs, or pass the work on to the queue, spectator, punishment and
 * leaderboard parts of the plugin. A challenge takes one of two routes: a bare name opens the
 * arena selector, while a name with an arena and a round count sends a request at once. Tab
 * completion follows the same argument positions: subcommands and online names first, then kit or
 * arena names, then round counts.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.gui.ArenaSelector;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.managers.KitEditorManager;
import org.prideza.AzDuels.managers.KitManager;
import org.prideza.AzDuels.managers.QueueManager;
import org.prideza.AzDuels.managers.StatsManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Registered as both executor and tab completer. Its only state is the final references taken from
 * the plugin when it is built.
 */
public class DuelCommand implements CommandExecutor, TabCompleter {

    /**
     * Used for the managers not cached below (arena, punishment, spectator, leaderboard, admin
     * command) and as the owner of the scheduled help-message tasks.
     */
    private final AzDuels plugin;

    /**
     * All five managers are fetched once in the constructor, so the plugin must create them before
     * building this command. A manager swapped on the plugin later would not be seen here.
     */
    private final DuelManager duelManager;
    private final StatsManager statsManager;
    private final KitManager kitManager;
    private final KitEditorManager kitEditorManager;
    private final QueueManager queueManager;

    public DuelCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        this.statsManager = plugin.getStatsManager();
        this.kitManager = plugin.getKitManager();
        this.kitEditorManager = plugin.getKitEditorManager();
        this.queueManager = plugin.getQueueManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true here and at the end of onCommand stops Bukkit from printing the command's
        // usage text, even when a subcommand fails.
        // "/duel admin ..." goes on to the registered admin command, which also serves the console.
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            // The leading "admin" is dropped so the admin command reads its own arguments from
            // index 0; for example {"admin", "x"} becomes {"x"}. The admin command's return value
            // is ignored.
            plugin.getAdminCommand().onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
            return true;
        }
        // This comes after the admin branch, so everything below may cast the sender to Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendDuelHelp(player);
            return true;
        }

        // Lower-casing once lets the switch match "ACCEPT" and "accept" alike. The default branch
        // still gets args[0] in its original case, for the player lookup.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "accept":
                handleAccept(player);
                break;

            case "deny":
                handleDeny(player);
                break;

            case "leave":
                handleLeave(player);
                break;

            case "top":
                handleTop(player);
                break;

            case "help":
                sendDuelHelp(player);
                break;

            case "kiteditor":
                handleKitEditor(player, args);
                break;

            case "kitsave":
                handleKitSave(player, args);
                break;

            case "kits":
                // Runs as the player, so the kiteditor command's own checks apply. Its result is
                // not looked at here.
                player.performCommand("kiteditor open");
                break;


            // Queue commands
            case "createqueue":
                handleCreateQueue(player, args);
                break;

            case "joinqueue":
                handleJoinQueue(player, args);
                break;

            case "leavequeue":
                handleLeaveQueue(player);
                break;

            case "spectate":
                // Only "/duel spectate stop" is handled; any other use still names a player.
                if (args.length == 2 && args[1].equalsIgnoreCase("stop")) {
                    // A false return is taken to mean the player was not spectating anything.
                    if (!plugin.getSpectatorManager().stopSpectating(player)) {
                        MessageUtils.sendError(player, "You are not spectating a duel!");
                    }
                    break;
                }
                // fall through
            default:
                // Three or more arguments take the direct-request path and ignore anything past
                // the third. One or two open the arena selector, so "/duel name arena1" drops the
                // arena name.
                if (args.length >= 3) {
                    handleDuelPlayerWithArenaAndRounds(player, args[0], args[1], args[2]);
                } else {
                    handleDuelPlayer(player, args[0]);
                }
                break;
        }

        return true;
    }

    /**
     * Sends only the redirect notice; the arguments are not read.
     */
    private void handleKitEditorCommand(Player player, String[] args) {
        MessageUtils.sendError(player, "This command is deprecated. Use the new /kiteditor command instead!");
        MessageUtils.sendNeutral(player, "Example: /kiteditor <kitname>");
    }

    /**
     * Runs the same checks as the three-argument path but sends no request itself: the arena
     * selector receives the target's name and carries on from there. Only the challenger's pending
     * request is checked, not the target's.
     */
    private void handleDuelPlayer(Player challenger, String targetName) {
        // Bukkit.getPlayer searches online players and can match a name prefix, so a short partial
        // name may resolve to a longer one.
        Player target = Bukkit.getPlayer(targetName);

        if (target == null) {
            MessageUtils.sendError(challenger, "Player not found!");
            return;
        }

        if (target.equals(challenger)) {
            MessageUtils.sendError(challenger, "You cannot duel yourself!");
            return;
        }

        if (!target.isOnline()) {
            MessageUtils.sendError(challenger, "That player is offline!");
            return;
        }

        // Check if already in duel
        if (duelManager.isInDuel(challenger)) {
            MessageUtils.sendError(challenger, "You are already in a duel!");
            return;
        }

        if (duelManager.isInDuel(target)) {
            MessageUtils.sendError(challenger, "That player is already in a duel!");
            return;
        }

        // Check if already has pending request
        if (duelManager.hasPendingRequest(challenger)) {
            MessageUtils.sendError(challenger, "You already have a pending duel request!");
            return;
        }

        // Open arena selector GUI for the challenger
        ArenaSelector arenaSelector = plugin.getArenaSelector();
        // The target is passed by name, not as a Player, so the selector must look the player up
        // again when an arena is picked.
        arenaSelector.openArenaSelector(challenger, target.getName());

        MessageUtils.sendSuccess(challenger, "Select an arena to duel " + target.getName() + "!");
    }

    /**
     * The checks run in a fixed order (target, self, online, both duel states, pending request,
     * arena, rounds), and the first failure is the only error the challenger sees.
     */
    private void handleDuelPlayerWithArenaAndRounds(Player challenger, String targetName, String arenaName, String roundsStr) {
        Player target = Bukkit.getPlayer(targetName);

        if (target == null) {
            MessageUtils.sendError(challenger, "Player not found!");
            return;
        }

        if (target.equals(challenger)) {
            MessageUtils.sendError(challenger, "You cannot duel yourself!");
            return;
        }

        if (!target.isOnline()) {
            MessageUtils.sendError(challenger, "That player is offline!");
            return;
        }

        // Check if already in duel
        if (duelManager.isInDuel(challenger)) {
            MessageUtils.sendError(challenger, "You are already in a duel!");
            return;
        }

        if (duelManager.isInDuel(target)) {
            MessageUtils.sendError(challenger, "That player is already in a duel!");
            return;
        }

        if (duelManager.hasPendingRequest(challenger)) {
            MessageUtils.sendError(challenger, "You already have a pending duel request!");
            return;
        }

        // Check if arena exists
        Arena arena = plugin.getArenaManager().getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(challenger, "Arena '" + arenaName + "' does not exist!");
            return;
        }

        if (!arena.isReady()) {
            MessageUtils.sendError(challenger, "Arena '" + arenaName + "' is not properly configured!");
            return;
        }

        // Parse rounds
        int rounds;
        try {
            // For example, "3" passes, "0" and "11" fail the range check, and "two" fails in the
            // catch below.
            rounds = Integer.parseInt(roundsStr);
            if (rounds < 1 || rounds > 10) {
                MessageUtils.sendError(challenger, "Rounds must be between 1 and 10!");
                return;
            }
        } catch (NumberFormatException e) {
            MessageUtils.sendError(challenger, "Invalid rounds number! Must be between 1 and 10.");
            return;
        }

        // Send duel request
        boolean success = duelManager.challengePlayer(challenger, target.getName(), rounds, arenaName);
        if (success) {
            MessageUtils.sendSuccess(challenger, "Duel request sent to " + target.getName() +
                    " for arena " + arenaName + " with " + rounds + " rounds!");
        } else {
            MessageUtils.sendError(challenger, "Failed to send duel request!");
        }
    }

    private void handleAccept(Player player) {
        // The pre-check gives a clearer message than the generic failure below when no request
        // exists.
        if (!duelManager.hasPendingRequest(player)) {
            MessageUtils.sendError(player, "You don't have any pending duel requests!");
            return;
        }

        // Success here only means the manager accepted; the match setup itself is left to the duel
        // manager.
        boolean success = duelManager.acceptDuel(player);
        if (success) {
            MessageUtils.sendSuccess(player, "Duel accepted! Preparing match...");
        } else {
            MessageUtils.sendError(player, "Failed to accept duel!");
        }
    }

    private void handleDeny(Player player) {
        if (!duelManager.hasPendingRequest(player)) {
            MessageUtils.sendError(player, "You don't have any pending duel requests!");
            return;
        }

        boolean success = duelManager.denyDuel(player);
        if (success) {
            MessageUtils.sendNeutral(player, "Duel request denied.");
        } else {
            MessageUtils.sendError(player, "Failed to deny duel!");
        }
    }

    private void handleLeave(Player player) {
        if (!duelManager.isInDuel(player)) {
            MessageUtils.sendError(player, "You are not in a duel!");
            return;
        }

        // isInDuel can be true while this lookup returns null, so the null case gets its own
        // error.
        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            MessageUtils.sendError(player, "Could not find your duel!");
            return;
        }

        // Get the other player
        UUID opponentId = duel.getPlayer1Id().equals(player.getUniqueId()) ?
                duel.getPlayer2Id() : duel.getPlayer1Id();
        // This is null when the opponent is offline, and that picks the branch below.
        Player opponent = Bukkit.getPlayer(opponentId);

        if (opponent != null) {
            // The opponent is passed before the leaving player. The messages and broadcast below
            // treat the opponent as the winner. Leaving counts towards a duel ban.
            plugin.getPunishmentManager().handleDuelLeave(player);
            duelManager.endDuel(duel.getDuelId(), opponent, player);

            // Send forfeit messages
            MessageUtils.sendError(player, "You have forfeited the duel!");
            MessageUtils.sendSuccess(opponent, player.getName() + " has forfeited the duel! You win!");

            // Broadcast forfeit
            String message = ChatColor.GOLD + "[DUEL] " + ChatColor.GREEN + opponent.getName() +
                    ChatColor.GRAY + " won against " + ChatColor.RED + player.getName() +
                    ChatColor.GRAY + " by forfeit!";
            Bukkit.broadcastMessage(message);
        } else {
            // Opponent offline, force stop the duel
            duelManager.forceStopDuel(player, player.getName());
            MessageUtils.sendNeutral(player, "You have left the duel.");
        }
    }

    private void handleTop(Player player) {
        plugin.getLeaderboardGUI().openLeaderboard(player);
        // The message is read from the messages config on each call, with the default used when
        // the key is missing. Its '&' codes are then turned into colours.
        String message = plugin.getMessagesConfig().getString("leaderboard.opened", "&a📊 Opening leaderboard...");
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    private void handleKitEditor(Player player, String[] args) {
        if (args.length < 2) {
            // Even with a kit name supplied, the command only prints a redirect; no editor is
            // opened.
            MessageUtils.sendError(player, "Usage: /duel kiteditor <kitname> - This command is deprecated. Use /kiteditor instead!");
            return;
        }

        // Redirect to new command
        MessageUtils.sendNeutral(player, "The /duel kiteditor command is deprecated. Please use /kiteditor instead!");
        MessageUtils.sendNeutral(player, "Example: /kiteditor " + args[1]);
    }
    private void handleKitSave(Player player, String[] args) {
        // Deprecated - redirect to new kit editor
        MessageUtils.sendError(player, "The /duel kitsave command is deprecated. Use the new /kiteditor GUI system instead!");
        MessageUtils.sendNeutral(player, "Open the kit editor with: /kiteditor <kitname>");
    }

    /**
     * Worked cases: "createqueue 50" joins the general queue with 50; "createqueue arena1" joins
     * arena1 with 0; "createqueue arena1 50" joins arena1 with 50; "createqueue arena1 lots" stops
     * with an error.
     */
    private void handleCreateQueue(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.sendError(player, "Usage: /duel createqueue <arena> [money] or /duel createqueue [money]");
            return;
        }

        String arenaName = null;
        // Zero is the wager whenever none is given.
        double money = 0;

        // Parse arena and money
        try {
            // A numeric first argument is always read as a wager, so the general queue is joined
            // and any third argument is ignored. An arena whose name parses as a
            // number can therefore only be reached by name through tab completion, not by this
            // path.
            money = Double.parseDouble(args[1]);
            // If first arg is number, it's money
        } catch (NumberFormatException e) {
            // First arg is arena
            arenaName = args[1];
            if (args.length > 2) {
                try {
                    money = Double.parseDouble(args[2]);
                } catch (NumberFormatException ex) {
                    // Returning here stops the player from joining any queue when the wager is
                    // malformed.
                    MessageUtils.sendError(player, "Invalid money amount: " + args[2]);
                    return;
                }
            }
        }

        // The queue manager tells the player whether they joined.
        if (arenaName == null) {
            queueManager.joinGeneralQueue(player, money);
        } else {
            queueManager.joinQueue(player, arenaName, money);
        }
    }

    private void handleJoinQueue(Player player, String[] args) {
        if (args.length < 2) {
            // handleCreateQueue checks the length again, so this check only changes which usage
            // text is shown.
            MessageUtils.sendError(player, "Usage: /duel joinqueue <arena> [money] or /duel joinqueue [money]");
            return;
        }

        // Same as createqueue
        handleCreateQueue(player, args);
    }

    private void handleLeaveQueue(Player player) {
        // Any message about not being queued is left to the queue manager.
        queueManager.leaveQueue(player);
    }

    /**
     * Accepts 3 to 16 characters made only of ASCII letters, digits and underscores; for example,
     * "my_kit" passes, while "ab" and "my-kit" fail.
     */
    private boolean isValidKitName(String kitName) {
        if (kitName == null || kitName.length() < 3 || kitName.length() > 16) {
            return false;
        }
        return kitName.matches("^[a-zA-Z0-9_]+$");
    }

    private void sendDuelHelp(Player player) {
        // The order of this list is the order the lines appear in, because each line's delay comes
        // from its index.
        List<String> helpMessages = Arrays.asList(
                ChatColor.GOLD + "=== Duel Commands ===",
                ChatColor.YELLOW + "/duel <player>" + ChatColor.WHITE + " - Challenge a player to a duel",
                ChatColor.YELLOW + "/duel <player> <arena> <rounds>" + ChatColor.WHITE + " - Challenge with specific arena and rounds",
                ChatColor.YELLOW + "/duel accept" + ChatColor.WHITE + " - Accept a pending duel request",
                ChatColor.YELLOW + "/duel deny" + ChatColor.WHITE + " - Deny a pending duel request",
                ChatColor.YELLOW + "/duel leave" + ChatColor.WHITE + " - Forfeit and leave your current duel",
                ChatColor.YELLOW + "/duel top" + ChatColor.WHITE + " - View top players leaderboard",
                ChatColor.GOLD + "=== Queue Commands ===",
                ChatColor.YELLOW + "/duel createqueue <arena> [money]" + ChatColor.WHITE + " - Join queue for specific arena",
                ChatColor.YELLOW + "/duel createqueue [money]" + ChatColor.WHITE + " - Join general queue",
                ChatColor.YELLOW + "/duel joinqueue <arena> [money]" + ChatColor.WHITE + " - Join queue for specific arena",
                ChatColor.YELLOW + "/duel leavequeue" + ChatColor.WHITE + " - Leave current queue",
                ChatColor.GOLD + "=== Kit Commands ===",
                ChatColor.YELLOW + "/duel kits" + ChatColor.WHITE + " - Open kit selector GUI",
                ChatColor.YELLOW + "/duel kiteditor <kitname>" + ChatColor.WHITE + " - Edit a kit with command-based editor",
                ChatColor.YELLOW + "/duel kitsave <kitname>" + ChatColor.WHITE + " - Save your current inventory as a kit",
                ChatColor.YELLOW + "/duel kiteditor leave" + ChatColor.WHITE + " - Exit kit editor mode",
                ChatColor.GRAY + "Right-click a player to view stats and challenge them!"
        );

        for (int i = 0; i < helpMessages.size(); i++) {
            final String message = helpMessages.get(i);
            // Line i is sent after i*2 ticks, so the 18 lines arrive in order over 34 ticks (about
            // 1.7 seconds at 20 ticks per second) instead of in one burst.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                player.sendMessage(message);
            }, i * 2L);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, never null, is returned, so Bukkit shows no suggestions rather than its
        // default player list when nothing matches.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Main subcommands
            String input = args[0].toLowerCase();

            // Every check is a prefix match against lower-cased input, so an empty first argument
            // lists every subcommand shown here.
            if ("accept".startsWith(input)) completions.add("accept");
            if ("deny".startsWith(input)) completions.add("deny");
            if ("leave".startsWith(input)) completions.add("leave");
            if ("kiteditor".startsWith(input)) completions.add("kiteditor");
            if ("kitsave".startsWith(input)) completions.add("kitsave");
            if ("kits".startsWith(input)) completions.add("kits");
            if ("top".startsWith(input)) completions.add("top");

            // Queue commands
            if ("createqueue".startsWith(input)) completions.add("createqueue");
            if ("joinqueue".startsWith(input)) completions.add("joinqueue");
            if ("leavequeue".startsWith(input)) completions.add("leavequeue");

            // Add online players for dueling
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Names are compared in lower case but added with their original case. The sender
                // is left out, since challenging yourself is refused.
                if (player.getName().toLowerCase().startsWith(input) && !player.equals(sender)) {
                    completions.add(player.getName());
                }
            }

        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            // Admin kits are listed with an "[ADMIN] " prefix. The duplicate check below compares
            // plain names, so a player kit sharing an admin kit's name appears next to the
            // prefixed entry.
            if ("kiteditor".equals(subCommand)) {
                if ("leave".startsWith(input)) completions.add("leave");

                if (sender instanceof Player) {
                    Player player = (Player) sender;

                    // Add admin kits if they have permission
                    if (player.hasPermission("azduels.kit.edit.all")) {
                        for (String kitName : kitManager.getAdminKitNames()) {
                            if (kitName.toLowerCase().startsWith(input)) {
                                completions.add("[ADMIN] " + kitName);
                            }
                        }
                    }

                    // Add player's kits
                    Map<String, Kit> playerKits = kitManager.getPlayerKits(player.getName());
                    if (playerKits != null) {
                        for (String kitName : playerKits.keySet()) {
                            if (kitName.toLowerCase().startsWith(input) && !completions.contains(kitName)) {
                                completions.add(kitName);
                            }
                        }
                    }
                } else {
                    // Console: show global kits
                    for (String kitName : kitManager.getGlobalKits().keySet()) {
                        if (kitName.toLowerCase().startsWith(input)) {
                            completions.add(kitName);
                        }
                    }
                }

            } else if ("kitsave".equals(subCommand)) {
                // Show global kits
                for (String kitName : kitManager.getGlobalKits().keySet()) {
                    if (kitName.toLowerCase().startsWith(input)) {
                        completions.add(kitName);
                    }
                }

                // Show player's kits
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    Map<String, Kit> playerKits = kitManager.getPlayerKits(player.getName());
                    if (playerKits != null) {
                        for (String kitName : playerKits.keySet()) {
                            if (kitName.toLowerCase().startsWith(input) && !completions.contains(kitName)) {
                                completions.add(kitName);
                            }
                        }
                    }
                }

            } else {
                // Arena names for createqueue/joinqueue or duel challenges
                for (String arenaName : plugin.getArenaManager().getArenaNames()) {
                    if (arenaName.toLowerCase().startsWith(input)) {
                        completions.add(arenaName);
                    }
                }
            }

        } else if (args.length == 3) {
            String input = args[2].toLowerCase();

            // Rounds (1-10) for duel challenges
            for (int i = 1; i <= 10; i++) {
                String rounds = String.valueOf(i);
                if (rounds.startsWith(input)) {
                    completions.add(rounds);
                }
            }
        }

        // Arguments past the third fall through every branch and get an empty list.
        return completions;
    }}
