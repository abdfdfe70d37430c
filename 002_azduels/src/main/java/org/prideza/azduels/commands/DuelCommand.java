/*
 * Runs the player-facing /duel command and its tab completion. onCommand turns away non-players,
 * shows help when no arguments are given, checks the base permission for a fixed set of
 * subcommands, then dispatches on the lowercased first argument. Any first argument that is not a
 * known subcommand is taken as a player name and becomes a duel request. Each handler checks input
 * and current state (in a duel, queued, spectating) through the plugin's managers before handing
 * off to the duel, queue, kit or player-data manager, with all wording taken from the language
 * manager. handleSpectate and handleLeaveSpectate form a pair: the first saves and clears the
 * inventory and the second clears it and restores what was saved.
 */
package org.prideza.azduels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.guis.KitSelectorGUI;
import org.prideza.azduels.models.Duel;
import org.prideza.azduels.models.DuelRequest;
import org.prideza.azduels.models.PlayerData;

public class DuelCommand implements CommandExecutor, TabCompleter {
    /**
     * Gives access to every manager, the config and the language messages; it is set once by the
     * constructor and read by every handler.
     */
    private AzDuels plugin;

    public DuelCommand(AzDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each handler below needs a Player for its UUID, location or inventory, so the console
        // and command blocks get only the player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("error.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Only the switch key is lowercased, so "/duel STATS" reaches handleStats, while the
        // default branch still passes args with the player name as typed.
        String subCommand = args[0].toLowerCase();

        // Check base play permission for core subcommands
        Set<String> gatedSubs = new HashSet<>(Arrays.asList("stats", "top", "accept", "decline", "deny", "lobby", "queue", "leave", "spectate", "toggle", "toggle-spectate", "togglespectate"));
        // Names outside this set, such as a player name for a request, skip this check here, and
        // handleDuelRequest repeats it. Spectating also needs azduels.spectate, which
        // handleSpectate checks on its own.
        if (gatedSubs.contains(subCommand)) {
            if (!player.hasPermission("azduels.player") && !player.hasPermission("azduels.duel")) {
                player.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
                return true;
            }
        }

        switch (subCommand) {
            case "stats":
                handleStats(player, args);
                break;
            case "top":
                handleTop(player);
                break;
            case "accept":
                handleAccept(player, args);
                break;
            case "decline":
                handleDecline(player, args);
                break;
            case "deny":
                handleDecline(player, args); // deny alias for decline
                break;
            case "lobby":
                handleLobby(player);
                break;
            case "queue":
                handleQueue(player, args);
                break;
            case "leave":
                handleLeave(player, args);
                break;
            case "spectate":
                handleSpectate(player, args);
                break;
            case "toggle":
                handleToggleRequests(player);
                break;
            case "toggle-spectate":
            case "togglespectate":
                handleToggleSpectate(player);
                break;
            // For example, "/duel Steve sumo 100" arrives here with args[0] = "Steve".
            default:
                // Try to handle as a duel request
                handleDuelRequest(player, args);
                break;
        }

        return true;
    }

    /**
     * Sends nine fixed help lines in this order; each key is resolved by the language manager.
     */
    private void showHelp(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.header"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.request"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.accept"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.decline"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.queue"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.leave"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.stats"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.top"));
        player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.lobby"));
    }

    /**
     * args[0] is the target's name, args[1] an optional kit or bet and args[2] an optional bet
     * after a kit. When called from onCommand, args always has at least one element, because the
     * empty case is answered with help first.
     */
    private void handleDuelRequest(Player sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("help.duel.usage"));
            return;
        }

        if (!sender.hasPermission("azduels.player") && !sender.hasPermission("azduels.duel")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }

        if (target.equals(sender)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("duel.cannot-duel-self"));
            return;
        }

        // isEitherInDuel has already told the sender why, so this branch only stops.
        if (isEitherInDuel(sender, target)) {
            return;
        }

        // If no other arguments, open a kit selector menu
        if (args.length == 1) {
            // Stores the challenged player's name on the sender under the key duel_target, owned
            // by this plugin, before any selector opens. The DeluxeMenus branch of openKitSelector
            // is given only the sender, so this metadata is the one place here where the opponent
            // stays attached to the player.
            sender.setMetadata("duel_target", new FixedMetadataValue(plugin, target.getName()));
            openKitSelector(sender, target);
            return;
        }

        // Handle additional arguments (kit and/or bet)
        String kit = "nodebuff"; // default kit
        double bet = 0;

        // Always true at this point, since a single argument returned above.
        if (args.length > 1) {
            // Not a kit name, so treat it as a bet
            if (!plugin.getKitManager().kitExists(args[1])) {
                try {
                    bet = Double.parseDouble(args[1]);
                    // Zero is accepted and needs no bet permission; only a positive stake needs
                    // azduels.bet.
                    if (bet < 0) {
                        sender.sendMessage(plugin.getLanguageManager().getMessage("duel.bet-must-be-positive"));
                        return;
                    }
                    if (bet > 0 && !sender.hasPermission("azduels.bet")) {
                        sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
                        return;
                    }
                } catch (NumberFormatException e) {
                    // The second argument could have been meant as either a kit or a bet, so this
                    // message key differs from the kit-branch one below.
                    sender.sendMessage(plugin.getLanguageManager().getMessage("duel.invalid-kit-or-bet"));
                    return;
                }
            } else {
                // It's a kit
                kit = args[1];
                // A third argument is read only after a kit; in "/duel Steve 50 sumo" the word
                // sumo is ignored and the kit stays nodebuff.
                if (args.length > 2) {
                    try {
                        bet = Double.parseDouble(args[2]);
                        if (bet < 0) {
                            sender.sendMessage(plugin.getLanguageManager().getMessage("duel.bet-must-be-positive"));
                            return;
                        }
                        if (bet > 0 && !sender.hasPermission("azduels.bet")) {
                            sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
                            return;
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage(plugin.getLanguageManager().getMessage("duel.invalid-bet"));
                        return;
                    }
                }
            }
        }

        // Every check in this class has passed by now; building and delivering the request is up
        // to the duel manager.
        plugin.getDuelManager().sendDuelRequest(sender, target, kit, bet);
    }

    /**
     * Tells the player, and answers true, when they or the other player is already in a duel.
     */
    private boolean isEitherInDuel(Player player, Player other) {
        // The caller is checked first, so when both players are busy only the already-in-duel
        // message is sent. Both messages go to the first argument, never to the other player.
        if (plugin.getDuelManager().isInDuel(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.already-in-duel"));
            return true;
        }

        if (plugin.getDuelManager().isInDuel(other.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.target-in-duel"));
            return true;
        }
        return false;
    }

    /**
     * Opens the DeluxeMenus kit selector when that is enabled and present, else the built-in GUI.
     * With a null target a picked kit is loaded onto the player.
     */
    void openKitSelector(Player sender, Player target) {
        // Check if DeluxeMenus is enabled and available
        org.bukkit.plugin.Plugin dm = Bukkit.getPluginManager().getPlugin("DeluxeMenus");
        // All three must hold: the config flag is on, the DeluxeMenus plugin is installed, and it
        // is currently enabled.
        if (plugin.getConfigManager().isDeluxeMenusEnabled() && dm != null && 
            Bukkit.getPluginManager().isPluginEnabled(dm)) {
            
            // Try each configured menu name until one works
            List<String> menus = plugin.getConfigManager().getDeluxeMenusKitSelectorMenus();
            // Menu names are tried in configured order, and null or blank entries are skipped. If
            // the list is empty or no attempt reports success, control falls through to the
            // built-in GUI.
            for (String menuName : menus) {
                if (menuName == null || menuName.trim().isEmpty()) continue;
                
                // The command runs as the player, so the player's own permission for "dm open"
                // applies, and a false return moves on to the next name.
                boolean opened = sender.performCommand("dm open " + menuName.trim());
                if (opened) {
                    return; // Successfully opened DeluxeMenus GUI
                }
            }
        }
        
        // Fallback to plugin's built-in GUI
        KitSelectorGUI kitSelectorGUI = new KitSelectorGUI(plugin, sender, target);
        kitSelectorGUI.open();
    }

    /**
     * Syntax is "/duel queue <kit> [bet]". Checks run in order: usage, already in a duel, already
     * queued, kit exists, bet valid; each failure sends one message and stops.
     */
    private void handleQueue(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.queue-usage"));
            return;
        }

        if (plugin.getDuelManager().isInDuel(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.already-in-duel"));
            return;
        }

        if (plugin.getQueueManager().isPlayerInQueue(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("queue.already-in-queue"));
            return;
        }

        String kit = args[1];
        // The kit name is passed to the kit manager exactly as typed and is also echoed into the
        // not-found message.
        if (!plugin.getKitManager().kitExists(kit)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("kit.not-found", "kit", kit));
            return;
        }

        double bet = 0;
        // Bet parsing follows the same rules as duel requests: negative values are refused, zero
        // is free, and a positive bet needs azduels.bet.
        if (args.length > 2) {
            try {
                bet = Double.parseDouble(args[2]);
                if (bet < 0) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("duel.bet-must-be-positive"));
                    return;
                }
                if (bet > 0 && !player.hasPermission("azduels.bet")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
                    return;
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLanguageManager().getMessage("duel.invalid-bet"));
                return;
            }
        }

        // Queues are looked up by kit and bet together and created on demand, so "queue sumo" and
        // "queue sumo 100" name two different queues.
        if (!plugin.getQueueManager().queueExists(kit, bet)) {
            plugin.getQueueManager().createQueue(kit, bet);
        }

        plugin.getQueueManager().addPlayerToQueue(player.getUniqueId(), kit, bet);
        
        // Send single queue join message with all details
        Map<String, String> queuePlaceholders = new HashMap<>();
        queuePlaceholders.put("kit", kit);
        // A positive bet is shown as the bet-amount prefix followed by the raw double, so a bet
        // typed as 100 appears as "100.0".
        queuePlaceholders.put("bet", bet > 0 ? plugin.getLanguageManager().getMessage("placeholders.bet-amount") + bet : plugin.getLanguageManager().getMessage("placeholders.no-bet"));
        player.sendMessage(plugin.getLanguageManager().getMessage("queue.joined", queuePlaceholders));
        
        // The size is read after the add, so it counts this player as well.
        int queueSize = plugin.getQueueManager().getQueueSize(kit, bet);
        player.sendMessage(plugin.getLanguageManager().getMessage("queue.size", "size", String.valueOf(queueSize)));
        
        // Add custom messages
        player.sendMessage(ChatColor.YELLOW + "You Just Join The Queue.");
        player.sendMessage(ChatColor.WHITE + "if you want to exit just type /duel leave");
    }

    /**
     * Leaving takes no kit: the player is removed from every queue they are in.
     */
    private void handleLeaveQueue(Player player) {
        if (!plugin.getQueueManager().isPlayerInQueue(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("queue.not-in-queue"));
            return;
        }

        plugin.getQueueManager().removePlayerFromAllQueues(player.getUniqueId());
        player.sendMessage(plugin.getLanguageManager().getMessage("queue.left"));
        // Also show an actionbar confirmation
        org.prideza.azduels.utils.TextComponentUtil.sendActionBar(plugin, player, "&6You Have Left The Queue!");
    }

    /**
     * "/duel leave" and "/duel leave <anything but spectate>" both leave the queue. Only
     * "spectate", in any letter case, leaves spectating instead.
     */
    private void handleLeave(Player player, String[] args) {
        if (args.length < 2) {
            handleLeaveQueue(player);
            return;
        }

        String leaveType = args[1].toLowerCase();
        if (leaveType.equals("spectate")) {
            handleLeaveSpectate(player);
        } else {
            handleLeaveQueue(player);
        }
    }

    /**
     * Checks run in order: permission, spectating enabled in config, usage, not self, caller not
     * in a duel, caller not already spectating, target online, target in a duel, duel started, and
     * both fighters allowing spectators.
     */
    private void handleSpectate(Player player, String[] args) {
        if (!player.hasPermission("azduels.spectate")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return;
        }

        if (!plugin.getConfigManager().isSpectatingEnabled()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.disabled"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.usage"));
            return;
        }

        String targetName = args[1];
        // The self check compares the typed name before any lookup, ignoring case, so "/duel
        // spectate steve" is refused for Steve.
        if (player.getName().equalsIgnoreCase(targetName)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.cannot-spectate-self"));
            return;
        }
        
        if (plugin.getDuelManager().isInDuel(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.already-in-duel"));
            return;
        }

        if (plugin.getDuelManager().isSpectating(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.already-spectating"));
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }

        // The duel is found through the target's UUID, so naming either fighter reaches the same
        // duel.
        Duel duel = plugin.getDuelManager().getDuel(target.getUniqueId());
        if (duel == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.target-not-in-duel"));
            return;
        }

        if (!duel.isStarted()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.duel-not-started"));
            return;
        }

        // Check if both players allow spectating
        Player duelPlayer1 = Bukkit.getPlayer(duel.getPlayer1());
        Player duelPlayer2 = Bukkit.getPlayer(duel.getPlayer2());
        // A fighter may be offline, so "Unknown" is used as the name if their data record has to
        // be created.
        PlayerData p1Data = plugin.getPlayerDataManager().getOrCreatePlayerData(duel.getPlayer1(), duelPlayer1 != null ? duelPlayer1.getName() : "Unknown");
        PlayerData p2Data = plugin.getPlayerDataManager().getOrCreatePlayerData(duel.getPlayer2(), duelPlayer2 != null ? duelPlayer2.getName() : "Unknown");

        // A single opt-out blocks spectating; both toggles must be on.
        if (!p1Data.isAllowSpectators() || !p2Data.isAllowSpectators()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.disabled-by-participant"));
            return;
        }

        player.setGameMode(GameMode.ADVENTURE);
        // The effect lasts Integer.MAX_VALUE ticks at amplifier 0, with the ambient and particle
        // flags off, so the spectator stays invisible without visible swirls until
        // handleLeaveSpectate removes it.
        player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false));
        // Spectators always arrive at the arena's first spawn point.
        player.teleport(duel.getArena().getSpawn1());

        // Add the player to the duel's spectator set
        duel.addSpectator(player.getUniqueId());

        // Make player immune to item pickup (version-safe reflection)
        try {
            java.lang.reflect.Method setCanPickupItems = player.getClass().getMethod("setCanPickupItems", boolean.class);
            // A failed lookup or call is ignored, which leaves item pickup as it was.
            setCanPickupItems.invoke(player, false);
        } catch (Exception ignored) {}

    // Clear inventory and set spectator items
        try {
            // This clears the whole inventory, leaving only the leave bed in slot 8, which is the
            // last hotbar slot; what was there is kept until spectating ends. Failures in this
            // block are swallowed, and spectating still goes ahead.
            plugin.getDuelManager().saveSpectatorInventory(player);
            // Saving must come before this clear, or the stored copy would be empty and nothing
            // could be given back on leave.
            player.getInventory().clear();
            try {
                // The off-hand is cleared by reflection in its own inner try, so a server without
                // setItemInOffHand still reaches the line that hands out the bed.
                java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
                setOffHandMethod.invoke(player.getInventory(), (org.bukkit.inventory.ItemStack) null);
            } catch (Exception ignored) {}
            // Give bed item to exit spectate mode
            org.bukkit.inventory.ItemStack leaveBed = org.prideza.azduels.utils.ItemUtil.createLeaveSpectateBed();
            player.getInventory().setItem(8, leaveBed);
        } catch (Exception ignored) {}

    // The target's name is put in by plain string replacement of {player}, not through the
    // placeholder form of getMessage.
    player.sendMessage(plugin.getLanguageManager().getMessage("spectate.started").replace("{player}", target.getName()));
        // Notify duel participants
        String spectatorJoinMessage = plugin.getLanguageManager().getMessage("spectate.player-joined").replace("{spectator}", player.getName());
        Player player1 = Bukkit.getPlayer(duel.getPlayer1());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2());
        
        // Each fighter may have logged off, so each one is told only if found online.
        if (player1 != null) player1.sendMessage(spectatorJoinMessage);
        if (player2 != null) player2.sendMessage(spectatorJoinMessage);
    }
    
    /**
     * Flips the stored flag and saves it at once. The status shown is the new value, so turning
     * requests off from true sends format.disabled.
     */
    private void handleToggleRequests(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId(), player.getName());
        boolean newValue = !data.isAllowDuelRequests();
        data.setAllowDuelRequests(newValue);
    plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
    String status = plugin.getLanguageManager().getMessage(newValue ? "format.enabled" : "format.disabled");
    player.sendMessage(plugin.getLanguageManager().getMessage("duel.toggle-requests", "status", status));
    }
     /**
      * Same flip, save and report pattern for the spectator flag, which handleSpectate reads for
      * both fighters.
      */
     private void handleToggleSpectate(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId(), player.getName());
        boolean newValue = !data.isAllowSpectators();
        data.setAllowSpectators(newValue);
    plugin.getPlayerDataManager().savePlayerData(player.getUniqueId());
    String status = plugin.getLanguageManager().getMessage(newValue ? "format.enabled" : "format.disabled");
        player.sendMessage(plugin.getLanguageManager().getMessage("duel.toggle-spectators", "status", status));
    }

    /**
     * Undoes handleSpectate: leaves the duel's spectator set, resets mode and effects, swaps the
     * inventory back, re-enables pickup and sends the player to the lobby.
     */
    private void handleLeaveSpectate(Player player) {
        if (!plugin.getDuelManager().isSpectating(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("spectate.not-spectating"));
            return;
        }

        // Remove player from spectating list in the duel
        Duel duel = plugin.getDuelManager().getSpectatingDuel(player.getUniqueId());
        if (duel != null) {
            duel.removeSpectator(player.getUniqueId());
            
            // Notify duel participants that spectator left
            String spectatorLeftMessage = plugin.getLanguageManager().getMessage("spectate.player-left").replace("{spectator}", player.getName());
            Player player1 = Bukkit.getPlayer(duel.getPlayer1());
            Player player2 = Bukkit.getPlayer(duel.getPlayer2());
            
            if (player1 != null) player1.sendMessage(spectatorLeftMessage);
            if (player2 != null) player2.sendMessage(spectatorLeftMessage);
        }

        // Restore player state
        player.setGameMode(GameMode.SURVIVAL);
        player.removePotionEffect(PotionEffectType.INVISIBILITY);

        // Clear inventory (removes spectator items) and give back what was held before
        try {
            // Clearing first takes away the leave bed and anything else given while spectating, so
            // the restored inventory does not mix with it.
            player.getInventory().clear();
            try {
                java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
                setOffHandMethod.invoke(player.getInventory(), (org.bukkit.inventory.ItemStack) null);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        // The restore sits outside the try blocks, so it runs even if clearing threw.
        plugin.getDuelManager().restoreSpectatorInventory(player);

        // Restore pickup settings
        try {
            java.lang.reflect.Method setCanPickupItems = player.getClass().getMethod("setCanPickupItems", boolean.class);
            setCanPickupItems.invoke(player, true);
        } catch (Exception ignored) {}

        // Teleport back to lobby
        String worldName = plugin.getConfig().getString("lobby.world", "world");
        double x = plugin.getConfig().getDouble("lobby.x", 0);
        double y = plugin.getConfig().getDouble("lobby.y", 64);
        double z = plugin.getConfig().getDouble("lobby.z", 0);
        float yaw = (float) plugin.getConfig().getDouble("lobby.yaw", 0);
        float pitch = (float) plugin.getConfig().getDouble("lobby.pitch", 0);

        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world != null) {
            org.bukkit.Location lobbyLocation = new org.bukkit.Location(world, x, y, z, yaw, pitch);
            player.teleport(lobbyLocation);
        } else {
            // If that world is not loaded, the player goes to the spawn of their current world,
            // with no extra message, unlike handleLobby.
            player.teleport(player.getWorld().getSpawnLocation());
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("spectate.left"));
    }

    /**
     * Shows the caller's own stats unless args[1] names an online player.
     */
    private void handleStats(Player player, String[] args) {
        Player target = player;
        
        if (args.length > 1) {
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
                return;
            }
        }

        // A read-only lookup, not getOrCreate, so a player with no record gets stats.not-found
        // instead of a new empty record.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        if (data == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("stats.not-found", "player", target.getName()));
            return;
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("stats.header", "player", target.getName()));
        player.sendMessage(plugin.getLanguageManager().getMessage("stats.wins", "wins", String.valueOf(data.getTotalWins())));
        player.sendMessage(plugin.getLanguageManager().getMessage("stats.losses", "losses", String.valueOf(data.getTotalLosses())));
        // The ratio is shown with one decimal place, so 2.333 becomes "2.3".
        player.sendMessage(plugin.getLanguageManager().getMessage("stats.ratio", "ratio", String.format("%.1f", data.getWinRatio())));
    }

    private void handleTop(Player player) {
        // The map is asked for at most ten entries, and its iteration order sets the ranks. Ranks
        // count from 1 in that order, and an empty map shows only the header.
        Map<UUID, PlayerData> topPlayers = plugin.getPlayerDataManager().getTopPlayers(10);
        
        player.sendMessage(plugin.getLanguageManager().getMessage("stats.top-header"));
        
        int rank = 1;
        for (Map.Entry<UUID, PlayerData> entry : topPlayers.entrySet()) {
            PlayerData data = entry.getValue();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("rank", String.valueOf(rank));
            placeholders.put("player", data.getName());
            placeholders.put("wins", String.valueOf(data.getTotalWins()));
            placeholders.put("losses", String.valueOf(data.getTotalLosses()));
            
            player.sendMessage(plugin.getLanguageManager().getMessage("stats.top-entry", placeholders));
            rank++;
        }
    }

    /**
     * args[1] names the player who sent the request, and that player must be online to be
     * accepted.
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.accept-usage"));
            return;
        }

        String senderName = args[1];
        Player sender = Bukkit.getPlayer(senderName);
        if (sender == null || !sender.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }

        // Either player may have entered another duel since the request was sent, and no one
        // fights two duels at once.
        if (isEitherInDuel(player, sender)) {
            return;
        }

        // Check if there is a pending request
        DuelRequest request = plugin.getDuelManager().getPendingRequest(player.getUniqueId());
        if (request != null && request.getSender().equals(sender.getUniqueId())) {
            // acceptDuel can still fail after the check above, and that case is reported as no
            // request found.
            if (!plugin.getDuelManager().acceptDuel(player)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("duel.no-request-found"));
            }
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.no-request-from-player", "player", senderName));
        }
    }

    /**
     * Same flow as handleAccept but without the in-duel check. Its usage message is the decline
     * help line, and the sender must still be online to be declined.
     */
    private void handleDecline(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("help.duel.decline"));
            return;
        }

        String senderName = args[1];
        Player sender = Bukkit.getPlayer(senderName);
        if (sender == null || !sender.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }

        // Check if there is a pending request
        DuelRequest request = plugin.getDuelManager().getPendingRequest(player.getUniqueId());
        if (request != null && request.getSender().equals(sender.getUniqueId())) {
            if (!plugin.getDuelManager().declineDuel(player)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("duel.no-request-found"));
            }
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("duel.no-request-from-player", "player", senderName));
        }
    }

    /**
     * Lobby coordinates come from config with defaults of 0, 64, 0 in the world named "world"; yaw
     * and pitch are read as doubles and cast to float.
     */
    private void handleLobby(Player player) {
        String worldName = plugin.getConfig().getString("lobby.world", "world");
        double x = plugin.getConfig().getDouble("lobby.x", 0);
        double y = plugin.getConfig().getDouble("lobby.y", 64);
        double z = plugin.getConfig().getDouble("lobby.z", 0);
        float yaw = (float) plugin.getConfig().getDouble("lobby.yaw", 0);
        float pitch = (float) plugin.getConfig().getDouble("lobby.pitch", 0);

        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world != null) {
            Location lobbyLocation = new Location(world, x, y, z, yaw, pitch);
            player.teleport(lobbyLocation);
            player.sendMessage(plugin.getLanguageManager().getMessage("lobby.teleported"));
        } else {
            player.teleport(player.getWorld().getSpawnLocation());
            player.sendMessage(plugin.getLanguageManager().getMessage("hardcoded.teleported-to-spawn-fallback"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // If user doesn't have basic permission, don't provide tab completions
        boolean hasBasePerm = sender.hasPermission("azduels.player") || sender.hasPermission("azduels.duel");
        // Without the base permission the first argument still completes, but only with player
        // names, because the subcommand block below checks hasBasePerm.
        if (!hasBasePerm && args.length > 1) {
            return completions; // Empty for non-permitted players
        }

        // Defensive: ensure managers are ready
        if (plugin.getKitManager() == null || plugin.getDuelManager() == null) {
            return completions;
        }

        // Subcommand names and online player names are both matched by prefix, ignoring case.
        // "deny" is accepted by onCommand but not offered here.
        if (args.length == 1) {
            // Suggest subcommands and all players for duel requests
            if (hasBasePerm) {
                List<String> subCommands = new ArrayList<>(Arrays.asList("stats", "top", "accept", "decline", "lobby", "queue", "leave", "toggle", "togglespectate", "toggle-spectate"));
                if (sender.hasPermission("azduels.spectate")) {
                    subCommands.add("spectate");
                }
                subCommands.stream()
                        .filter(cmd -> cmd.toLowerCase().startsWith(args[0].toLowerCase()))
                        .forEach(completions::add);
            }

            // Add all online players (for duel requests)
            Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .forEach(completions::add);
            return completions;

        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            // These subcommands take a player name second, so online names are offered.
            if (subCommand.equals("stats") || subCommand.equals("accept") || subCommand.equals("decline") || subCommand.equals("deny")) {
                Bukkit.getOnlinePlayers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .forEach(completions::add);
            } else if (subCommand.equals("spectate")) {
                // Only players whose duel exists and has started are offered, matching what
                // handleSpectate accepts.
                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> {
                            Duel duel = plugin.getDuelManager().getDuel(p.getUniqueId());
                            return duel != null && duel.isStarted();
                        })
                        .map(OfflinePlayer::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .forEach(completions::add);
            } else if (subCommand.equals("queue")) {
                // The queue subcommand's second argument is a kit; if the kit manager throws, no
                // suggestions are given.
                try {
                    plugin.getKitManager().getKitNames().stream()
                            .filter(kit -> kit.toLowerCase().startsWith(args[1].toLowerCase()))
                            .forEach(completions::add);
                } catch (Exception ignored) {
                    // In case KitManager isn't ready, avoid throwing
                }
            } else if (subCommand.equals("top") || subCommand.equals("lobby") || subCommand.equals("leave")) {
                // No tab completion for these commands
            } else {
                // Any other first argument is taken as a duel target, so kit names are offered for
                // the second position.
                try {
                    plugin.getKitManager().getKitNames().stream()
                            .filter(kit -> kit.toLowerCase().startsWith(args[1].toLowerCase()))
                            .forEach(completions::add);
                } catch (Exception ignored) {}
            }

        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();

            // Bet amounts are offered for queue and for anything not excluded here, which covers
            // duel requests as well as toggle and deny, and only to holders of azduels.bet.
            if (subCommand.equals("queue") || (!subCommand.equals("stats") && !subCommand.equals("accept") && !subCommand.equals("decline") && !subCommand.equals("top") && !subCommand.equals("lobby") && !subCommand.equals("leave") && !subCommand.equals("spectate"))) {
                if (sender.hasPermission("azduels.bet")) {
                    completions.addAll(Arrays.asList("0", "10", "50", "100", "500", "1000"));
                }
            }
        }

        // Four or more arguments get an empty list.
        return completions;
    }
}
