/*
 * Handles the admin command (/ds): it checks the admin permission, then dispatches on the first
 * argument to a private handler for arenas, kits, queues, signs, player stats, locations or
 * reloads. Each handler checks its own arguments and sender type, then calls one of the plugin's
 * managers and, for most changes, saves at once. Tab completion follows the same argument
 * positions and offers matching names, options and sample numbers. Arena creation depends on an
 * earlier wand selection: pos1 and pos2 must both be stored for the player before create succeeds,
 * and they are cleared afterwards. The plugin reference is the only shared state; all data lives
 * in the managers it returns.
 */
package org.prideza.azduels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.guis.ArenaBindingGUI;
import org.prideza.azduels.listeners.WandListener;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.Queue;

/**
 * One instance serves as both the command executor and the tab completer. Registering it for both
 * roles gives execution and suggestions the same plugin reference and the same permission gate.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {
    /**
     * The only field. Every handler reaches arenas, kits, queues, player data, config and
     * listeners through this reference, so its managers must exist before a command runs.
     */
    private AzDuels plugin;
    
    public AdminCommand(AzDuels plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Returns true on every path, including errors. In Bukkit, returning false would make the
     * server also print the command's usage text, so each handler sends its own usage or error
     * message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument is read, so a sender without it gets only
        // the no-permission message and never sees help text.
        if (!sender.hasPermission("azduels.admin")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return true;
        }
        
        // A bare /ds shows the main help page rather than an error; an unknown sub-command below
        // reaches the same page through the default branch.
        if (args.length < 1) {
            showMainHelp(sender);
            return true;
        }
        
        // Only the sub-command is lower-cased, so "CREATE" and "create" dispatch alike. The
        // handlers still get the raw args array, and names such as arena or kit names keep the
        // case the sender typed.
        String subCommand = args[0].toLowerCase();
        
        // Each case passes the full args array, so inside a handler args[0] is the sub-command and
        // the handler's own parameters start at args[1].
        switch (subCommand) {
            case "help":
                handleHelp(sender, args);
                break;
            case "create":
                handleCreateArena(sender, args);
                break;
            case "set":
                handleSetArena(sender, args);
                break;
            case "delete":
                handleDeleteArena(sender, args);
                break;
            case "info":
                handleArenaInfo(sender, args);
                break;
            case "toggle":
                handleToggleArena(sender, args);
                break;
            case "tp":
                handleTeleportArena(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "savekit":
                handleSaveKit(sender, args);
                break;
            case "loadkit":
                handleLoadKit(sender, args);
                break;
            case "deletekit":
                handleDeleteKit(sender, args);
                break;
            case "setelo":
                handleSetElo(sender, args);
                break;
            case "edit":
                handleEdit(sender, args);
                break;
            case "reset":
                handleReset(sender, args);
                break;
            case "resetting":
                handleResetting(sender, args);
                break;
            case "createqueue":
                handleCreateQueue(sender, args);
                break;
            case "deletequeue":
                handleDeleteQueue(sender, args);
                break;
            case "addsign":
                handleAddSign(sender, args);
                break;
            case "delsign":
                handleDelSign(sender, args);
                break;
            case "setlobby":
                handleSetLobby(sender, args);
                break;
            case "playsound":
                handlePlaySound(sender, args);
                break;
            case "reload":
                handleReload(sender, args);
                break;
            case "bind":
                handleBind(sender, args);
                break;
            case "wand":
                handleWand(sender, args);
                break;
            case "setkiteditor":
                handleSetKitEditor(sender, args);
                break;
            case "kiticon":
                handleKitIcon(sender, args);
                break;
            case "seticon":
                handleSetIcon(sender, args);
                break;
            default:
                showMainHelp(sender);
                break;
        }
        
        // Reached after any handler, whether it succeeded or only printed usage, so Bukkit never
        // adds its own usage output.
        return true;
    }
    
    /**
     * Prints the list of help categories; handleHelp prints it again for a missing category, and
     * onCommand for no arguments or an unknown sub-command.
     */
    private void showMainHelp(CommandSender sender) {
        sender.sendMessage("§7--------------------------------------------------------");
        sender.sendMessage("§f/ds help §7- Displays this page");
        sender.sendMessage("§f/ds help arena §7- Displays a list of arena commands");
        sender.sendMessage("§f/ds help kit §7- Displays a list of kit commands");
        sender.sendMessage("§f/ds help queue §7- Displays a list of queue commands");
        sender.sendMessage("§f/ds help sign §7- Displays a list of sign commands");
        sender.sendMessage("§f/ds help user §7- Displays a list of user edit commands");
        sender.sendMessage("§f/ds help extra §7- Displays a list of extra commands");
        sender.sendMessage("§7--------------------------------------------------------");
    }
    
    /**
     * With no category argument this falls back to the main help page; otherwise it prints one
     * fixed block of usage lines per category.
     */
    private void handleHelp(CommandSender sender, String[] args) {
        if (args.length < 2) {
            showMainHelp(sender);
            return;
        }
        
        // Lower-cased so "Arena" and "ARENA" both pick the arena block; the tab completer offers
        // the same six category names.
        String category = args[1].toLowerCase();
        
        switch (category) {
            case "arena":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds create [name] §7- Creates an arena with the given name");
                sender.sendMessage("§f/ds set [name] [1|2] §7- Sets the teleport position of an arena");
                sender.sendMessage("§f/ds delete [name] §7- Deletes an arena");
                sender.sendMessage("§f/ds info [name] §7- Displays information about the selected arena");
                sender.sendMessage("§f/ds toggle [name] §7- Enables or disables an arena");
                sender.sendMessage("§f/ds tp [name] <1|2> §7- Teleports to a position in the arena");
                sender.sendMessage("§f/ds list §7- Displays a list of all arenas");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            case "kit":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds savekit [name] §7- Saves a kit with the given name");
                sender.sendMessage("§f/ds loadkit <kitname> §7- Loads a kit to your inventory");
                sender.sendMessage("§f/ds loadkit <player> <kitname> §7- Loads a kit to another player's inventory");
                sender.sendMessage("§f/ds deletekit [name] §7- Deletes a kit");
                sender.sendMessage("§f/ds bind [kitname] §7- Opens arena binding GUI for the specified kit");
                sender.sendMessage("§f/ds list §7- Displays a list of all kits");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            case "queue":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds createqueue <kit> [bet] §7- Creates a queue with kit and optional bet");
                sender.sendMessage("§f/ds deletequeue <kit> [bet] §7- Deletes a queue with kit and optional bet");
                sender.sendMessage("§f/ds list §7- Displays a list of available queues");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            case "sign":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds addsign <kit> [bet] §7- Creates a queue sign for the specified kit");
                sender.sendMessage("§f/ds delsign §7- Deletes the sign you're looking at");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            case "user":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds setelo [name] [kit] [amount] §7- Sets a player's elo for a kit");
                sender.sendMessage("§f/ds edit [name] [add/remove/set] [wins/losses] [amount] §7- Edits a player's stats");
                sender.sendMessage("§f/ds reset [name] §7- Resets a player's stats");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            case "extra":
                sender.sendMessage("§7--------------------------------------------------------");
                sender.sendMessage("§f/ds setlobby §7- Sets lobby location (coming soon)");
                sender.sendMessage("§f/ds playsound <name> §7- Plays sounds (coming soon)");
                sender.sendMessage("§f/ds wand §7- Get the arena selection wand");
                sender.sendMessage("§f/ds reload §7- Reloads the plugin configuration");
                sender.sendMessage("§7--------------------------------------------------------");
                break;
            // An unknown category lists the valid names instead of the main help page, so a typo
            // shows what could have been typed.
            default:
                sender.sendMessage("§cAvailable categories: arena, kit, queue, sign, user, extra");
                break;
        }
    }
    
    /**
     * Builds an arena from the player's wand selection. In order: player-only check, name check,
     * duplicate check, both wand positions present, same world; only then is the arena registered,
     * given corners and computed spawns, saved, and the selection cleared.
     */
    private void handleCreateArena(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can create arenas!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds create <name>");
            return;
        }
        
        Player player = (Player) sender;
        String name = args[1];
        
        // The duplicate check comes before the wand checks, so an existing name is reported even
        // when no selection has been made, and the stored selection is left untouched.
        if (plugin.getArenaManager().arenaExists(name)) {
            sender.sendMessage("§cArena '" + name + "' already exists!");
            return;
        }
        
        // Check if wand positions are set
        if (!plugin.getWandListener().hasBothPositions(player.getUniqueId())) {
            sender.sendMessage("§cYou must use /ds wand to select pos1 and pos2 before creating an arena!");
            sender.sendMessage("§7Use the wand to left-click for pos1 and right-click for pos2");
            return;
        }
        
        // Get the saved positions
        Location pos1 = plugin.getWandListener().getPos1(player.getUniqueId());
        Location pos2 = plugin.getWandListener().getPos2(player.getUniqueId());
        
        // Validate positions are in the same world
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            sender.sendMessage("§cBoth positions must be in the same world!");
            return;
        }
        
        // Create the arena first
        plugin.getArenaManager().createArena(name);
        
        // Calculate spawn locations between the corners
        double minX = Math.min(pos1.getX(), pos2.getX());
        // Taking min and max per axis makes the result independent of which corner was set first;
        // pos1 may be at the larger X and pos2 at the smaller one.
        double maxX = Math.max(pos1.getX(), pos2.getX());
        double minZ = Math.min(pos1.getZ(), pos2.getZ());
        double maxZ = Math.max(pos1.getZ(), pos2.getZ());
        
        // Calculate center of the arena
        double centerX = (minX + maxX) / 2;
        // Worked example: pos1 at (0, 64, 0) and pos2 at (20, 70, 10) give minX 0, maxX 20, minZ
        // 0, maxZ 10, so the centre is X 10, Z 5, and spawnY is 70 + 1 = 71.
        double centerZ = (minZ + maxZ) / 2;
        
        // Get the highest Y level from the corners
        double maxY = Math.max(pos1.getY(), pos2.getY());
        double spawnY = maxY + 1; // Place spawns 1 block above the highest point
        
        // Place spawns a quarter of the arena width away from the center on each side
        double quarterX = (maxX - minX) / 4;
        
        // Continuing the example, quarterX is (20 - 0) / 4 = 5, so spawn1 is at (5, 71, 5) and
        // spawn2 at (15, 71, 5). Both spawns lie on the centre Z line and are split only along X,
        // so a narrow X range puts them close together, and equal X corners put them on the same
        // spot.
        Location spawn1 = new Location(pos1.getWorld(), centerX - quarterX, spawnY, centerZ);
        // The two spawns get yaws of 90 and -90, which face opposite directions along the X axis;
        // pitch 0 makes both look level.
        spawn1.setYaw(90);
        spawn1.setPitch(0);
        
        Location spawn2 = new Location(pos1.getWorld(), centerX + quarterX, spawnY, centerZ);
        spawn2.setYaw(-90);
        spawn2.setPitch(0);
        
        // Set the arena boundaries and spawn points
        Arena arena = plugin.getArenaManager().getArena(name);
        // The arena is looked up by name right after createArena; if the manager returns nothing,
        // the command reports failure and keeps the wand selection so the player can try again.
        if (arena != null) {
            // Set boundaries from wand selection
            arena.setCorner1(pos1);
            // The corners are stored exactly as the wand recorded them, not the min/max values, so
            // the stored corner 1 can have larger coordinates than corner 2.
            arena.setCorner2(pos2);
            
            // Set the calculated spawn points
            arena.setSpawn1(spawn1);
            // These spawns can later be replaced one at a time with /ds set while standing at the
            // wanted spot.
            arena.setSpawn2(spawn2);
            
            // Save the arena
            plugin.getArenaManager().saveArenas();
            
            // The corner lines below show block coordinates (getBlockX and so on), which round
            // down, so they can differ slightly from the exact stored values.
            sender.sendMessage("§aArena '" + name + "' created successfully!");
            sender.sendMessage("§aArena borders set from wand corners:");
            sender.sendMessage("§7Corner 1: " + pos1.getBlockX() + ", " + pos1.getBlockY() + ", " + pos1.getBlockZ());
            sender.sendMessage("§7Corner 2: " + pos2.getBlockX() + ", " + pos2.getBlockY() + ", " + pos2.getBlockZ());
            sender.sendMessage("§aSpawn points automatically placed within arena boundaries!");
            
            // Clear the wand selection
            plugin.getWandListener().clearPositions(player.getUniqueId());
        } else {
            sender.sendMessage("§cFailed to create arena!");
        }
    }
    
    /**
     * Overwrites one spawn of an existing arena with the player's current location. The second
     * argument must be exactly "1" or "2" as a string, so " 1" or "01" are rejected.
     */
    private void handleSetArena(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can set arena spawn points!");
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /ds set <name> <1|2>");
            return;
        }
        
        Player player = (Player) sender;
        String name = args[1];
        String spawnPoint = args[2];
        
        Arena arena = plugin.getArenaManager().getArena(name);
        if (arena == null) {
            sender.sendMessage("§cArena '" + name + "' does not exist!");
            return;
        }
        
        // The whole player location is used, including world, yaw and pitch, so players later
        // placed at this spawn face the way the admin faced when the command ran.
        Location location = player.getLocation();
        
        if (spawnPoint.equals("1")) {
            arena.setSpawn1(location);
            sender.sendMessage("§aSpawn point 1 set for arena '" + name + "'!");
        } else if (spawnPoint.equals("2")) {
            arena.setSpawn2(location);
            sender.sendMessage("§aSpawn point 2 set for arena '" + name + "'!");
        } else {
            sender.sendMessage("§cSpawn point must be 1 or 2!");
            // Returning here skips saveArenas, so a bad spawn number changes and saves nothing.
            return;
        }
        
        // Saves every arena, not just this one, so any other unsaved arena changes are written at
        // the same time.
        plugin.getArenaManager().saveArenas();
    }
    
    /**
     * Checks existence first so an unknown name gets a clear message, then removes the arena and
     * writes the arena store so the removal is kept on disk.
     */
    private void handleDeleteArena(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds delete <name>");
            return;
        }
        
        String name = args[1];
        
        if (!plugin.getArenaManager().arenaExists(name)) {
            sender.sendMessage("§cArena '" + name + "' does not exist!");
            return;
        }
        
        // deleteArena alone only changes what the manager holds; the following saveArenas call is
        // what persists the removal.
        plugin.getArenaManager().deleteArena(name);
        plugin.getArenaManager().saveArenas();
        
        sender.sendMessage("§aArena '" + name + "' deleted!");
    }
    
    /**
     * Read-only: reports flags and whether each spawn is set, without coordinates. Completeness is
     * whatever Arena.isComplete decides, shown next to the spawn lines so missing pieces can be
     * spotted.
     */
    private void handleArenaInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds info <name>");
            return;
        }
        
        String name = args[1];
        Arena arena = plugin.getArenaManager().getArena(name);
        
        if (arena == null) {
            sender.sendMessage("§cArena '" + name + "' does not exist!");
            return;
        }
        
        sender.sendMessage("§6=== Arena Info: " + arena.getName() + " ===");
        sender.sendMessage("§eEnabled: " + (arena.isEnabled() ? "§aYes" : "§cNo"));
        // In Use is coloured red when true, the reverse of Enabled, because an arena in use is
        // busy.
        sender.sendMessage("§eIn Use: " + (arena.isInUse() ? "§cYes" : "§aNo"));
        sender.sendMessage("§eSpawn 1: " + (arena.getSpawn1() != null ? "§aSet" : "§cNot set"));
        sender.sendMessage("§eSpawn 2: " + (arena.getSpawn2() != null ? "§aSet" : "§cNot set"));
        sender.sendMessage("§eComplete: " + (arena.isComplete() ? "§aYes" : "§cNo"));
    }
    
    /**
     * Flips the enabled flag, saves all arenas, then reports the new state.
     */
    private void handleToggleArena(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds toggle <name>");
            return;
        }
        
        String name = args[1];
        Arena arena = plugin.getArenaManager().getArena(name);
        
        if (arena == null) {
            sender.sendMessage("§cArena '" + name + "' does not exist!");
            return;
        }
        
        // Toggling twice restores the first state; there is no explicit enable or disable form.
        arena.setEnabled(!arena.isEnabled());
        plugin.getArenaManager().saveArenas();
        
        // The message reads isEnabled after the flip, so it names the state the arena is in now.
        sender.sendMessage("§aArena '" + name + "' " + (arena.isEnabled() ? "enabled" : "disabled") + "!");
    }
    
    /**
     * Teleports the admin to one of an arena's spawns. Players only, because the sender is
     * teleported.
     */
    private void handleTeleportArena(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can teleport!");
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /ds tp <name> <1|2>");
            return;
        }
        
        Player player = (Player) sender;
        String name = args[1];
        String spawnPoint = args[2];
        
        Arena arena = plugin.getArenaManager().getArena(name);
        if (arena == null) {
            sender.sendMessage("§cArena '" + name + "' does not exist!");
            return;
        }
        
        // Any argument other than "1" or "2" leaves location null and falls into the "not set"
        // message below, which then repeats the bad value as the spawn name.
        Location location = null;
        if (spawnPoint.equals("1")) {
            location = arena.getSpawn1();
        } else if (spawnPoint.equals("2")) {
            location = arena.getSpawn2();
        }
        
        if (location == null) {
            sender.sendMessage("§cSpawn point " + spawnPoint + " is not set for arena '" + name + "'!");
            return;
        }
        
        // The teleport uses the stored location object as is, including its yaw and pitch.
        player.teleport(location);
        sender.sendMessage("§aTeleported to spawn point " + spawnPoint + " of arena '" + name + "'!");
    }
    
    /**
     * Prints three sections: arenas with their enabled and complete state, kits with their enabled
     * state, then each queue with its bet and player counts. No arguments are read.
     */
    private void handleList(CommandSender sender) {
        sender.sendMessage("§6=== Arenas ===");
        for (String arenaName : plugin.getArenaManager().getArenaNames()) {
            // Each name from getArenaNames is looked up again to read its flags, so the loop
            // relies on every listed name resolving to an arena.
            Arena arena = plugin.getArenaManager().getArena(arenaName);
            String status = arena.isEnabled() ? "§aEnabled" : "§cDisabled";
            String complete = arena.isComplete() ? "§aComplete" : "§cIncomplete";
            sender.sendMessage("§e" + arenaName + " §7- " + status + " §7- " + complete);
        }
        
        sender.sendMessage("§6=== Kits ===");
        for (String kitName : plugin.getKitManager().getKitNames()) {
            Kit kit = plugin.getKitManager().getKit(kitName);
            String status = kit.isEnabled() ? "§aEnabled" : "§cDisabled";
            sender.sendMessage("§e" + kitName + " §7- " + status);
        }
        
        sender.sendMessage("§6=== Active Queues ===");
        for (Queue queue : plugin.getQueueManager().getAllQueues()) {
            // A bet of 0 gets no label; for a bet of 25 the label is " ($25.0)", because the bet
            // is a double when turned into a string.
            String bet = queue.getBet() > 0 ? " ($" + queue.getBet() + ")" : "";
            int inQueue = queue.getSize();
            // The in-match count comes from the duel manager per kit, not per queue, so two queues
            // for the same kit with different bets show the same In Match number.
            int inMatch = plugin.getDuelManager().getPlayersInMatchByKit(queue.getKit());
            sender.sendMessage("§6§lQUEUE §b" + queue.getKit() + bet + " §fIn Queue: §b" + inQueue + " §fIn Match: §b" + inMatch);
        }
    }
    
    /**
     * Stores the admin's current inventory as a kit under the given name through saveKit, then
     * writes all kits. Players only, because the contents come from the sender.
     */
    private void handleSaveKit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can save kits!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds savekit <name>");
            return;
        }
        
        Player player = (Player) sender;
        String name = args[1];
        
        // saveKit records the kit from the player; saveKits then writes the whole kit store so the
        // new kit is kept on disk.
        plugin.getKitManager().saveKit(name, player);
        plugin.getKitManager().saveKits();
        
        sender.sendMessage("§aKit '" + name + "' saved!");
    }
    
    /**
     * The argument count picks the form: exactly two args loads a kit for the sender, exactly
     * three loads it for a named online player, and four or more print usage. The kit existence
     * check runs in both forms before loadKit.
     */
    private void handleLoadKit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds loadkit <kitname> OR /ds loadkit <player> <kitname>");
            return;
        }
        
        // Only the self form needs a player sender; the console can use the three-argument form to
        // give a kit to someone else.
        if (args.length == 2) {
            // Load kit to self
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cOnly players can load kits for themselves!");
                return;
            }
            
            Player player = (Player) sender;
            String kitName = args[1];
            
            if (!plugin.getKitManager().kitExists(kitName)) {
                sender.sendMessage("§cKit '" + kitName + "' does not exist!");
                return;
            }
            
            plugin.getKitManager().loadKit(player, kitName);
            sender.sendMessage("§aKit '" + kitName + "' loaded!");
            
        } else if (args.length == 3) {
            // Load kit to another player
            String playerName = args[1];
            String kitName = args[2];
            
            // The target is looked up among online players before the kit is checked, so with both
            // a bad name and a bad kit only the player error is shown.
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage("§cPlayer '" + playerName + "' not found!");
                return;
            }
            
            if (!plugin.getKitManager().kitExists(kitName)) {
                sender.sendMessage("§cKit '" + kitName + "' does not exist!");
                return;
            }
            
            plugin.getKitManager().loadKit(target, kitName);
            sender.sendMessage("§aKit '" + kitName + "' loaded for " + target.getName() + "!");
            // The target is also told, so the change to their inventory does not arrive
            // unexplained.
            target.sendMessage("§aKit '" + kitName + "' has been loaded by an administrator!");
            
        } else {
            sender.sendMessage("§cUsage: /ds loadkit <kitname> OR /ds loadkit <player> <kitname>");
        }
    }
    
    /**
     * Checks existence, deletes, then writes all kits so the deletion is kept on disk.
     */
    private void handleDeleteKit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds deletekit <name>");
            return;
        }
        
        String name = args[1];
        
        if (!plugin.getKitManager().kitExists(name)) {
            sender.sendMessage("§cKit '" + name + "' does not exist!");
            return;
        }
        
        // Queues, signs or arena bindings that name this kit are not touched here.
        plugin.getKitManager().deleteKit(name);
        plugin.getKitManager().saveKits();
        
        sender.sendMessage("§aKit '" + name + "' deleted!");
    }
    
    /**
     * Sets the ELO of an online player for one kit. The kit name is lower-cased, as kits are keyed,
     * and is not checked against the kit list.
     */
    private void handleSetElo(CommandSender sender, String[] args) {
        // Needs player, kit and value; extra arguments after the fourth are ignored.
        if (args.length < 4) {
            sender.sendMessage("§cUsage: /ds setelo <player> <kit> <elo>");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        
        String kit = args[2].toLowerCase();
        int elo;
        // Integer.parseInt accepts only whole numbers, so "1500" works while "1500.5" or "abc"
        // gives the invalid message; a negative number such as "-10" is accepted.
        try {
            elo = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid elo value!");
            return;
        }
        
        // Get or create player data
        org.prideza.azduels.models.PlayerData data = 
            plugin.getPlayerDataManager().getOrCreatePlayerData(target.getUniqueId(), target.getName());
        
        // The value replaces the stored rating for that kit, and only the target's data is saved,
        // by UUID.
        data.setKitElo(kit, elo);
        plugin.getPlayerDataManager().savePlayerData(target.getUniqueId());
        
        sender.sendMessage("§aSet " + target.getName() + "'s " + kit + " elo to " + elo + "!");
    }
    
    /**
     * Changes the total wins or losses of an online player. Stat type is checked first and the
     * operation second, and any invalid value returns before saving.
     */
    private void handleEdit(CommandSender sender, String[] args) {
        if (args.length < 5) {
            sender.sendMessage("§cUsage: /ds edit <player> <add/remove/set> <wins/losses> <amount>");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        
        // Both operation and stat type are lower-cased, so "ADD" and "Wins" are accepted; only the
        // player name is used as typed.
        String operation = args[2].toLowerCase();
        String statType = args[3].toLowerCase();
        int amount;
        
        try {
            amount = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid amount value!");
            return;
        }
        
        // Get or create player data
        org.prideza.azduels.models.PlayerData data = 
            plugin.getPlayerDataManager().getOrCreatePlayerData(target.getUniqueId(), target.getName());
        
        // Only total counters are changed here; per-kit wins and losses are left as they are.
        if (statType.equals("wins")) {
            switch (operation) {
                case "add":
                    data.setTotalWins(data.getTotalWins() + amount);
                    break;
                case "remove":
                    // Remove is clamped at zero: with 3 wins, "remove 5" gives max(0, 3 - 5) = 0
                    // rather than -2. Add and set are not clamped.
                    data.setTotalWins(Math.max(0, data.getTotalWins() - amount));
                    break;
                case "set":
                    data.setTotalWins(amount);
                    break;
                // Returning here skips savePlayerData, so an unknown operation leaves nothing
                // saved.
                default:
                    sender.sendMessage("§cInvalid operation! Use add, remove, or set.");
                    return;
            }
        } else if (statType.equals("losses")) {
            switch (operation) {
                case "add":
                    data.setTotalLosses(data.getTotalLosses() + amount);
                    break;
                case "remove":
                    data.setTotalLosses(Math.max(0, data.getTotalLosses() - amount));
                    break;
                case "set":
                    data.setTotalLosses(amount);
                    break;
                default:
                    sender.sendMessage("§cInvalid operation! Use add, remove, or set.");
                    return;
            }
        } else {
            sender.sendMessage("§cInvalid stat type! Use wins or losses.");
            return;
        }
        
        // Saved once after the switch, covering both the wins and losses branches.
        plugin.getPlayerDataManager().savePlayerData(target.getUniqueId());
        sender.sendMessage("§aUpdated " + target.getName() + "'s " + statType + "!");
    }
    
    /**
     * Sets the target's total wins and losses to zero and, for each kit currently defined, sets
     * its wins and losses to zero and its rating to the configured default.
     */
    private void handleReset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds reset <player>");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        
        // Get or create player data
        org.prideza.azduels.models.PlayerData data = 
            plugin.getPlayerDataManager().getOrCreatePlayerData(target.getUniqueId(), target.getName());
        
        // Reset all stats for this player
        data.setTotalWins(0);
        data.setTotalLosses(0);
        
        // Reset kit stats for all kits
        for (String kit : plugin.getKitManager().getKitNames()) {
            // Only kits returned by getKitNames are reset; per-kit values stored under names that
            // are no longer kits keep their old numbers.
            data.setKitWins(kit, 0);
            data.setKitLosses(kit, 0);
            // The default rating is read from the config manager on each pass, so a reloaded
            // config changes what a reset writes.
            data.setKitElo(kit, plugin.getConfigManager().getDefaultElo());
        }
        
        // One save after all fields are set writes the whole reset at once.
        plugin.getPlayerDataManager().savePlayerData(target.getUniqueId());
        
        sender.sendMessage("§aReset all statistics for " + target.getName() + "!");
    }
    
    /**
     * Resets only ratings, not wins or losses: "all" sets every current kit's rating to the
     * default, and "-name" sets one kit's rating. Without the third argument it prints usage.
     */
    private void handleResetting(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds resetting <player> [-kit/all]");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        
        // Get or create player data
        org.prideza.azduels.models.PlayerData data = 
            plugin.getPlayerDataManager().getOrCreatePlayerData(target.getUniqueId(), target.getName());
        
        // Player data is fetched before the option is checked, so a missing or bad option still
        // runs getOrCreatePlayerData for the target.
        if (args.length >= 3) {
            String option = args[2];
            
            // "all" is matched ignoring case, so "ALL" works too.
            if (option.equalsIgnoreCase("all")) {
                // Reset all kit ratings to default
                for (String kit : plugin.getKitManager().getKitNames()) {
                    data.setKitElo(kit, plugin.getConfigManager().getDefaultElo());
                }
                plugin.getPlayerDataManager().savePlayerData(target.getUniqueId());
                sender.sendMessage("§aReset all kit ratings for " + target.getName() + " to default ELO!");
                
            } else if (option.startsWith("-")) {
                // Reset specific kit rating to default
                String kitName = option.substring(1).toLowerCase();
                
                // Example: "-Sword" becomes "sword" after the dash is removed and the name
                // lower-cased, and must then pass kitExists. A bare "-" gives an empty kit name,
                // which goes through the same check.
                if (!plugin.getKitManager().kitExists(kitName)) {
                    sender.sendMessage("§cKit '" + kitName + "' does not exist!");
                    return;
                }
                
                data.setKitElo(kitName, plugin.getConfigManager().getDefaultElo());
                plugin.getPlayerDataManager().savePlayerData(target.getUniqueId());
                sender.sendMessage("§aReset " + kitName + " rating for " + target.getName() + " to default ELO!");
                
            } else {
                sender.sendMessage("§cUsage: /ds resetting <player> [-kit/all]");
            }
        } else {
            sender.sendMessage("§cUsage: /ds resetting <player> [-kit/all]");
        }
    }
    
    /**
     * Creates a queue keyed by kit and bet. The kit must exist, the bet is optional and defaults
     * to 0, and a queue with the same kit and bet is refused.
     */
    private void handleCreateQueue(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds createqueue <kit> [bet]");
            return;
        }
        
        String kit = args[1];
        
        if (!plugin.getKitManager().kitExists(kit)) {
            sender.sendMessage("§cKit '" + kit + "' does not exist!");
            return;
        }
        
        // 0 means no bet; the creation message below adds the bet text only when the bet is above
        // 0.
        double bet = 0;
        if (args.length > 2) {
            try {
                bet = Double.parseDouble(args[2]);
                // Only negative values are rejected; 0 passes and creates the no-bet queue, the
                // same as leaving the bet out.
                if (bet < 0) {
                    sender.sendMessage("§cBet amount must be positive!");
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid bet amount!");
                return;
            }
        }
        
        // Because the bet is parsed to a double, "10" and "10.0" are the same key and the second
        // is refused as a duplicate.
        if (plugin.getQueueManager().queueExists(kit, bet)) {
            sender.sendMessage("§cQueue for kit '" + kit + "' with bet " + bet + " already exists!");
            return;
        }
        
        plugin.getQueueManager().createQueue(kit, bet);
        // Example: "/ds createqueue sword 10" prints "with bet $10.0", since a double is turned
        // into a string with a decimal part.
        sender.sendMessage("§aCreated queue for kit '" + kit + "'" + (bet > 0 ? " with bet $" + bet : "") + "!");
    }
    
    /**
     * Removes a queue by kit and bet. Unlike createqueue, the kit name is not checked against the
     * kit list and a negative bet is not refused; queueExists alone decides whether there is
     * anything to delete.
     */
    private void handleDeleteQueue(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds deletequeue <kit> [bet]");
            return;
        }
        
        String kit = args[1];
        double bet = 0;
        
        if (args.length > 2) {
            try {
                bet = Double.parseDouble(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid bet amount!");
                return;
            }
        }
        
        // The bet must match the created queue's value as a double: a queue made with "10" is
        // found by "10" or "10.0", and "deletequeue sword" with no bet looks for the 0-bet queue.
        if (!plugin.getQueueManager().queueExists(kit, bet)) {
            sender.sendMessage("§cQueue for kit '" + kit + "' with bet " + bet + " does not exist!");
            return;
        }
        
        plugin.getQueueManager().deleteQueue(kit, bet);
        sender.sendMessage("§aDeleted queue for kit '" + kit + "'" + (bet > 0 ? " with bet $" + bet : "") + "!");
    }
    
    /**
     * Stores the player's current position as the lobby under the lobby.* config keys and writes
     * the config file at once.
     */
    private void handleSetLobby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can set lobby location!");
            return;
        }
        
        Player player = (Player) sender;
        Location location = player.getLocation();
        
        // Save lobby location to config
        plugin.getConfig().set("lobby.world", location.getWorld().getName());
        plugin.getConfig().set("lobby.x", location.getX());
        plugin.getConfig().set("lobby.y", location.getY());
        plugin.getConfig().set("lobby.z", location.getZ());
        // Yaw and pitch are floats on Location and are widened to double before being set in the
        // config.
        plugin.getConfig().set("lobby.yaw", (double) location.getYaw());
        plugin.getConfig().set("lobby.pitch", (double) location.getPitch());
        // Without saveConfig the values would stay only in the loaded config and not reach the
        // file.
        plugin.saveConfig();
        
        player.sendMessage("§aLobby location set to your current position!");
        player.sendMessage("§7Players will now be teleported here after duels end.");
    }
    
    /**
     * Checks only that a sound name was given and then reports that the feature is not available;
     * the name is not used.
     */
    private void handlePlaySound(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds playsound <soundname>");
            return;
        }
        
        // Sound playback is not implemented yet
        sender.sendMessage("§eSound functionality is coming soon!");
    }
    
    /**
     * Reloads one module or all of them. The language, GUI and storage managers are null-checked
     * before use; the config manager is called without a check.
     */
    private void handleReload(CommandSender sender, String[] args) {
        // Support modular reloads: /ds reload [config|lang|gui|storage|all]
        String target = args.length >= 2 ? args[1].toLowerCase() : "config";
        // With no second argument the target is "config", so a bare "/ds reload" reloads only the
        // main config.
        switch (target) {
            case "config":
                plugin.getConfigManager().reload();
                sender.sendMessage("§aConfig reloaded and defaults merged.");
                break;
            case "lang":
                if (plugin.getLanguageManager() != null) {
                    plugin.getLanguageManager().reload();
                    sender.sendMessage("§aLanguage/messages reloaded and defaults merged.");
                } else {
                    sender.sendMessage("§cLanguageManager not initialized.");
                }
                break;
            case "gui":
                if (plugin.getGUIConfigManager() != null) {
                    plugin.getGUIConfigManager().reloadConfigs();
                    sender.sendMessage("§aGUI configs reloaded and defaults merged.");
                } else {
                    sender.sendMessage("§cGUIConfigManager not initialized.");
                }
                break;
            case "storage":
                if (plugin.getStorageManager() != null) {
                    plugin.getStorageManager().reload();
                    sender.sendMessage("§aStorage reloaded.");
                } else {
                    sender.sendMessage("§cStorageManager not initialized.");
                }
                break;
            case "all":
                // Reload backend managers
                plugin.getConfigManager().reload();
                // In "all", modules reload in the order config, language, GUI, storage, and any
                // module whose manager is null is skipped without a message.
                if (plugin.getLanguageManager() != null) plugin.getLanguageManager().reload();
                if (plugin.getGUIConfigManager() != null) plugin.getGUIConfigManager().reloadConfigs();
                if (plugin.getStorageManager() != null) plugin.getStorageManager().reload();
                sender.sendMessage("§aAll modules reloaded. Defaults merged where applicable.");
                break;
            default:
                sender.sendMessage("§cUsage: /ds reload [config|lang|gui|storage|all]");
                break;
        }
    }
    
    /**
     * Suggestions depend on how many arguments have been typed: each args.length case switches on
     * the sub-command and filters a fixed or live list by the current word's prefix. Any case that
     * matches nothing falls through to an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list means no suggestions. Returning null instead would make Bukkit fall back
        // to suggesting online player names.
        List<String> completions = new ArrayList<>();
        
        // The same permission as onCommand, so senders who cannot run the command get no
        // suggestions either.
        if (!sender.hasPermission("azduels.admin")) {
            return completions;
        }
        
        // Check if managers are properly initialized
        if (plugin.getArenaManager() == null || plugin.getKitManager() == null || plugin.getQueueManager() == null) {
            // If any of the three managers is missing, for example during startup, no suggestions
            // are given instead of failing on the lookups below.
            return completions;
        }
        
        // For the first word the whole sub-command list is filtered by prefix, ignoring case, so
        // "de" gives delete, deletekit, deletequeue and delsign.
        if (args.length == 1) {
            // Main commands
            List<String> mainCommands = Arrays.asList(
                    "help", "create", "set", "delete", "info", "toggle", "tp", "list", "savekit", "loadkit", "deletekit", "setitem", "kiticon", "options", "bind", "createqueue", "deletequeue", "addsign", "delsign", "setlobby", "setkiteditor", "setelo", "edit", "reset", "resetting", "resetelo", "playsound", "reload", "wand"
            );
            
            return mainCommands.stream()
                    .filter(cmd -> cmd.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
                    
        } else if (args.length == 2) {
            // The sub-command is lower-cased here as well, so suggestions for later words still
            // appear when it was typed in upper case.
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "help":
                    return Arrays.asList("arena", "kit", "queue", "sign", "user", "extra").stream()
                            .filter(category -> category.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                            
                case "create":
                case "set":
                case "delete":
                case "info":
                case "toggle":
                case "tp":
                    // Manager lookups are wrapped so that any exception while building names gives
                    // an empty list instead of an error during typing.
                    try {
                        return plugin.getArenaManager().getArenaNames().stream()
                                .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                case "savekit":
                case "loadkit":
                case "deletekit":
                case "setitem":
                case "kiticon":
                case "options":
                case "bind":
                    // savekit takes a new name, so a single placeholder is shown instead of
                    // existing kit names.
                    if (subCommand.equals("savekit")) {
                        return Arrays.asList("<new_kit_name>");
                    }
                    try {
                        return plugin.getKitManager().getKitNames().stream()
                                .filter(kit -> kit.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                case "createqueue":
                case "deletequeue":
                    try {
                        return plugin.getKitManager().getKitNames().stream()
                                .filter(kit -> kit.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                case "addsign":
                    try {
                        return plugin.getKitManager().getKitNames().stream()
                                .filter(kit -> kit.toLowerCase().startsWith(args[1].toLowerCase()))
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                // These sub-commands take a player name second, so online player names are
                // offered, filtered by prefix ignoring case.
                case "setelo":
                case "edit":
                case "reset":
                case "resetting":
                case "resetelo":
                    // Player names
                    return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                            
                case "playsound":
                    return Arrays.asList("note_pling", "entity_experience_orb_pickup", "entity_player_levelup").stream()
                            .filter(sound -> sound.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                            
                case "reload":
                    return Arrays.asList("config", "lang", "all").stream()
                            .filter(module -> module.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
            }
            
        } else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "set":
                case "tp":
                    // The spawn numbers are compared with a case-sensitive startsWith, which makes
                    // no difference for digits.
                    return Arrays.asList("1", "2").stream()
                            .filter(pos -> pos.startsWith(args[2]))
                            .collect(Collectors.toList());
                            
                case "createqueue":
                case "deletequeue":
                    // Fixed sample bets only; any other non-negative number is still accepted by
                    // the handlers.
                    return Arrays.asList("0", "10", "50", "100", "500", "1000").stream()
                            .filter(bet -> bet.startsWith(args[2]))
                            .collect(Collectors.toList());
                case "addsign":
                    return Arrays.asList("0", "10", "50", "100", "500", "1000").stream()
                            .filter(bet -> bet.startsWith(args[2]))
                            .collect(Collectors.toList());
                            
                case "setelo":
                    try {
                        return plugin.getKitManager().getKitNames().stream()
                            .filter(kit -> kit.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                case "edit":
                    return Arrays.asList("add", "remove", "set").stream()
                            .filter(op -> op.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                    
                case "resetelo":
                    try {
                        List<String> resetOptions = new ArrayList<>(plugin.getKitManager().getKitNames());
                        resetOptions.add("all");
                        return resetOptions.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                    
                case "resetting":
                    try {
                        // A single kit is given with a leading dash, as handleResetting reads it
                        List<String> resettingOptions = plugin.getKitManager().getKitNames().stream()
                            .map(kit -> "-" + kit)
                            .collect(Collectors.toList());
                        resettingOptions.add("all");
                        return resettingOptions.stream()
                            .filter(option -> option.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                    } catch (Exception e) {
                        return completions;
                    }
                
                case "kiticon":
                    // Material names for icons
                    List<String> materials = new ArrayList<>();
                    // Every Material constant is scanned and its upper-case name offered, matched
                    // by prefix ignoring case, so "diamond_s" finds DIAMOND_SWORD and
                    // DIAMOND_SHOVEL. With an empty third word the whole Material list is
                    // returned.
                    for (org.bukkit.Material mat : org.bukkit.Material.values()) {
                        if (mat.name().toLowerCase().startsWith(args[2].toLowerCase())) {
                            materials.add(mat.name());
                        }
                    }
                    return materials;
            }
            
        } else if (args.length == 4) {
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "setelo":
                    // Sample rating values only; handleSetElo accepts any integer.
                    return Arrays.asList("1000", "1200", "1400", "1600", "1800", "2000").stream()
                            .filter(elo -> elo.startsWith(args[3]))
                            .collect(Collectors.toList());
                            
                case "edit":
                    return Arrays.asList("wins", "losses").stream()
                            .filter(stat -> stat.toLowerCase().startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
            }
            
        } else if (args.length == 5) {
            String subCommand = args[0].toLowerCase();
            
            // The fifth word is only used by edit, where these sample amounts are offered.
            if (subCommand.equals("edit")) {
                // Numeric amounts
                return Arrays.asList("1", "5", "10", "25", "50", "100").stream()
                        .filter(amount -> amount.startsWith(args[4]))
                        .collect(Collectors.toList());
            }
        }
        
        // Reached for every argument count or sub-command without its own suggestions.
        return completions;
    }
    
    /**
     * Opens the arena binding GUI for an existing kit. Players only, since the GUI is shown to the
     * sender.
     */
    private void handleBind(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use the arena binding GUI!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds bind <kitname>");
            return;
        }
        
        Player player = (Player) sender;
        String kitName = args[1];
        
        if (!plugin.getKitManager().kitExists(kitName)) {
            sender.sendMessage("§cKit '" + kitName + "' does not exist!");
            return;
        }
        
        // Open the arena binding GUI
        ArenaBindingGUI gui = new ArenaBindingGUI(plugin, player, kitName);
        // A new GUI object is built for each call, tied to this player and kit name.
        gui.open();
    }
    
    /**
     * Turns the sign the player is looking at into a queue sign: it checks the kit and an optional
     * non-negative bet, writes four lines from the config with placeholders filled, and registers
     * the sign's location with the sign listener under that kit and bet.
     */
    private void handleAddSign(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can create signs!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ds addsign <kit> [bet]");
            return;
        }
        
        Player player = (Player) sender;
        String kitName = args[1];
        
        if (!plugin.getKitManager().kitExists(kitName)) {
            sender.sendMessage("§cKit '" + kitName + "' does not exist!");
            return;
        }
        
        // Bet handling is the same as in createqueue: absent means 0, negative or non-numeric
        // values stop the command. This command does not check that a queue for this kit and bet
        // exists.
        double bet = 0;
        if (args.length > 2) {
            try {
                bet = Double.parseDouble(args[2]);
                if (bet < 0) {
                    sender.sendMessage("§cBet amount must be positive!");
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid bet amount!");
                return;
            }
        }
        
        // Get the block the player is looking at
        org.bukkit.block.Block targetBlock = player.getTargetBlock((Set<Material>) null, 5);
        // getTargetBlock with a null set treats only air as see-through and looks at most 5 blocks
        // ahead. CompatUtil.isSign decides what counts as a sign, and the cast to Sign below
        // relies on this check.
        if (targetBlock == null || !org.prideza.azduels.utils.CompatUtil.isSign(targetBlock.getType())) {
            sender.sendMessage("§cYou must be looking at a sign!");
            return;
        }
        
        // Create the queue sign
        org.bukkit.block.Sign sign = (org.bukkit.block.Sign) targetBlock.getState();
        
        // Calculate initial queue size and in-match players
        int queueSize = plugin.getQueueManager().getQueueSize(kitName, bet);
        int totalInMatch = plugin.getArenaManager().getTotalPlayersInMatch();
        
        // Each line takes its text from the config with a default, then replaces its placeholder
        // and turns & colour codes into section signs. Example: the default "&f{kit}" with kit
        // "sword" becomes "§fsword".
        sign.setLine(0, ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("signs.queue-sign.line1", "&6&lQUEUE")));
        sign.setLine(1, ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("signs.queue-sign.line2", "&f{kit}").replace("{kit}", kitName)));
        sign.setLine(2, ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("signs.queue-sign.line3", "&f{queue_size} in queue").replace("{queue_size}", String.valueOf(queueSize))));
        sign.setLine(3, ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("signs.queue-sign.line4", "&f{in_match} in match").replace("{in_match}", String.valueOf(totalInMatch))));
        // setLine changes only this BlockState snapshot; update writes the new text to the block
        // in the world.
        sign.update();
        
        // Register the sign location as a protected sign
        plugin.getSignListener().addProtectedSign(sign.getLocation(), kitName, bet);
        
        // The bet is added to the message only when it is above 0, in the same format as
        // createqueue.
        sender.sendMessage("§aQueue sign created for kit '" + kitName + "'" + (bet > 0 ? " with bet $" + bet : "") + "!");
    }
    
    /**
     * Unregisters and blanks the queue sign the player is looking at. The sign stays in the world
     * with empty lines.
     */
    private void handleDelSign(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can delete signs!");
            return;
        }
        
        Player player = (Player) sender;
        
        // Get the block the player is looking at
        org.bukkit.block.Block targetBlock = player.getTargetBlock((Set<Material>) null, 5);
        // The same 5-block target lookup and sign check as addsign.
        if (targetBlock == null || !org.prideza.azduels.utils.CompatUtil.isSign(targetBlock.getType())) {
            sender.sendMessage("§cYou must be looking at a sign!");
            return;
        }
        
        org.bukkit.block.Sign sign = (org.bukkit.block.Sign) targetBlock.getState();
        
        // Check if this is a queue sign (simple check)
        String line1 = ChatColor.stripColor(sign.getLine(0));
        // The first line is matched after colour codes are stripped, so the default "&6&lQUEUE"
        // passes. A configured line1 without the text QUEUE would make signs created by addsign
        // fail this check.
        if (!line1.contains("QUEUE")) {
            sender.sendMessage("§cThis is not a queue sign!");
            return;
        }
        
        // Remove the sign location from protected signs
        plugin.getSignListener().removeProtectedSign(sign.getLocation());
        
        // Clear the sign
        sign.setLine(0, "");
        sign.setLine(1, "");
        sign.setLine(2, "");
        sign.setLine(3, "");
        // Without update, the cleared lines would stay only in the snapshot and the sign would
        // still show its old text.
        sign.update();
        
        sender.sendMessage("§aQueue sign deleted!");
    }
    
    /**
     * Gives the sender a diamond axe named and described as the selection wand. The clicks that
     * set positions 1 and 2 are handled outside this class; handleCreateArena later reads those
     * positions.
     */
    private void handleWand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return;
        }
        
        Player player = (Player) sender;
        
        // Give the player the selection wand (diamond axe)
        org.bukkit.inventory.ItemStack wand = new org.bukkit.inventory.ItemStack(org.bukkit.Material.DIAMOND_AXE);
        org.bukkit.inventory.meta.ItemMeta meta = wand.getItemMeta();
        // The display name comes from the WandListener.WAND_NAME constant, not a literal here, so
        // the item's name follows whatever that constant holds.
        meta.setDisplayName(WandListener.WAND_NAME);
        meta.setLore(Arrays.asList(
            "§7Left-click to set position 1",
            "§7Right-click to set position 2",
            "§7Use /ds create <name> after setting both positions"
        ));
        wand.setItemMeta(meta);
        
        // addItem puts the wand in the first free slot; a player can run this repeatedly and
        // collect several wands.
        player.getInventory().addItem(wand);
        player.sendMessage("§aYou have been given the arena selection wand!");
        player.sendMessage("§7Left-click to set position 1, right-click to set position 2");
    }
    
    /**
     * Stores the player's current position as the kit editor location under kiteditor.* and saves
     * the config, the same way handleSetLobby stores the lobby.
     */
    private void handleSetKitEditor(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("setkiteditor_player_only"));
            return;
        }
        
        // This permission is checked in addition to azduels.admin, which onCommand already
        // required, so a sender needs both.
        if (!sender.hasPermission("azduels.admin.setkiteditor")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("setkiteditor_no_permission"));
            return;
        }
        
        Player player = (Player) sender;
        Location location = player.getLocation();
        
        // Set kit editor location in config
        plugin.getConfig().set("kiteditor.world", location.getWorld().getName());
        plugin.getConfig().set("kiteditor.x", location.getX());
        plugin.getConfig().set("kiteditor.y", location.getY());
        plugin.getConfig().set("kiteditor.z", location.getZ());
        plugin.getConfig().set("kiteditor.yaw", (double) location.getYaw());
        plugin.getConfig().set("kiteditor.pitch", (double) location.getPitch());
        // The config is written at once, so the location is kept on disk.
        plugin.saveConfig();
        
        player.sendMessage(plugin.getLanguageManager().getMessage("setkiteditor_success"));
    }
    
    /**
     * Sets a kit's icon from a material name typed in the command, as a new single item. The kit
     * and the material must both be valid, and the kit store is saved.
     */
    private void handleKitIcon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("kit-icon.player-only"));
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /ds kiticon <kitname> <materialname>");
            return;
        }
        
        Player player = (Player) sender;
        String kitName = args[1];
        // Upper-casing matches the enum constant names used by Material.valueOf, so
        // "diamond_sword" becomes DIAMOND_SWORD; any name that is not a constant throws
        // IllegalArgumentException, caught below.
        String materialName = args[2].toUpperCase();
        
        Kit kit = plugin.getKitManager().getKit(kitName);
        if (kit == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("kit-icon.kit-not-found").replace("{kit}", kitName));
            return;
        }
        
        // Try to get the material
        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid material: " + materialName);
            return;
        }
        
        // Create a new ItemStack with the material
        ItemStack iconItem = new ItemStack(material, 1);
        
        // The icon is a plain stack of one with no name or lore; use seticon to copy a fully named
        // held item instead.
        kit.setDisplayItem(iconItem);
        plugin.getKitManager().saveKits();
        
        sender.sendMessage("§aKit icon for '" + kitName + "' set to " + material.name() + "!");
    }
    
    /**
     * Copies the item in the sender's hand as a kit's icon and saves all kits. The whole stack,
     * including its amount, name and lore, is kept.
     */
    private void handleSetIcon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("seticon.no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("seticon.usage"));
            return;
        }
        
        Player player = (Player) sender;
        String kitName = args[1];
        
        Kit kit = plugin.getKitManager().getKit(kitName);
        if (kit == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("seticon.kit-not-found")
                .replace("{kit}", kitName));
            return;
        }
        
        // Get the item the player is holding
        ItemStack heldItem = player.getInventory().getItemInHand();
        // An empty hand, as null or as AIR, is refused, so a kit cannot get an invisible icon this
        // way.
        if (heldItem == null || heldItem.getType() == Material.AIR) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("seticon.no-item"));
            return;
        }
        
        // Set the kit's display item
        kit.setDisplayItem(heldItem.clone());
        // The icon is a clone, so later changes to the stack in the player's inventory do not
        // affect the kit; saveKits then writes it to disk.
        plugin.getKitManager().saveKits();
        
        sender.sendMessage(plugin.getLanguageManager().getMessage("seticon.success"));
    }
}
