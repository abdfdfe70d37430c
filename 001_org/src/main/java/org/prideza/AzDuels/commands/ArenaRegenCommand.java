/*
 * Handles the "ar" family of subcommands for arena regeneration zones. onCommand rejects
 * non-players, requires args[0] to be "ar", and then dispatches on args[1] to a handler. Each
 * handler checks its own permission and argument count before calling the selection manager or the
 * reset manager. The reset manager holds the zone snapshots. This class owns only the repeating
 * auto-reset tasks, stored by arena name in autoResetTasks; delete cancels them and list reads
 * them. onTabComplete suggests values for the same argument positions that onCommand reads.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.managers.ArenaResetManager;
import org.prideza.AzDuels.managers.ArenaSelectionManager;

public class ArenaRegenCommand implements CommandExecutor, TabCompleter {

    private final AzDuels plugin;
    private final ArenaSelectionManager selectionManager;
    private final ArenaManager arenaManager;
    private final ArenaResetManager resetManager;
    /**
     * Holds one scheduler task per arena name, because autoreset cancels whatever task its put
     * displaces. Keys are stored exactly as typed, so "Foo" and "foo" are separate entries.
     */
    private final Map<String, BukkitTask> autoResetTasks = new HashMap<>();

    /**
     * The managers are read once here, so the plugin has to create them before it constructs this
     * command.
     */
    public ArenaRegenCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.selectionManager = plugin.getArenaSelectionManager();
        this.arenaManager = plugin.getArenaManager();
        this.resetManager = plugin.getArenaResetManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The handlers call permission checks and read selections on a Player, so any other sender
        // stops here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Check if it's /azduels ar command
        if (!args[0].equalsIgnoreCase("ar")) {
            sendHelpMessage(player);
            return true;
        }

        if (args.length == 1) {
            sendHelpMessage(player);
            return true;
        }

        // Only the subcommand is lower-cased, so "RESET" still dispatches. Arena names in args[2]
        // are passed on with their case unchanged.
        String subCommand = args[1].toLowerCase();

        switch (subCommand) {
            case "wand":
                handleWandCommand(player, args);
                break;
            case "create":
                handleCreateCommand(player, args);
                break;
            case "delete":
                handleDeleteCommand(player, args);
                break;
            case "reset":
                handleResetCommand(player, args);
                break;
            case "list":
                handleListCommand(player, args);
                break;
            case "autoreset":
                handleAutoResetCommand(player, args);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    private void handleWandCommand(Player player, String[] args) {
        if (!player.hasPermission("azduels.admin.arena.wand")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        selectionManager.giveWand(player);
    }

    private void handleCreateCommand(Player player, String[] args) {
        if (!player.hasPermission("azduels.admin.arena.create")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        if (args.length < 3) {
            player.sendMessage("§cUsage: /azduels ar create <arena-name>");
            return;
        }

        if (!selectionManager.hasCompleteSelection(player)) {
            player.sendMessage("§cYou need to select both positions first! Use the wand to select an area.");
            return;
        }

        // If the selection fails this check, the method returns without sending a message from
        // this class.
        if (!selectionManager.isValidSelection(player)) {
            return;
        }

        String arenaName = args[2];
        
        // The snapshot is taken between the two corners picked with the wand. If saving fails, the
        // method returns before clearSelection, so the player can retry without selecting the
        // corners again.
        if (!resetManager.saveArenaSnapshot(arenaName, selectionManager.getPos1(player), selectionManager.getPos2(player))) {
            player.sendMessage("§cFailed to save the snapshot for '" + arenaName + "'! See the console for details.");
            return;
        }
        player.sendMessage("§aArena regeneration zone '" + arenaName + "' created successfully!");
        
        // Clear selection after creating
        selectionManager.clearSelection(player);
    }

    private void handleDeleteCommand(Player player, String[] args) {
        if (!player.hasPermission("azduels.admin.arena.delete")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        if (args.length < 3) {
            player.sendMessage("§cUsage: /azduels ar delete <arena-name>");
            return;
        }

        String arenaName = args[2];
        
        // A false result means no zone had that name. In that case the task map is left alone.
        if (!resetManager.deleteSnapshot(arenaName)) {
            player.sendMessage("§cNo arena regeneration zone named '" + arenaName + "'!");
            return;
        }
        // Removing and cancelling the timer stops it from calling resetArenaInstantly for a zone
        // that no longer has a snapshot.
        BukkitTask autoReset = autoResetTasks.remove(arenaName);
        if (autoReset != null) {
            autoReset.cancel();
        }
        player.sendMessage("§aArena regeneration zone '" + arenaName + "' deleted successfully!");
    }

    private void handleResetCommand(Player player, String[] args) {
        if (!player.hasPermission("azduels.admin.arena.reset")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        if (args.length < 3) {
            player.sendMessage("§cUsage: /azduels ar reset <arena-name>");
            return;
        }

        String arenaName = args[2];
        
        // The snapshot must exist before an instant reset is attempted. Otherwise the player only
        // gets the "no zone" message.
        if (!resetManager.hasSnapshot(arenaName)) {
            player.sendMessage("§cNo arena regeneration zone named '" + arenaName + "'!");
            return;
        }
        resetManager.resetArenaInstantly(arenaName);
        player.sendMessage("§aArena '" + arenaName + "' reset successfully!");
    }

    private void handleListCommand(Player player, String[] args) {
        if (!player.hasPermission("azduels.admin.arena.list")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        player.sendMessage("§6Arena Regeneration Zones:");
        
        // The binding keys are copied into a new list, so the sort below changes only this copy
        // and not the manager's map.
        List<String> names = new ArrayList<>(resetManager.getArenaBindings().keySet());
        // With no zones, "None" is printed and the loop below runs zero times.
        if (names.isEmpty()) {
            player.sendMessage("§7None");
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            // The marker appears only when the task map has this exact name as a key.
            player.sendMessage("§e- " + name + (autoResetTasks.containsKey(name) ? " §7(auto-reset)" : ""));
        }
    }

    private void handleAutoResetCommand(Player player, String[] args) {
        // Setting up an auto-reset needs the same permission as a manual reset.
        if (!player.hasPermission("azduels.admin.arena.reset")) {
            player.sendMessage("§cYou don't have permission to use this command!");
            return;
        }

        if (args.length < 4) {
            player.sendMessage("§cUsage: /azduels ar autoreset <arena-name> <time-seconds>");
            return;
        }

        String arenaName = args[2];
        String timeStr = args[3];

        try {
            // parseInt throws NumberFormatException for text that is not a number or is outside
            // the int range. The catch at the end of this method handles both cases.
            int seconds = Integer.parseInt(timeStr);
            
            // Values below 30 are rejected, including zero and negative numbers. For example, "10"
            // parses but stops here.
            if (seconds < 30) {
                player.sendMessage("§cMinimum auto-reset interval is 30 seconds!");
                return;
            }

            if (!resetManager.hasSnapshot(arenaName)) {
                player.sendMessage("§cNo arena regeneration zone named '" + arenaName + "'!");
                return;
            }

            // A new interval replaces the arena's earlier one.
            long period = seconds * 20L;
            // The period is in server ticks at 20 per second, so 60 seconds becomes 1200 ticks.
            // Multiplying by 20L does the work in long arithmetic. The first reset runs after one
            // full period, not immediately.
            BukkitTask previous = autoResetTasks.put(arenaName, plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, () -> resetManager.resetArenaInstantly(arenaName), period, period));
            // put has already stored the new task and returned the old one, so cancelling the old
            // task leaves exactly one timer running for this name.
            if (previous != null) {
                previous.cancel();
            }
            player.sendMessage("§aAuto-reset for arena '" + arenaName + "' set to " + seconds + " seconds!");
            
        } catch (NumberFormatException e) {
            player.sendMessage("§cInvalid time format! Please use seconds (e.g., 60)");
        }
    }

    private void sendHelpMessage(Player player) {
        player.sendMessage("§6=== AzDuels Arena Regeneration Commands ===");
        player.sendMessage("§e/azduels ar wand §7- Get the arena selection wand");
        player.sendMessage("§e/azduels ar create <name> §7- Create arena regeneration zone");
        player.sendMessage("§e/azduels ar delete <name> §7- Delete arena regeneration zone");
        player.sendMessage("§e/azduels ar reset <name> §7- Reset arena to original state");
        player.sendMessage("§e/azduels ar list §7- List all arena regeneration zones");
        player.sendMessage("§e/azduels ar autoreset <name> <seconds> §7- Set auto-reset for arena");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // For the first argument, the only suggestion is "ar", offered when the typed text is a
        // case-insensitive prefix of it. An empty argument also matches.
        if (args.length == 1) {
            // Only show ar if it matches the start of args[0]
            if ("ar".startsWith(args[0].toLowerCase())) {
                completions.add("ar");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("ar")) {
            // Tab complete subcommands
            List<String> subCommands = Arrays.asList("wand", "create", "delete", "reset", "list", "autoreset");
            String input = args[1].toLowerCase();
            
            // Matching is by prefix against the lower-cased input. For example, "re" yields only
            // "reset", and an empty input yields all six subcommands.
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("ar")) {
            String subCommand = args[1].toLowerCase();
            
            if (subCommand.equals("delete") || subCommand.equals("reset") || subCommand.equals("autoreset")) {
                // Tab complete arena names from the arena manager
                List<String> arenaNames = new ArrayList<>(arenaManager.getArenaNames());
                String input = args[2].toLowerCase();
                
                for (String arenaName : arenaNames) {
                    // Both sides are lower-cased for the comparison, but the suggestion keeps its
                    // original case. For example, "are" matches "Arena1", and "Arena1" is what
                    // gets suggested.
                    if (arenaName.toLowerCase().startsWith(input)) {
                        completions.add(arenaName);
                    }
                }
            } else if (subCommand.equals("create")) {
                // Placeholder hint for the new arena name
                completions.add("<arena-name>");
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("ar") && args[1].equalsIgnoreCase("autoreset")) {
            // Tab complete time suggestions
            List<String> timeOptions = Arrays.asList("30", "60", "120", "300", "600");
            String input = args[3].toLowerCase();
            
            // The fixed interval choices are all 30 or more, so each one passes the minimum check.
            // Typing "6" narrows them to "60" and "600".
            for (String time : timeOptions) {
                if (time.startsWith(input)) {
                    completions.add(time);
                }
            }
        }
        
        // When no branch matches, for example for args[0] other than "ar" or for a fourth argument
        // to any other subcommand, the list is returned empty.
        return completions;
    }
}
