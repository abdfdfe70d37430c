/*
 * Handles the admin branch of the duel command and its tab completion. onCommand checks the
 * azduels.admin permission, then sends args[0] to one handler per subcommand; "arena" and "kit"
 * switch again on args[1]. Handlers use managers cached at construction or fetched from the plugin
 * on each call, and reply through MessageUtils for players or as plain colored text for the
 * console. The class also exposes build-mode lookups over the arenaBuildMode map and a
 * location-to-arena lookup, which other code can call.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.managers.KitManager;
import org.prideza.AzDuels.managers.StatsManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Serves as both the executor and the tab completer, so the argument positions in onCommand and
 * onTabComplete have to stay in step when a subcommand gains or changes arguments.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {
    private final AzDuels plugin;
    private final ArenaManager arenaManager;
    private final KitManager kitManager;
    private final StatsManager statsManager;
    /**
     * Maps an arena name to the UUIDs of players tied to that arena. The three build-mode queries
     * near the end of the class read it. Keys are plain HashMap keys, so arena names match
     * case-sensitively.
     */
    private final Map<String, Set<UUID>> arenaBuildMode = new HashMap<>();
    /**
     * Plain field behind getLobbyLocation and setLobbyLocation. The setlobby and lobby subcommands
     * go through the plugin's LobbyManager instead and do not read or write it.
     */
    private Location lobbyLocation;

    /**
     * The arena, kit and stats managers are read from the plugin once, here. The plugin must
     * therefore have created them before this constructor runs, and a manager the plugin swaps in
     * later is not seen. Lobby, punishment, sign, kit-editor and leaderboard objects are fetched
     * from the plugin on each use instead.
     */
    public AdminCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.arenaManager = plugin.getArenaManager();
        this.kitManager = plugin.getKitManager();
        this.statsManager = plugin.getStatsManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before anything else, so a sender without azduels.admin gets
        // only the denial and never sees the help list.
        if (!sender.hasPermission("azduels.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use admin commands!");
            return true;
        }

        if (args.length == 0) {
            sendAdminHelp(sender);
            return true;
        }

        // args[0] holds the subcommand itself; for "/duel admin setwin Steve" the handlers see
        // ["setwin", "Steve"]. Lower-casing makes "SetWin" and "setwin" take the same branch.
        String subCommand = args[0].toLowerCase();

        // Each handler's boolean is returned to Bukkit as is. Every handler returns true on all
        // paths except addsign, which passes on the sign manager's result, so only that subcommand
        // can make Bukkit print the command's registered usage text.
        switch (subCommand) {
            case "setlobby":
                return handleSetLobby(sender, args);
            case "reload":
                return handleReload(sender, args);
            case "setwin":
                return handleSetWin(sender, args);
            case "setloss":
                return handleSetLoss(sender, args);
            case "resetstats":
                return handleResetStats(sender, args);
            case "punish":
                return handlePunish(sender, args);
            case "unban":
                return handleUnban(sender, args);
            case "checkban":
                return handleCheckBan(sender, args);
            case "lobby":
                return handleLobby(sender, args);
            case "leaderboard":
                return handleLeaderboard(sender, args);
            case "givekit":
                return handleGiveKit(sender, args);
            case "savekit":
                return handleSaveKit(sender, args);
            case "teleport":
                return handleTeleport(sender, args);
            case "bindkit":
                return handleBindKit(sender, args);
            case "listboundkits":
                return handleListBoundKits(sender, args);
            case "center":
                return handleCenter(sender, args);
            case "build":
                return handleBuild(sender, args);
            case "setspawn":
                return handleSetSpawn(sender, args);
            case "setkiteditor":
                return handleSetKitEditor(sender, args);
            case "forcestart":
                return handleForceStart(sender, args);
            case "forcestop":
                return handleForceStop(sender, args);
            case "arena":
                return handleArenaCommand(sender, args);
            case "kit":
                return handleKitCommand(sender, args);
            case "protect":
                return handleProtect(sender, args);
            case "addsign":
                return handleAddSign(sender, args);
            default:
                sender.sendMessage(ChatColor.RED + "Unknown admin command. Use /duel admin for help.");
                return true;
        }
    }



    /**
     * Needs a player, because the lobby is set to the sender's current location, including facing
     * direction, and stored through the LobbyManager.
     */
    private boolean handleSetLobby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        plugin.getLobbyManager().setLobbyLocation(player.getLocation());
        MessageUtils.sendSuccess(player, "Lobby location set successfully!");
        return true;
    }



    /**
     * Runs the reloads in a fixed order: the plugin config is re-read from disk first, then
     * arenas, kits, lobby, punishments, stats and death messages each reload their own data. Any
     * reload that throws stops the ones after it, and no success message is sent.
     */
    private boolean handleReload(CommandSender sender, String[] args) {
        plugin.reloadConfig();
        arenaManager.reloadArenas();
        plugin.getLogger().info("Reloading kits...");
        kitManager.loadKits();
        plugin.getLobbyManager().reloadLobby();
        plugin.getPunishmentManager().reloadPunishments();
        statsManager.reloadStats();
        plugin.getDeathMessageManager().reloadConfig();

        // Players get the MessageUtils success style; the console, which MessageUtils is not
        // called with here, gets a green line. Most handlers below repeat this split for every
        // reply.
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "AzDuels configuration reloaded successfully!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "AzDuels configuration reloaded successfully!");
        }
        return true;
    }

    /**
     * Adds exactly one win. Both the UUID and the current name are passed, so the stats manager
     * can key on the UUID and still keep a display name.
     */
    private boolean handleSetWin(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin setwin <player>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin setwin <player>");
            }
            return true;
        }

        String playerName = args[1];
        // Bukkit.getPlayer only finds online players, so stats of an offline player cannot be
        // changed through this subcommand. They get the "Player not found" reply.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        statsManager.addWin(target.getUniqueId(), target.getName());
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "Added 1 win to " + target.getName() + "'s stats!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Added 1 win to " + target.getName() + "'s stats!");
        }
        return true;
    }

    /**
     * Mirror of setwin: one loss is added to the online target found by name, with the same usage
     * and not-found replies.
     */
    private boolean handleSetLoss(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin setloss <player>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin setloss <player>");
            }
            return true;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        statsManager.addLoss(target.getUniqueId(), target.getName());
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "Added 1 loss to " + target.getName() + "'s stats!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Added 1 loss to " + target.getName() + "'s stats!");
        }
        return true;
    }

    /**
     * Unlike setwin and setloss, the whole Player object goes to the stats manager, so the target
     * must still be online when the reset runs.
     */
    private boolean handleResetStats(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin resetstats <player>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin resetstats <player>");
            }
            return true;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        statsManager.resetPlayerStats(target);
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "Reset stats for " + target.getName() + "!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Reset stats for " + target.getName() + "!");
        }
        return true;
    }

    /**
     * Expects ["punish", name, time]. The player lookup comes before the number parse, so a bad
     * name is reported even when the time is also bad.
     */
    private boolean handlePunish(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin punish <player> <time>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin punish <player> <time>");
            }
            return true;
        }

        String playerName = args[1];
        String timeStr = args[2];

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        try {
            // Any value Long.parseLong accepts goes through, including zero and negative numbers.
            // Text such as "10m", or a number past the long range, throws NumberFormatException
            // and takes the "Invalid time format" branch. The replies state the value in minutes.
            long time = Long.parseLong(timeStr);
            plugin.getPunishmentManager().banPlayer(target, time);
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Punished " + target.getName() + " for " + time + " minutes!");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Punished " + target.getName() + " for " + time + " minutes!");
            }
            // The banned player is told only after the ban call has returned and the sender has
            // been answered. A parse failure skips both.
            MessageUtils.sendError(target, "You have been banned from dueling for " + time + " minutes!");
        } catch (NumberFormatException e) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Invalid time format!");
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid time format!");
            }
        }
        return true;
    }

    /**
     * Opens the leaderboard GUI for the sender; a console has no inventory view, so it is refused.
     */
    private boolean handleLeaderboard(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        plugin.getLeaderboardGUI().openLeaderboard(player);
        return true;
    }

    /**
     * Saves the sender's inventory as a global kit named args[1] without first checking whether
     * one exists; saveGlobalKit's result decides the reply. The display name gets an "&e" prefix
     * and the description names the creator, so kit "tank" by Steve is stored as "&etank" /
     * "&7Global kit created by Steve".
     */
    private boolean handleCreateKit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin createkit <kit>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin createkit <kit>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[1];

        // Save the player's current inventory as a kit
        ItemStack[] contents = player.getInventory().getContents();
        // Armor is taken separately through getArmorContents and passed to the kit manager as its
        // own array, apart from the 37-slot item array.
        ItemStack[] armor = player.getInventory().getArmorContents();

        // Convert to 37-slot format (36 inventory + 1 offhand)
        ItemStack[] items = new ItemStack[37];
        // Copies storage indices 0 to 35 (hotbar 0–8, then the main grid). Indices 36–39 of
        // getContents hold armor and are left out here because armor travels in its own array.
        System.arraycopy(contents, 0, items, 0, 36);
        // Index 40 of a player inventory's contents is the offhand. It is cloned into kit slot 36
        // only when present; an empty offhand leaves slot 36 null.
        if (contents.length > 40 && contents[40] != null) {
            items[36] = contents[40].clone(); // Offhand
        }

        boolean success = plugin.getKitManager().saveGlobalKit(
            kitName, 
            "&e" + kitName, 
            "&7Global kit created by " + player.getName(), 
            armor, 
            items
        );
        if (success) {
            MessageUtils.sendSuccess(player, "Global kit '" + kitName + "' created successfully!");
        } else {
            MessageUtils.sendError(player, "Failed to create kit '" + kitName + "'!");
        }
        return true;
    }

    /**
     * Takes a kit name and an optional target. With no target, the sender receives the kit, which
     * only works for a player. The kit is applied by the kit manager, so what happens to the
     * target's current items is decided there.
     */
    private boolean handleGiveKit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin givekit <kitname> [player]");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin givekit <kitname> [player]");
            }
            return true;
        }

        String kitName = args[1];
        Player target;

        // Check if player name is provided
        if (args.length >= 3) {
            String playerName = args[2];
            target = org.bukkit.Bukkit.getPlayer(playerName);
            if (target == null) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Player not found!");
                } else {
                    sender.sendMessage(ChatColor.RED + "Player not found!");
                }
                return true;
            }
        } else {
            // No player specified, use sender if they're a player
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Console must specify a player: /duel admin givekit <kitname> <player>");
                return true;
            }
            target = (Player) sender;
        }

        // Handle arena-bound kits (format: "arenaName:kitName")
        if (kitName.contains(":")) {
            // The limit of 2 splits only at the first colon. "arena1:sword" and "arena1:anything"
            // both give arena "arena1", and "arena1:" still yields a two-element array, so
            // parts[0] always exists.
            String[] parts = kitName.split(":", 2);
            String arenaName = parts[0];
            
            Arena arena = arenaManager.getArena(arenaName);
            if (arena == null) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Arena not found: " + arenaName);
                } else {
                    sender.sendMessage(ChatColor.RED + "Arena not found: " + arenaName);
                }
                return true;
            }

            String boundKitName = arena.getBoundKit();
            // A missing or empty binding stops here, before any kit lookup, with a message naming
            // the arena.
            if (boundKitName == null || boundKitName.isEmpty()) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "No kit bound to arena: " + arenaName);
                } else {
                    sender.sendMessage(ChatColor.RED + "No kit bound to arena: " + arenaName);
                }
                return true;
            }

            // The bound name can point at a kit that no longer exists, for example after a kit
            // delete, since deleting a kit here does not touch arena bindings. That case gets its
            // own error.
            Kit kit = kitManager.getKit(boundKitName);
            if (kit == null) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Arena-bound kit not found: " + boundKitName);
                } else {
                    sender.sendMessage(ChatColor.RED + "Arena-bound kit not found: " + boundKitName);
                }
                return true;
            }

            // Give the arena-bound kit
            kitManager.applyKit(target, kit.getName());
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Gave arena-bound kit '" + boundKitName + "' to " + target.getName());
            } else {
                sender.sendMessage(ChatColor.GREEN + "Gave arena-bound kit '" + boundKitName + "' to " + target.getName() + "!");
            }
        } else {
            // Regular kit handling
            Kit kit = kitManager.getKit(kitName);
            if (kit == null) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Kit not found: " + kitName);
                } else {
                    sender.sendMessage(ChatColor.RED + "Kit not found: " + kitName);
                }
                return true;
            }

            kitManager.applyKit(target, kit.getName());
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Gave kit '" + kitName + "' to " + target.getName());
            } else {
                sender.sendMessage(ChatColor.GREEN + "Gave kit '" + kitName + "' to " + target.getName() + "!");
            }
        }
        return true;
    }

    /**
     * Stores the sender's inventory as a personal kit through savePlayerKit, so the kit is tied to
     * that player rather than listed globally. It uses the same 37-slot conversion and no
     * existence check, so the kit manager decides whether an existing kit is overwritten.
     */
    private boolean handleSaveKit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin savekit <kit>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin savekit <kit>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[1];

        // Save the player's current inventory as a kit
        ItemStack[] contents = player.getInventory().getContents();
        ItemStack[] armor = player.getInventory().getArmorContents();

        // Convert to 37-slot format (36 inventory + 1 offhand)
        ItemStack[] items = new ItemStack[37];
        System.arraycopy(contents, 0, items, 0, 36);
        if (contents.length > 40 && contents[40] != null) {
            items[36] = contents[40].clone(); // Offhand
        }

        boolean success = plugin.getKitManager().savePlayerKit(player, kitName, armor, items);
        if (success) {
            MessageUtils.sendSuccess(player, "Player kit '" + kitName + "' saved successfully!");
        } else {
            MessageUtils.sendError(player, "Failed to save kit '" + kitName + "'!");
        }
        return true;
    }

    /**
     * Moves the sender to the arena's center, not to a spawn. An arena created by arena create
     * always has a center, but the center can still be null for arenas loaded some other way, and
     * that case is reported instead of teleporting.
     */
    private boolean handleTeleport(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin teleport <arena>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin teleport <arena>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String arenaName = args[1];

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(player, "Arena not found!");
            return true;
        }

        Location center = arena.getCenter();
        if (center != null) {
            player.teleport(center);
            MessageUtils.sendSuccess(player, "Teleported to arena '" + arenaName + "'!");
        } else {
            MessageUtils.sendError(player, "Arena center not set!");
        }
        return true;
    }

    /**
     * Keeps at most one kit per arena. Running the same pair again unbinds, a different kit on an
     * already-bound arena is refused, and an unbound arena is bound. Both kit and arena must exist
     * before the binding is checked.
     */
    private boolean handleBindKit(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin bindkit <kit> <arena>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin bindkit <kit> <arena>");
            }
            return true;
        }

        String kitName = args[1];
        String arenaName = args[2];

        // Check if kit exists
        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Kit '" + kitName + "' not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Kit '" + kitName + "' not found!");
            }
            return true;
        }

        // Check if arena exists
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Arena '" + arenaName + "' not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena '" + arenaName + "' not found!");
            }
            return true;
        }

        // Check current bound kit status
        String currentBoundKit = arena.getBoundKit();
        
        // equals on the typed name handles a null current binding by returning false, so an
        // unbound arena falls through to the last branch. The match is case-sensitive: with
        // "Sword" bound, "sword" is treated as a different kit and refused.
        if (kitName.equals(currentBoundKit)) {
            // Same kit is already bound - toggle it (unbind)
            arena.setBoundKit(null);
            arenaManager.saveArena(arena);
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Unbound kit '" + kitName + "' from arena '" + arenaName + "'!");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Unbound kit '" + kitName + "' from arena '" + arenaName + "'!");
            }
        } else if (currentBoundKit != null) {
            // Different kit is bound - show error
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Arena '" + arenaName + "' is already bound to kit '" + currentBoundKit + "'. Unbind it first or use the same command to toggle.");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena '" + arenaName + "' is already bound to kit '" + currentBoundKit + "'. Unbind it first or use the same command to toggle.");
            }
        } else {
            // No kit bound - bind this kit
            arena.setBoundKit(kitName);
            arenaManager.saveArena(arena);
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Bound kit '" + kitName + "' to arena '" + arenaName + "'!");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Bound kit '" + kitName + "' to arena '" + arenaName + "'!");
            }
        }
        return true;
    }

    /**
     * Without a kit argument it lists every binding grouped by kit. With one, it checks that the
     * kit exists and asks the arena manager which arenas use it.
     */
    private boolean handleListBoundKits(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // List all bindings
            Map<String, List<String>> kitBindings = new HashMap<>();
            
            for (Arena arena : arenaManager.getAllArenas()) {
                String boundKit = arena.getBoundKit();
                if (boundKit != null) {
                    kitBindings.computeIfAbsent(boundKit, k -> new ArrayList<>()).add(arena.getName());
                }
            }
            
            // An empty map means no arena has a non-null binding, and a single neutral line
            // replaces the header.
            if (kitBindings.isEmpty()) {
                if (sender instanceof Player) {
                    MessageUtils.sendNeutral((Player) sender, "No kits are currently bound to any arenas.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "No kits are currently bound to any arenas.");
                }
                return true;
            }
            
            if (sender instanceof Player) {
                MessageUtils.sendNeutral((Player) sender, "Kit Bindings:");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Kit Bindings:");
            }
            
            for (Map.Entry<String, List<String>> entry : kitBindings.entrySet()) {
                String kitName = entry.getKey();
                List<String> arenas = entry.getValue();
                String arenaList = String.join(", ", arenas);
                
                if (sender instanceof Player) {
                    MessageUtils.sendNeutral((Player) sender, "  " + kitName + ": " + arenaList);
                } else {
                    sender.sendMessage(ChatColor.WHITE + "  " + kitName + ": " + arenaList);
                }
            }
        } else {
            // List arenas for specific kit
            String kitName = args[1];
            // The kit must exist for this branch, so asking about a deleted kit that is still
            // bound somewhere reports "Kit not found" rather than listing those arenas.
            Kit kit = kitManager.getKit(kitName);
            if (kit == null) {
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Kit not found!");
                } else {
                    sender.sendMessage(ChatColor.RED + "Kit not found!");
                }
                return true;
            }
            
            List<Arena> boundArenas = arenaManager.getArenasWithKit(kitName);
            if (boundArenas.isEmpty()) {
                if (sender instanceof Player) {
                    MessageUtils.sendNeutral((Player) sender, "Kit '" + kitName + "' is not bound to any arenas.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Kit '" + kitName + "' is not bound to any arenas.");
                }
            } else {
                // Builds the same comma-separated form as String.join above, by hand over the
                // arena list.
                StringBuilder arenaList = new StringBuilder();
                for (int i = 0; i < boundArenas.size(); i++) {
                    if (i > 0) arenaList.append(", ");
                    arenaList.append(boundArenas.get(i).getName());
                }
                if (sender instanceof Player) {
                    MessageUtils.sendNeutral((Player) sender, "Kit '" + kitName + "' is bound to: " + arenaList.toString());
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Kit '" + kitName + "' is bound to: " + arenaList.toString());
                }
            }
        }
        return true;
    }

    /**
     * Sets the arena center to the sender's full current location, including yaw and pitch, which
     * teleport then reuses. The arena is saved at once.
     */
    private boolean handleCenter(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin center <arena>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin center <arena>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String arenaName = args[1];

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(player, "Arena not found!");
            return true;
        }

        arena.setCenter(player.getLocation());
        arenaManager.saveArena(arena);
        MessageUtils.sendSuccess(player, "Set center for arena '" + arenaName + "'!");
        return true;
    }

    /**
     * Expects ["build", break|place, arena, true|false]. Fewer than four arguments only gets the
     * usage line.
     */
    private boolean handleBuild(CommandSender sender, String[] args) {
        if (args.length < 4) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin build <break/place> <arena> <true/false>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin build <break/place> <arena> <true/false>");
            }
            return true;
        }

        String subCommand = args[1].toLowerCase();
        String arenaName = args[2];
        // Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or a typo
        // quietly becomes false and disables the permission.
        boolean enabled = Boolean.parseBoolean(args[3]);

        // The arena is looked up before the break/place word is checked, so an unknown arena is
        // reported even when the subcommand is also wrong.
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Arena not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena not found!");
            }
            return true;
        }

        // Each valid branch changes one flag and saves; the default branch saves nothing.
        switch (subCommand) {
            case "break":
                arena.setBreakAllowed(enabled);
                arenaManager.saveArena(arena);
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    MessageUtils.sendSuccess(player, "Break permission " + (enabled ? "enabled" : "disabled") + " for arena '" + arenaName + "'!");
                } else {
                    sender.sendMessage(ChatColor.GREEN + "Break permission " + (enabled ? "enabled" : "disabled") + " for arena '" + arenaName + "'!");
                }
                break;
            case "place":
                arena.setPlaceAllowed(enabled);
                arenaManager.saveArena(arena);
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    MessageUtils.sendSuccess(player, "Place permission " + (enabled ? "enabled" : "disabled") + " for arena '" + arenaName + "'!");
                } else {
                    sender.sendMessage(ChatColor.GREEN + "Place permission " + (enabled ? "enabled" : "disabled") + " for arena '" + arenaName + "'!");
                }
                break;
            default:
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Invalid subcommand! Use 'break' or 'place'.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Invalid subcommand! Use 'break' or 'place'.");
                }
                return true;
        }
        return true;
    }



    /**
     * Expects ["arena", "create", type, name] and builds a ready-to-use arena around the sender.
     * The spawns, region corners and center are all placed at fixed offsets from where they stand.
     */
    private boolean handleArenaCreate(CommandSender sender, String[] args) {
        if (args.length < 4) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin arena create <type> <name>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena create <type> <name>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        // The type is upper-cased before the enum lookup, so "duel" and "Duel" both resolve to
        // DUEL. The error names FFA and DUEL, the two values tab completion offers.
        String typeString = args[2].toUpperCase();
        String arenaName = args[3];

        // Validate arena type
        Arena.ArenaType arenaType;
        try {
            arenaType = Arena.ArenaType.valueOf(typeString);
        } catch (IllegalArgumentException e) {
            MessageUtils.sendError(player, "Invalid arena type! Use FFA or DUEL.");
            return true;
        }

        // Check if arena already exists
        if (arenaManager.getArena(arenaName) != null) {
            MessageUtils.sendError(player, "Arena already exists!");
            return true;
        }

        // Create new arena with default settings
        Arena arena = new Arena(arenaName, arenaType);
        
        // Set default spawn points (player's current location as spawn1)
        Location playerLoc = player.getLocation();
        // Each offset below starts from a fresh clone because Location.add changes the location it
        // is called on. Without the clones every add would shift playerLoc and pile onto the ones
        // before it.
        arena.setSpawn1(playerLoc.clone());
        
        // Set spawn2 10 blocks east of player
        Location spawn2 = playerLoc.clone().add(10, 0, 0); // 10 blocks east
        // For a player at (100, 64, 200), spawn1 is (100, 64, 200) and spawn2 is (110, 64, 200),
        // both in the player's world and with the player's facing.
        arena.setSpawn2(spawn2);
        
        // Set default bounds for regeneration (30x15x20 box around both spawns)
        Location corner1 = playerLoc.clone().add(-10, -5, -10);
        // For the same player the region runs from (90, 59, 190) to (120, 74, 210), a 30 by 15 by
        // 20 box that holds both spawns with margin.
        Location corner2 = playerLoc.clone().add(20, 10, 10);
        arena.setCorner1(corner1);
        arena.setCorner2(corner2);
        
        // Set default center (midway between spawns)
        Location center = playerLoc.clone().add(5, 0, 0); // 5 blocks east of player spawn
        // Five blocks east of spawn1 lands at (105, 64, 200), halfway between the two spawns.
        arena.setCenter(center);
        


        // Add arena to manager and save
        arenaManager.addArena(arena);
        arenaManager.saveArena(arena);

        // The follow-up lines show the spawn coordinates through formatLocation and point to the
        // commands for setting up regeneration and moving spawns.
        MessageUtils.sendSuccess(player, "Created " + arenaType.name() + " arena '" + arenaName + "'! Arena is ready for duels.");
        MessageUtils.sendNeutral(player, "Spawn1: " + formatLocation(arena.getSpawn1()));
        MessageUtils.sendNeutral(player, "Spawn2: " + formatLocation(arena.getSpawn2()));
        MessageUtils.sendNeutral(player, "Use /azduels ar create " + arenaName + " to set up arena regeneration.");
        MessageUtils.sendNeutral(player, "Use '/duel admin setspawn <arena> 1/2' to adjust spawn points if needed.");
        return true;
    }

    /**
     * Takes the name from args[2] and checks that the arena exists, so the success message is only
     * sent when there was something to delete. deleteArena's result is not checked.
     */
    private boolean handleArenaDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin arena delete <name>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena delete <name>");
            }
            return true;
        }

        String arenaName = args[2];

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Arena not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena not found!");
            }
            return true;
        }

        arenaManager.deleteArena(arenaName);
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "Deleted arena '" + arenaName + "'!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Deleted arena '" + arenaName + "'!");
        }
        return true;
    }

    /**
     * Copies the item in the sender's main hand as the arena icon and saves the arena.
     */
    private boolean handleArenaSetIcon(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin arena seticon <arenaname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena seticon <arenaname>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String arenaName = args[2];

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(player, "Arena not found!");
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand is reported as AIR by getItemInMainHand; the null check also covers other
        // results, and both cases give the same error.
        if (item != null && item.getType() != org.bukkit.Material.AIR) {
            // The clone keeps the stored icon separate from the stack in the player's hand, so
            // using or changing that stack later does not alter the icon.
            arena.setIcon(item.clone());
            arenaManager.saveArena(arena);
            MessageUtils.sendSuccess(player, "Set icon for arena '" + arenaName + "' to " + item.getType().name() + "!");
        }
        else {
            MessageUtils.sendError(player, "You must hold an item to set as the arena icon!");
            return true;
        }
        return true;
    }

    /**
     * Turns the enabled flag on and saves. If the arena is already enabled it only says so and
     * saves nothing, so running it twice does no extra write.
     */
    private boolean handleArenaEnable(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendError((org.bukkit.entity.Player) sender, "Usage: /duel admin arena enable <arenaname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena enable <arenaname>");
            }
            return true;
        }

        String arenaName = args[2];
        Arena arena = arenaManager.getArena(arenaName);
        
        if (arena == null) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendError((org.bukkit.entity.Player) sender, "Arena not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena not found!");
            }
            return true;
        }

        if (arena.isEnabled()) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendNeutral((org.bukkit.entity.Player) sender, "Arena '" + arenaName + "' is already enabled!");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Arena '" + arenaName + "' is already enabled!");
            }
            return true;
        }

        arena.setEnabled(true);
        arenaManager.saveArena(arena);

        if (sender instanceof org.bukkit.entity.Player) {
            MessageUtils.sendSuccess((org.bukkit.entity.Player) sender, "Arena '" + arenaName + "' has been enabled!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Arena '" + arenaName + "' has been enabled!");
        }
        return true;
    }

    /**
     * Mirror of enable: turns the flag off and saves, and skips the save when the arena is already
     * disabled.
     */
    private boolean handleArenaDisable(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendError((org.bukkit.entity.Player) sender, "Usage: /duel admin arena disable <arenaname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena disable <arenaname>");
            }
            return true;
        }

        String arenaName = args[2];
        Arena arena = arenaManager.getArena(arenaName);
        
        if (arena == null) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendError((org.bukkit.entity.Player) sender, "Arena not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena not found!");
            }
            return true;
        }

        if (!arena.isEnabled()) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendNeutral((org.bukkit.entity.Player) sender, "Arena '" + arenaName + "' is already disabled!");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Arena '" + arenaName + "' is already disabled!");
            }
            return true;
        }

        arena.setEnabled(false);
        arenaManager.saveArena(arena);

        if (sender instanceof org.bukkit.entity.Player) {
            MessageUtils.sendSuccess((org.bukkit.entity.Player) sender, "Arena '" + arenaName + "' has been disabled!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Arena '" + arenaName + "' has been disabled!");
        }
        return true;
    }

    private boolean handleArenaList(CommandSender sender, String[] args) {
        // The name set comes from the arena manager, and each name is looked up again to read its
        // enabled and ready flags.
        Set<String> arenaNames = arenaManager.getArenaNames();
        
        if (arenaNames.isEmpty()) {
            if (sender instanceof org.bukkit.entity.Player) {
                MessageUtils.sendNeutral((org.bukkit.entity.Player) sender, "No arenas found!");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "No arenas found!");
            }
            return true;
        }

        // Players get a count header and one line per arena, colored with section-sign color codes
        // in the text passed to MessageUtils.
        if (sender instanceof org.bukkit.entity.Player) {
            MessageUtils.sendSuccess((org.bukkit.entity.Player) sender, "Available Arenas (" + arenaNames.size() + "):");
            for (String arenaName : arenaNames) {
                Arena arena = arenaManager.getArena(arenaName);
                String status = arena.isEnabled() ? "§aEnabled" : "§cDisabled";
                String ready = arena.isReady() ? "§aReady" : "§cNot Ready";
                MessageUtils.sendNeutral((org.bukkit.entity.Player) sender, "  §7- §f" + arenaName + " §7[" + status + "§7] [" + ready + "§7]");
            }
        } else {
            sender.sendMessage(ChatColor.GREEN + "Available Arenas (" + arenaNames.size() + "):");
            for (String arenaName : arenaNames) {
                Arena arena = arenaManager.getArena(arenaName);
                // The console uses ChatColor constants and adds RESET after each status, so the
                // color of "Enabled" or "Ready" does not run into the bracket that follows.
                String status = arena.isEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled";
                String ready = arena.isReady() ? ChatColor.GREEN + "Ready" : ChatColor.RED + "Not Ready";
                sender.sendMessage("  - " + arenaName + " [" + status + ChatColor.RESET + "] [" + ready + ChatColor.RESET + "]");
            }
        }
        return true;
    }

    private boolean handleForceStart(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            MessageUtils.sendNeutral((Player) sender, "Force start functionality not yet implemented!");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Force start functionality not yet implemented!");
        }
        return true;
    }

    private boolean handleForceStop(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            MessageUtils.sendNeutral((Player) sender, "Force stop functionality not yet implemented!");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Force stop functionality not yet implemented!");
        }
        return true;
    }

    /**
     * Removes the punishment by UUID for an online player and tells both the sender and the
     * target. The name lookup means a player who is offline cannot be unbanned through this
     * subcommand.
     */
    private boolean handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin unban <player>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin unban <player>");
            }
            return true;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        plugin.getPunishmentManager().unbanPlayer(target.getUniqueId());
        if (sender instanceof Player) {
            MessageUtils.sendSuccess((Player) sender, "Unbanned " + target.getName() + " from dueling!");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Unbanned " + target.getName() + " from dueling!");
        }
        MessageUtils.sendSuccess(target, "You have been unbanned from dueling!");
        return true;
    }

    /**
     * Reports ban state and leave count for an online player. The two parts are independent, so
     * the leave count is shown whether the player is banned or not.
     */
    private boolean handleCheckBan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin checkban <player>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin checkban <player>");
            }
            return true;
        }

        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Player not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Player not found!");
            }
            return true;
        }

        if (plugin.getPunishmentManager().isBanned(target.getUniqueId())) {
            // The remaining time is printed as the punishment manager returns it and labeled in
            // minutes.
            long remainingTime = plugin.getPunishmentManager().getRemainingBanTime(target.getUniqueId());
            if (sender instanceof Player) {
                MessageUtils.sendNeutral((Player) sender, target.getName() + " is banned for " + remainingTime + " more minutes.");
            } else {
                sender.sendMessage(ChatColor.YELLOW + target.getName() + " is banned for " + remainingTime + " more minutes.");
            }
        } else {
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, target.getName() + " is not banned.");
            } else {
                sender.sendMessage(ChatColor.GREEN + target.getName() + " is not banned.");
            }
        }

        int leaveCount = plugin.getPunishmentManager().getLeaveCount(target.getUniqueId());
        if (sender instanceof Player) {
            MessageUtils.sendNeutral((Player) sender, "Leave count: " + leaveCount);
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Leave count: " + leaveCount);
        }
        return true;
    }

    /**
     * Refuses a teleport when no lobby is set, naming setlobby, and reports separately when the
     * LobbyManager's teleport returns false.
     */
    private boolean handleLobby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        if (!plugin.getLobbyManager().isLobbySet()) {
            MessageUtils.sendError(player, "Lobby location is not set! Use /duel admin setlobby first.");
            return true;
        }

        if (plugin.getLobbyManager().teleportToLobby(player)) {
            MessageUtils.sendSuccess(player, "Teleported to lobby!");
        } else {
            MessageUtils.sendError(player, "Failed to teleport to lobby!");
        }
        return true;
    }

    /**
     * Sets a spawn to the sender's location. The type of the arena decides how many arguments are
     * needed: FFA ignores any third argument, DUEL requires "1" or "2". Usage errors here go out
     * as plain red text even to players.
     */
    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /duel admin setspawn <arenaname> [1|2]");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String arenaName = args[1];

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(player, "Arena not found!");
            return true;
        }

        // FFA arenas keep a single spawn, stored in spawn1.
        if (arena.getType() == Arena.ArenaType.FFA) {
            // For FFA arenas, only one spawn point
            arena.setSpawn1(player.getLocation());
            arenaManager.saveArena(arena);
            MessageUtils.sendSuccess(player, "Set FFA spawn for arena '" + arenaName + "'!");
        } else {
            // For DUEL arenas, need spawn number
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage for DUEL arena: /duel admin setspawn <arenaname> <1|2>");
                return true;
            }

            String spawnNumber = args[2];
            // Only the exact strings "1" and "2" match, so "01" or " 2" get the invalid-number
            // error and nothing is saved.
            if ("1".equals(spawnNumber)) {
                arena.setSpawn1(player.getLocation());
                arenaManager.saveArena(arena);
                MessageUtils.sendSuccess(player, "Set spawn1 for arena '" + arenaName + "'!");
            } else if ("2".equals(spawnNumber)) {
                arena.setSpawn2(player.getLocation());
                arenaManager.saveArena(arena);
                MessageUtils.sendSuccess(player, "Set spawn2 for arena '" + arenaName + "'!");
            } else {
                MessageUtils.sendError(player, "Invalid spawn number! Use 1 or 2.");
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the sender's current location as the kit editor spawn, through the KitEditorManager
     * fetched from the plugin.
     */
    private boolean handleSetKitEditor(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        plugin.getKitEditorManager().setKitEditorSpawn(player.getLocation());
        MessageUtils.sendSuccess(player, "Kit editor spawn location set successfully!");
        return true;
    }

    /**
     * Second-level dispatch. args[1] picks the action, and the handlers read the arena name, and
     * for create the type, from args[2] onward.
     */
    private boolean handleArenaCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin arena <create|delete|seticon|enable|disable|list> <arenaname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin arena <create|delete|seticon|enable|disable|list> <arenaname>");
            }
            return true;
        }

        // The action is lower-cased like the top-level subcommand, so "Create" and "create" take
        // the same branch.
        String subCommand = args[1].toLowerCase();
        switch (subCommand) {
            case "create":
                return handleArenaCreate(sender, args);
            case "delete":
                return handleArenaDelete(sender, args);
            case "seticon":
                return handleArenaSetIcon(sender, args);
            case "enable":
                return handleArenaEnable(sender, args);
            case "disable":
                return handleArenaDisable(sender, args);
            case "list":
                return handleArenaList(sender, args);
            default:
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Unknown arena command. Use create, delete, seticon, enable, disable, or list.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown arena command. Use create, delete, seticon, enable, disable, or list.");
                }
                return true;
        }
    }

    /**
     * Kit dispatch follows the same layout as the arena dispatch: args[1] is the action and
     * args[2] the kit name.
     */
    private boolean handleKitCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit <create|delete|seticon|edit|save> <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit <create|delete|seticon|edit|save> <kitname>");
            }
            return true;
        }

        String subCommand = args[1].toLowerCase();
        switch (subCommand) {
            case "create":
                return handleKitCreate(sender, args);
            case "delete":
                return handleKitDelete(sender, args);
            case "seticon":
                return handleKitSetIcon(sender, args);
            case "edit":
                return handleKitEdit(sender, args);
            case "save":
                return handleKitSave(sender, args);
            default:
                if (sender instanceof Player) {
                    MessageUtils.sendError((Player) sender, "Unknown kit command. Use create, delete, seticon, edit, or save.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown kit command. Use create, delete, seticon, edit, or save.");
                }
                return true;
        }
    }

    /**
     * Creates a global kit from the sender's inventory with the same 37-slot conversion as the
     * other save paths. Unlike the older createkit path it refuses a name that already exists.
     */
    private boolean handleKitCreate(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit create <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit create <kitname>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[2];

        // Check if kit already exists
        if (kitManager.getKit(kitName) != null) {
            MessageUtils.sendError(player, "Kit '" + kitName + "' already exists!");
            return true;
        }

        // Save the player's current inventory as a kit
        ItemStack[] contents = player.getInventory().getContents();
        ItemStack[] armor = player.getInventory().getArmorContents();

        // Convert to 37-slot format (36 inventory + 1 offhand)
        ItemStack[] items = new ItemStack[37];
        System.arraycopy(contents, 0, items, 0, 36);
        if (contents.length > 40 && contents[40] != null) {
            items[36] = contents[40].clone(); // Offhand
        }

        // New kits get "&e" + name as display name and a creator line as description. kit save
        // keeps whatever these fields hold later.
        boolean success = plugin.getKitManager().saveGlobalKit(
            kitName, 
            "&e" + kitName, 
            "&7Global kit created by " + player.getName(), 
            armor, 
            items
        );
        
        if (success) {
            MessageUtils.sendSuccess(player, "Kit '" + kitName + "' created successfully!");
        } else {
            MessageUtils.sendError(player, "Failed to create kit '" + kitName + "'!");
        }
        return true;
    }

    /**
     * Checks that the kit exists, then reports deleteGlobalKit's own success flag. Arena bindings
     * that name the kit are not touched here.
     */
    private boolean handleKitDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit delete <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit delete <kitname>");
            }
            return true;
        }

        String kitName = args[2];
        
        // Check if kit exists
        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Kit '" + kitName + "' not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Kit '" + kitName + "' not found!");
            }
            return true;
        }

        // Delete the global kit
        boolean success = kitManager.deleteGlobalKit(kitName);
        
        if (success) {
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Kit '" + kitName + "' deleted successfully!");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Kit '" + kitName + "' deleted successfully!");
            }
        } else {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Failed to delete kit '" + kitName + "'!");
            } else {
                sender.sendMessage(ChatColor.RED + "Failed to delete kit '" + kitName + "'!");
            }
        }
        return true;
    }

    /**
     * Stores a clone of the main-hand item as the kit's icon through the kit manager, which
     * decides whether it is persisted.
     */
    private boolean handleKitSetIcon(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit seticon <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit seticon <kitname>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[2];

        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            MessageUtils.sendError(player, "Kit '" + kitName + "' not found!");
            return true;
        }

        // Get the item in the player's main hand
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // An empty hand shows up as AIR, so it is refused before any change is made.
        if (itemInHand == null || itemInHand.getType() == org.bukkit.Material.AIR) {
            MessageUtils.sendError(player, "You must hold an item to set as the kit icon!");
            return true;
        }

        // Set the icon for the kit
        boolean success = kitManager.setKitIcon(kitName, itemInHand.clone());
        if (success) {
            MessageUtils.sendSuccess(player, "Icon for kit '" + kitName + "' set to " + itemInHand.getType().name() + "!");
        } else {
            MessageUtils.sendError(player, "Failed to set icon for kit '" + kitName + "'!");
        }
        return true;
    }

    /**
     * Loads a global kit into the sender's inventory so it can be changed by hand and stored again
     * with kit save. The sender's current items are lost.
     */
    private boolean handleKitEdit(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit edit <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit edit <kitname>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[2];

        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            MessageUtils.sendError(player, "Kit '" + kitName + "' not found!");
            return true;
        }

        // Load the kit into the player's inventory for editing
        player.getInventory().clear();
        player.getInventory().setContents(kit.getItems());
        // Armor is set after the contents, so the kit's armor replaces the offhand item (kit index
        // 36) that the contents put into the boots slot; the offhand is then set on its own.
        player.getInventory().setArmorContents(kit.getArmor());
        player.getInventory().setItemInOffHand(kit.getItems()[36]);

        MessageUtils.sendSuccess(player, "You are now editing kit '" + kitName + "'! Use '/duel admin kit save " + kitName + "' when finished.");
        return true;
    }

    /**
     * Writes the sender's current inventory back over an existing global kit. The kit must already
     * exist, which pairs this with kit edit.
     */
    private boolean handleKitSave(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin kit save <kitname>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin kit save <kitname>");
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        String kitName = args[2];

        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            MessageUtils.sendError(player, "Kit '" + kitName + "' not found!");
            return true;
        }

        // Get the current inventory contents in the 37-slot kit format (36 inventory + 1 offhand)
        ItemStack[] contents = player.getInventory().getContents();
        // Arrays.copyOf keeps contents indices 0 to 36 (36 is the boots slot), which the next line
        // overwrites with the offhand at index 40. The result is storage 0–35 plus the offhand in
        // slot 36.
        ItemStack[] items = java.util.Arrays.copyOf(contents, 37);
        items[36] = contents[40];
        ItemStack[] armor = player.getInventory().getArmorContents();

        // Save the updated kit
        boolean success = kitManager.saveGlobalKit(kitName, kit.getDisplayName(), kit.getDescription(), armor, items);
        if (success) {
            MessageUtils.sendSuccess(player, "Kit '" + kitName + "' saved successfully!");
        } else {
            MessageUtils.sendError(player, "Failed to save kit '" + kitName + "'!");
        }
        return true;
    }

    /**
     * Expects ["protect", arena, material]. It sets the arena's protection material and turns
     * protection on in one step.
     */
    private boolean handleProtect(CommandSender sender, String[] args) {
        if (args.length < 3) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Usage: /duel admin protect <arena> <material>");
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /duel admin protect <arena> <material>");
            }
            return true;
        }

        String arenaName = args[1];
        // Upper-casing lets the lower-case names offered by tab completion match the enum: "stone"
        // becomes STONE. Names that are not Material constants are rejected before anything
        // changes.
        String materialName = args[2].toUpperCase();

        // Check if arena exists
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Arena '" + arenaName + "' not found!");
            } else {
                sender.sendMessage(ChatColor.RED + "Arena '" + arenaName + "' not found!");
            }
            return true;
        }

        // Validate material
        org.bukkit.Material material;
        try {
            material = org.bukkit.Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Invalid material: " + materialName);
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid material: " + materialName);
            }
            return true;
        }

        // Set the protection material and enable protection
        boolean materialSuccess = arenaManager.setArenaProtectionMaterial(arenaName, material);
        boolean protectionSuccess = arenaManager.setArenaProtection(arenaName, true);
        
        if (materialSuccess && protectionSuccess) {
            if (sender instanceof Player) {
                MessageUtils.sendSuccess((Player) sender, "Protection enabled with material " + material.name() + " for arena '" + arenaName + "'!");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Protection enabled with material " + material.name() + " for arena '" + arenaName + "'!");
            }
        } else {
            if (sender instanceof Player) {
                MessageUtils.sendError((Player) sender, "Failed to update protection for arena '" + arenaName + "'!");
            } else {
                sender.sendMessage(ChatColor.RED + "Failed to update protection for arena '" + arenaName + "'!");
            }
        }
        return true;
    }

    /**
     * Needs a player, because the sign manager is given the sender. The meaning of the arguments
     * depends on how many there are. With no argument after "addsign" it makes a queue sign with
     * no arena and zero money. createSign's boolean becomes the command result, so false makes
     * Bukkit show the registered usage.
     */
    private boolean handleAddSign(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        
        // Support multiple command formats:
        // /duel admin addsign <queue|ffa> <arena> <money>
        // /duel admin addsign <queue|ffa> <arena>
        // /duel admin addsign [arena] [money]
        // /duel admin addsign [money]
        // /duel admin addsign
        
        if (args.length == 1) {
            // No arguments - queue sign without arena or money
            return plugin.getSignManager().createSign(player, null, 0, "queue");
        }
        
        // With one argument: a sign type is taken first, then a whole number as the money, and
        // anything else is taken as an arena name.
        if (args.length == 2) {
            String arg = args[1];
            
            // Check if it's a sign type
            if ("queue".equalsIgnoreCase(arg) || "ffa".equalsIgnoreCase(arg)) {
                // A lone "ffa" is refused because FFA signs need an arena. A lone "queue" makes
                // the same sign as no arguments.
                String signType = arg.toLowerCase();
                if ("ffa".equals(signType)) {
                    // FFA signs need an arena name
                    MessageUtils.sendError(player, "FFA signs require an arena name!");
                    MessageUtils.sendNeutral(player, "Usage: /duel admin addsign ffa <arena>");
                    return true;
                }
                return plugin.getSignManager().createSign(player, null, 0, signType);
            }
            
            // Check if it's a money amount (queue signs only)
            try {
                // "250" gives a queue sign worth 250. A number too large for an int, such as
                // "9999999999", throws, falls through and becomes an arena name, as would an arena
                // that is really named "100".
                int money = Integer.parseInt(arg);
                if (money < 0) {
                    MessageUtils.sendError(player, "Money amount cannot be negative!");
                    return true;
                }
                return plugin.getSignManager().createSign(player, null, money, "queue");
            } catch (NumberFormatException e) {
                // Not a valid number, treat as arena name
            }
            
            // Reached only when the argument is neither a type nor an int.
            String arenaName = arg;
            return plugin.getSignManager().createSign(player, arenaName, 0, "queue");
        }
        
        // With two arguments: if the first is a type, the second is the arena and the money is 0;
        // otherwise the pair is read as arena then money.
        if (args.length == 3) {
            String firstArg = args[1];
            String secondArg = args[2];
            
            // If first arg is a sign type, second arg should be arena name
            if ("queue".equalsIgnoreCase(firstArg) || "ffa".equalsIgnoreCase(firstArg)) {
                // Covers both "queue arena1" and "ffa arena1"; no money argument means 0.
                String signType = firstArg.toLowerCase();
                String arenaName = secondArg;
                return plugin.getSignManager().createSign(player, arenaName, 0, signType);
            }
            
            // If first arg is not a sign type, assume arena/money format: /duel admin addsign [arena] [money]
            String arenaName = firstArg;
            // "arena1 100" gives a queue sign for arena1 worth 100; "arena1 abc" is rejected
            // instead of being reread as another form.
            try {
                int money = Integer.parseInt(secondArg);
                if (money < 0) {
                    MessageUtils.sendError(player, "Money amount cannot be negative!");
                    return true;
                }
                return plugin.getSignManager().createSign(player, arenaName, money, "queue");
            } catch (NumberFormatException e) {
                MessageUtils.sendError(player, "Invalid money amount: " + secondArg);
                return true;
            }
        }
        
        // With three arguments the form is strictly type, arena, money, and the type must be queue
        // or ffa in any case.
        if (args.length == 4) {
            // /duel admin addsign <type> <arena> <money>
            String signType = args[1].toLowerCase();
            // The arena name is passed as typed; whether it exists is left to the sign manager.
            String arenaName = args[2];
            
            // The type was lower-cased above, so "QUEUE" passes this check.
            if (!"queue".equals(signType) && !"ffa".equals(signType)) {
                MessageUtils.sendError(player, "Invalid sign type! Use 'queue' or 'ffa'.");
                return true;
            }
            
            try {
                int money = Integer.parseInt(args[3]);
                if (money < 0) {
                    MessageUtils.sendError(player, "Money amount cannot be negative!");
                    return true;
                }
                // A positive amount on an FFA sign is changed to 0 with a notice instead of being
                // refused; negative amounts were already rejected above.
                if ("ffa".equals(signType) && money > 0) {
                    MessageUtils.sendNeutral(player, "FFA signs don't support money wagers, setting to 0.");
                    money = 0;
                }
                return plugin.getSignManager().createSign(player, arenaName, money, signType);
            } catch (NumberFormatException e) {
                MessageUtils.sendError(player, "Invalid money amount: " + args[3]);
                return true;
            }
        }
        
        // Reached only with four or more arguments after "addsign", for which no form is defined.
        MessageUtils.sendError(player, "Usage: /duel admin addsign [type] [arena] [money]");
        MessageUtils.sendNeutral(player, "Types: queue, ffa");
        MessageUtils.sendNeutral(player, "Examples:");
        MessageUtils.sendNeutral(player, "  /duel admin addsign queue arena1 100");
        MessageUtils.sendNeutral(player, "  /duel admin addsign ffa ffaarena1");
        return true;
    }

    /**
     * Sends a fixed list of help lines. Each line goes to the sender as its own message.
     */
    private void sendAdminHelp(CommandSender sender) {
        String[] helpMessages = {
            ChatColor.GOLD + "=== AzDuels Admin Commands ===",
            ChatColor.YELLOW + "/duel admin arena create <name>" + ChatColor.WHITE + " - Create new arena",
            ChatColor.YELLOW + "/duel admin arena delete <name>" + ChatColor.WHITE + " - Delete arena",
            ChatColor.YELLOW + "/duel admin arena seticon <name>" + ChatColor.WHITE + " - Set arena icon",
            ChatColor.YELLOW + "/duel admin kit create <kit name>" + ChatColor.WHITE + " - Create a new duel kit",
            ChatColor.YELLOW + "/duel admin kit delete <kit name>" + ChatColor.WHITE + " - Delete an existing kit",
            ChatColor.YELLOW + "/duel admin kit seticon <kit name>" + ChatColor.WHITE + " - Set the icon for a kit",
            ChatColor.YELLOW + "/duel admin kit edit <kit name>" + ChatColor.WHITE + " - Load kit into inventory for editing",
            ChatColor.YELLOW + "/duel admin kit save <kit name>" + ChatColor.WHITE + " - Save current inventory to kit",
            ChatColor.YELLOW + "/duel admin setlobby" + ChatColor.WHITE + " - Set lobby location",
            ChatColor.YELLOW + "/duel admin reload" + ChatColor.WHITE + " - Reload configuration",
            ChatColor.YELLOW + "/duel admin setwin <player>" + ChatColor.WHITE + " - Add win to player",
            ChatColor.YELLOW + "/duel admin setloss <player>" + ChatColor.WHITE + " - Add loss to player",
            ChatColor.YELLOW + "/duel admin resetstats <player>" + ChatColor.WHITE + " - Reset player stats",
            ChatColor.YELLOW + "/duel admin punish <player> <time>" + ChatColor.WHITE + " - Punish player",
            ChatColor.YELLOW + "/duel admin unban <player>" + ChatColor.WHITE + " - Unban player",
            ChatColor.YELLOW + "/duel admin checkban <player>" + ChatColor.WHITE + " - Check ban status",
            ChatColor.YELLOW + "/duel admin lobby" + ChatColor.WHITE + " - Teleport to lobby",
            ChatColor.YELLOW + "/duel admin leaderboard" + ChatColor.WHITE + " - Open leaderboard",
            ChatColor.YELLOW + "/duel admin givekit <kit> <player>" + ChatColor.WHITE + " - Give kit to player",
            ChatColor.YELLOW + "/duel admin teleport <arena>" + ChatColor.WHITE + " - Teleport to arena",
            ChatColor.YELLOW + "/duel admin bindkit <kit> <arena>" + ChatColor.WHITE + " - Bind/unbind kit to arena (same command for both)",
            ChatColor.YELLOW + "/duel admin listboundkits [kit]" + ChatColor.WHITE + " - List kit bindings for specific kit or all",
            ChatColor.YELLOW + "/duel admin center <arena>" + ChatColor.WHITE + " - Set arena center",
            ChatColor.YELLOW + "/duel admin build <break/place> <arena> <true/false>" + ChatColor.WHITE + " - Set break/place permissions",
            ChatColor.YELLOW + "/duel admin setspawn <arena> <1|2>" + ChatColor.WHITE + " - Set arena spawn point",
            ChatColor.YELLOW + "/duel admin setkiteditor" + ChatColor.WHITE + " - Set kit editor spawn",
            ChatColor.YELLOW + "/duel admin forcestart" + ChatColor.WHITE + " - Force start duel",
            ChatColor.YELLOW + "/duel admin forcestop" + ChatColor.WHITE + " - Force stop duel",
            ChatColor.YELLOW + "/duel admin protect <arena> <material>" + ChatColor.WHITE + " - Set arena protection material",
            ChatColor.YELLOW + "/duel admin addsign [arena] [money]" + ChatColor.WHITE + " - Create queue sign"
        };
        
        // Each line is scheduled i ticks later, so the 31 lines arrive in array order, one per
        // tick, over about 30 ticks instead of all at once. The lambda keeps the sender, so a
        // player who leaves in that time is still the target of the remaining sends.
        for (int i = 0; i < helpMessages.length; i++) {
            final String message = helpMessages[i];
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                sender.sendMessage(message);
            }, i);
        }
    }

    /**
     * Builds suggestions from the argument count and earlier words. Each list is filtered by a
     * case-insensitive prefix match on the word being typed. An empty list means nothing is
     * suggested, and a new list is built on every call.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // First word: the subcommand names. Typing "se" offers setlobby, setwin, setloss, setspawn
        // and setkiteditor.
        if (args.length == 1) {
            String[] subCommands = {"arena", "kit", "setlobby", "reload", "setwin", "setloss", "resetstats", 
                                  "punish", "unban", "checkban", "lobby", "leaderboard", "givekit", "teleport", "bindkit", "unbindkit", "listboundkits",
                                  "center", "build", "setspawn", "setkiteditor", "forcestart", "forcestop", "protect", "addsign"};
            for (String subCommand : subCommands) {
                if (subCommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2) {
            // Second word: the choices depend on the subcommand. Fixed word lists cover the nested
            // commands and build, while player, kit or arena names come from live data.
            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "arena":
                    String[] arenaSubCommands = {"create", "delete", "seticon", "enable", "disable", "list"};
                    for (String arenaSubCommand : arenaSubCommands) {
                        if (arenaSubCommand.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(arenaSubCommand);
                        }
                    }
                    break;
                case "kit":
                    String[] kitSubCommands = {"create", "delete", "seticon", "edit", "save"};
                    for (String kitSubCommand : kitSubCommands) {
                        if (kitSubCommand.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(kitSubCommand);
                        }
                    }
                    break;
                case "build":
                    String[] buildSubCommands = {"break", "place"};
                    for (String buildSubCommand : buildSubCommands) {
                        if (buildSubCommand.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(buildSubCommand);
                        }
                    }
                    break;
                case "setwin":
                case "setloss":
                case "resetstats":
                case "punish":
                case "unban":
                case "checkban":
                    // Player completions
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Only online players are offered, which matches the handlers, since they
                        // look players up with Bukkit.getPlayer.
                        if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(player.getName());
                        }
                    }
                    break;
                case "givekit":
                    // Kit name completions
                    for (String kitName : kitManager.getGlobalKits().keySet()) {
                        // Kit names come from the keys of getGlobalKits, so personal kits saved
                        // with savekit are not offered.
                        if (kitName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(kitName);
                        }
                    }
                    break;
                case "bindkit":
                case "savearenayaml":
                    // Kit name completions for bindkit
                    for (String kitName : kitManager.getGlobalKits().keySet()) {
                        if (kitName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(kitName);
                        }
                    }
                    break;
                case "addsign":
                    // Sign type completions
                    String[] signTypes = {"queue", "ffa"};
                    // addsign's second word can be a type or an arena name, so both lists are
                    // merged; an arena whose name starts with "q" or "f" may appear next to the
                    // types.
                    for (String signType : signTypes) {
                        if (signType.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(signType);
                        }
                    }
                    // Also add arena names for queue signs
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                    break;
                case "saveschematic":
                    // Arena name completions for saveschematic
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                    break;
                case "listboundkits":
                    // Kit name completions for listboundkits
                    for (String kitName : kitManager.getGlobalKits().keySet()) {
                        if (kitName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(kitName);
                        }
                    }
                    break;
                case "teleport":
                case "center":
                case "setspawn":
                case "protect":
                    // Arena name completions
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                    break;
            }
        } else if (args.length == 3) {
            // Third word: arena and kit actions take a name here, and the other subcommands offer
            // their own second parameter.
            String subCommand = args[0].toLowerCase();
            if ("arena".equals(subCommand)) {
                String arenaSubCommand = args[1].toLowerCase();
                if ("delete".equals(arenaSubCommand) || "seticon".equals(arenaSubCommand)) {
                    // Arena name completions
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                } else if ("create".equals(arenaSubCommand)) {
                    // Arena type completions
                    String[] arenaTypes = {"FFA", "DUEL"};
                    // Types are offered in upper case but compared in lower case, so typing "du"
                    // still offers "DUEL".
                    for (String type : arenaTypes) {
                        if (type.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(type);
                        }
                    }
                }
            } else if ("kit".equals(subCommand)) {
                String kitSubCommand = args[1].toLowerCase();
                if ("delete".equals(kitSubCommand) || "seticon".equals(kitSubCommand) || "edit".equals(kitSubCommand) || "save".equals(kitSubCommand)) {
                    // Kit name completions
                    for (String kitName : kitManager.getGlobalKits().keySet()) {
                        if (kitName.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(kitName);
                        }
                    }
                }
            } else if ("givekit".equals(subCommand)) {
                // Player completions for givekit <kitname> [player]
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            } else if ("addsign".equals(subCommand)) {
                // For addsign the third word depends on what the second was: arena names after
                // "ffa", money amounts after "queue", and both after anything else.
                String signType = args[1].toLowerCase();
                if ("ffa".equals(signType)) {
                    // FFA signs need arena names
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                } else if ("queue".equals(signType)) {
                    // Queue signs can have money amounts
                    String[] commonAmounts = {"0", "100", "500", "1000", "5000", "10000"};
                    for (String amount : commonAmounts) {
                        if (amount.startsWith(args[2].toLowerCase())) {
                            completions.add(amount);
                        }
                    }
                } else {
                    // Arena/money format: [arena] [money]
                    for (String arenaName : arenaManager.getArenaNames()) {
                        if (arenaName.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(arenaName);
                        }
                    }
                    // Also offer common money amounts
                    String[] commonAmounts = {"0", "100", "500", "1000", "5000", "10000"};
                    for (String amount : commonAmounts) {
                        if (amount.startsWith(args[2].toLowerCase())) {
                            completions.add(amount);
                        }
                    }
                }
            } else if ("build".equals(subCommand)) {
                // Arena name completions for build command
                for (String arenaName : arenaManager.getArenaNames()) {
                    if (arenaName.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(arenaName);
                    }
                }
            } else if ("setspawn".equals(subCommand)) {
                // Spawn number completions for DUEL arenas
                String arenaName = args[1];
                // Spawn numbers are offered only for an existing DUEL arena, which matches the
                // handler: FFA arenas ignore the third argument.
                Arena arena = arenaManager.getArena(arenaName);
                if (arena != null && arena.getType() == Arena.ArenaType.DUEL) {
                    if ("1".startsWith(args[2].toLowerCase())) {
                        completions.add("1");
                    }
                    if ("2".startsWith(args[2].toLowerCase())) {
                        completions.add("2");
                    }
                }
            } else if ("protect".equals(subCommand)) {
                // Material completions for protect command
                for (org.bukkit.Material material : org.bukkit.Material.values()) {
                    // Lists every Material constant in lower case on each keystroke; the handler
                    // upper-cases the chosen name again before the enum lookup.
                    if (material.name().toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(material.name().toLowerCase());
                    }
                }
            } else if ("bindkit".equals(subCommand)) {
                // Arena name completions for bindkit command
                for (String arenaName : arenaManager.getArenaNames()) {
                    if (arenaName.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(arenaName);
                    }
                }
            }
        } else if (args.length == 4) {
            // Fourth word: only build (true/false) and addsign after "queue" (money amounts) get
            // suggestions.
            String subCommand = args[0].toLowerCase();
            if ("arena".equals(subCommand) && "create".equals(args[1].toLowerCase())) {
                // No completions for arena name
            } else if ("build".equals(subCommand)) {
                // Boolean true/false completions for build command
                String[] booleanValues = {"true", "false"};
                for (String boolValue : booleanValues) {
                    if (boolValue.toLowerCase().startsWith(args[3].toLowerCase())) {
                        completions.add(boolValue);
                    }
                }
            } else if ("addsign".equals(subCommand)) {
                String signType = args[1].toLowerCase();
                if ("queue".equals(signType)) {
                    // Money amount completions for queue signs
                    String[] commonAmounts = {"0", "100", "500", "1000", "5000", "10000"};
                    for (String amount : commonAmounts) {
                        if (amount.startsWith(args[3].toLowerCase())) {
                            completions.add(amount);
                        }
                    }
                }
            }
        }

        return completions;
    }

    /**
     * Returns true if the UUID is in any arena's set in arenaBuildMode. It scans every set, so the
     * cost grows with the number of arenas.
     */
    public boolean isInBuildMode(UUID playerId) {
        for (Set<UUID> builders : arenaBuildMode.values()) {
            if (builders.contains(playerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one arena's set; an arena name with no entry counts as "not building" instead of
     * throwing.
     */
    public boolean isInBuildModeForArena(UUID playerId, String arenaName) {
        Set<UUID> builders = arenaBuildMode.get(arenaName);
        return builders != null && builders.contains(playerId);
    }

    /**
     * Returns a new HashSet every time, a copy for a known arena and an empty set otherwise, so
     * callers can change the result without touching arenaBuildMode.
     */
    public Set<UUID> getBuildersForArena(String arenaName) {
        Set<UUID> builders = arenaBuildMode.get(arenaName);
        return builders != null ? new HashSet<>(builders) : new HashSet<>();
    }

    /**
     * Determines which arena area a location is in based on the arena's spawns
     * @param location The location to check
     * @return The name of the arena if the location is within an arena area, null otherwise
     */
    public String getArenaAtLocation(Location location) {
        // Check all arenas to see if the location is within any arena area
        for (String arenaName : arenaManager.getArenaNames()) {
            // Arenas are tried in the name set's order and the first hit is returned, so where two
            // padded boxes overlap, iteration order decides which arena a location belongs to.
            Arena arena = arenaManager.getArena(arenaName);
            if (arena != null && isLocationInArena(location, arena)) {
                return arenaName;
            }
        }
        return null;
    }
    
    /**
     * Checks if a location is within an arena's area
     * @param location The location to check
     * @param arena The arena to check against
     * @return true if the location is within the arena, false otherwise
     */
    private boolean isLocationInArena(Location location, Arena arena) {
        // Get arena spawns
        Location spawn1 = arena.getSpawn1();
        Location spawn2 = arena.getSpawn2();
        
        // Both spawns must be set, and the location must be in spawn1's world; spawn2's world is
        // not compared. Without either spawn the arena never matches.
        if (spawn1 == null || spawn2 == null || !location.getWorld().equals(spawn1.getWorld())) {
            return false;
        }
        
        // Calculate arena bounds based on spawns with some padding
        double minX = Math.min(spawn1.getX(), spawn2.getX()) - 15; // 15 block padding
        // The box around the two spawns is padded by 15 horizontally, 5 below and 10 above. Spawns
        // at x=0 and x=10 with y=64 give x from -15 to 25 and y from 59 to 74. All bounds are
        // inclusive.
        double maxX = Math.max(spawn1.getX(), spawn2.getX()) + 15; // 15 block padding
        double minY = Math.min(spawn1.getY(), spawn2.getY()) - 5;  // 5 block padding
        double maxY = Math.max(spawn1.getY(), spawn2.getY()) + 10; // 10 block padding
        double minZ = Math.min(spawn1.getZ(), spawn2.getZ()) - 15; // 15 block padding
        double maxZ = Math.max(spawn1.getZ(), spawn2.getZ()) + 15; // 15 block padding
        
        // Check if location is within bounds
        return location.getX() >= minX && location.getX() <= maxX &&
               location.getY() >= minY && location.getY() <= maxY &&
               location.getZ() >= minZ && location.getZ() <= maxZ;
    }

    public Location getLobbyLocation() {
        return lobbyLocation;
    }

    public void setLobbyLocation(Location location) {
        this.lobbyLocation = location;
    }

    /**
     * Shows coordinates with one decimal plus the world name, such as "12.3, 64.0, -8.5 in world".
     * A null location prints "Not set", so arena create's messages work even if a spawn were
     * missing.
     */
    private String formatLocation(Location loc) {
        if (loc == null) {
            return "Not set";
        }
        return String.format("%.1f, %.1f, %.1f in %s", 
            loc.getX(), loc.getY(), loc.getZ(), loc.getWorld().getName());
    }
}
