/*
 * Runs the /kiteditor command for players: it checks edit permissions, sends the first argument to
 * a subcommand handler, and completes arguments with subcommand names and kit names. Editing works
 * on the player's real inventory. Edit and admin edit store the player's inventory in
 * originalInventories, load the kit's items and armor, and start a session in KitEditorManager.
 * Save reads the inventory back into the 37-slot kit layout, writes it through KitManager and
 * restores the stored inventory; cancel restores it without writing. Save and cancel only act
 * while KitEditorManager reports a session, so an edit must come first. Create instead opens
 * KitEditorGUI with the kit name.
 */
package org.prideza.AzDuels.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.gui.KitEditorGUI;
import org.prideza.AzDuels.managers.KitEditorManager;
import org.prideza.AzDuels.managers.KitManager;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Serves as both executor and tab completer, so the plugin can register one instance for both
 * roles.
 */
public class KitEditorCommand implements CommandExecutor, TabCompleter {
    
    private final AzDuels plugin;
    private final KitEditorGUI kitEditorGUI;
    private final KitEditorManager kitEditorManager;
    private final KitManager kitManager;
    // The player's own inventory from before their editing session, given back on save or cancel
    private final Map<UUID, ItemStack[]> originalInventories = new HashMap<>();
    
    /**
     * The managers and GUI are read from the plugin once, here. If a getter returns null at this
     * point, the field stays null for the life of this command.
     */
    public KitEditorCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.kitEditorGUI = plugin.getKitEditorGUI();
        this.kitEditorManager = plugin.getKitEditorManager();
        this.kitManager = plugin.getKitManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true stops Bukkit from also printing the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c✘ §lERROR§r§c - This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Check permission
        if (!player.hasPermission("azduels.kit.edit.own") && !player.hasPermission("azduels.kit.edit.all")) {
            MessageUtils.sendError(player, "You don't have permission to edit kits!");
            return true;
        }

        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive; kit names in later arguments keep their
        // case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
            case "new":
                handleCreateKit(player, args);
                break;
            case "edit":
                handleEditKit(player, args);
                break;
            case "admin":
                // Needs both the literal "edit" and the edit.all permission. A player without the
                // permission gets the usage message, not a permission error.
                if (args.length > 1 && args[1].equalsIgnoreCase("edit") && player.hasPermission("azduels.kit.edit.all")) {
                    if (args.length < 3) {
                        MessageUtils.sendError(player, "Usage: /kiteditor admin edit <kitname>");
                        return true;
                    }
                    handleAdminEditKit(player, args[2]);
                } else {
                    MessageUtils.sendError(player, "Usage: /kiteditor admin edit <kitname>");
                }
                break;
            case "delete":
            case "remove":
                handleDeleteKit(player, args);
                break;
            case "list":
                handleListKits(player, args);
                break;
            case "open":
                handleOpenKitSelector(player);
                break;
            case "teleport":
            case "tp":
                handleTeleport(player);
                break;
            case "setspawn":
                handleSetSpawn(player);
                break;
            case "save":
                handleSaveSession(player);
                break;
            case "cancel":
            case "leave":
                handleCancelSession(player);
                break;
            case "help":
                sendHelp(player);
                break;
            default:
                // Try to edit as a kit name directly
                handleEditKit(player, new String[]{"edit", args[0]});
                break;
        }

        return true;
    }
    
    /**
     * Saves nothing and starts no inventory session. It checks the name is free, then opens the
     * GUI editor. The optional third argument "admin" (any case) marks an admin kit.
     */
    private void handleCreateKit(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.sendError(player, "Usage: /kiteditor create <kitname>");
            return;
        }

        String kitName = args[1];
        boolean isAdmin = args.length > 2 && args[2].equalsIgnoreCase("admin");

        if (isAdmin && !player.hasPermission("azduels.kit.edit.all")) {
            MessageUtils.sendError(player, "You don't have permission to create admin kits!");
            return;
        }

        // Check if kit already exists
        Kit existingKit = isAdmin ? kitManager.getKit(kitName) : kitManager.getPlayerKit(player.getName(), kitName);
        if (existingKit != null) {
            MessageUtils.sendError(player, "A kit with that name already exists!");
            return;
        }

        // Teleport to kit editor if spawn is set
        if (kitEditorManager.getKitEditorSpawn() != null) {
            kitEditorManager.teleportToKitEditorSpawn(player);
        }

        // Open GUI editor
        String fullKitName = isAdmin ? "[ADMIN] " + kitName : kitName;
        kitEditorGUI.openKitEditor(player, fullKitName);

        MessageUtils.sendSuccess(player, "Creating new " + (isAdmin ? "admin " : "") + "kit: " + kitName);
    }
    
    /**
     * Loads one of the player's own kits into their inventory for editing. The kit name is
     * args[1], so the default branch of onCommand can reuse this with a made-up "edit" argument.
     */
    private void handleEditKit(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.sendError(player, "Usage: /kiteditor edit <kitname>");
            return;
        }

        String kitName = args[1];

        // Check if it's an admin kit edit attempt
        if (args.length > 2 && args[2].equalsIgnoreCase("admin") && player.hasPermission("azduels.kit.edit.all")) {
            handleAdminEditKit(player, kitName);
            return;
        }

        // Check if player's own kit
        Kit existingKit = kitManager.getPlayerKit(player.getName(), kitName);
        if (existingKit == null) {
            MessageUtils.sendError(player, "Your kit '" + kitName + "' not found!");
            return;
        }

        // Load kit into player's inventory
        originalInventories.putIfAbsent(player.getUniqueId(), player.getInventory().getContents().clone());
        // The kit's items array must have at least 37 entries, because index 36 is read as the
        // offhand item below.
        player.getInventory().clear();
        player.getInventory().setContents(existingKit.getItems());
        // Armor is applied after the main contents, so it replaces the offhand item (kit index 36)
        // that the contents put into the boots slot; the offhand is then set on its own.
        player.getInventory().setArmorContents(existingKit.getArmor());
        player.getInventory().setItemInOffHand(existingKit.getItems()[36]);

        // Start editing session
        kitEditorManager.startEditingSession(player, kitName, false);

        MessageUtils.sendSuccess(player, "&a✅ Now editing kit: &e" + kitName);
        MessageUtils.sendNeutral(player, "&7• Modify your inventory as desired");
        MessageUtils.sendNeutral(player, "&7• Use &a/kiteditor save &7to save changes");
        MessageUtils.sendNeutral(player, "&7• Use &c/kiteditor cancel &7to cancel editing");
    }
    
    /**
     * Admin kits are checked first. A kit from getKit counts as admin only if its owner is null or
     * empty. If getKit returns an owned kit, the lookup falls through to the player's own kits.
     */
    private void handleDeleteKit(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.sendError(player, "Usage: /kiteditor delete <kitname>");
            return;
        }

        String kitName = args[1];

        // Check if it's an admin kit first
        Kit adminKit = kitManager.getKit(kitName);
        // Owner null or empty is the test for an admin kit; the list, open and tab-complete code
        // use the same test.
        if (adminKit != null && (adminKit.getOwner() == null || adminKit.getOwner().isEmpty())) {
            // Admin kit
            if (!player.hasPermission("azduels.kit.edit.all")) {
                MessageUtils.sendError(player, "You don't have permission to delete admin kits!");
                return;
            }
            if (kitManager.deleteKit(kitName)) {
                MessageUtils.sendSuccess(player, "Admin kit '" + kitName + "' deleted successfully!");
            } else {
                MessageUtils.sendError(player, "Failed to delete admin kit '" + kitName + "'!");
            }
            return;
        }

        // Check player kit
        Kit playerKit = kitManager.getPlayerKit(player.getName(), kitName);
        if (playerKit != null) {
            if (kitManager.deletePlayerKit(player.getName(), kitName)) {
                MessageUtils.sendSuccess(player, "Kit '" + kitName + "' deleted successfully!");
            } else {
                MessageUtils.sendError(player, "Failed to delete kit '" + kitName + "'!");
            }
        } else {
            MessageUtils.sendError(player, "Kit '" + kitName + "' not found!");
        }
    }
    
    /**
     * A second argument "admin" switches from the player's own kits to the ownerless global kits,
     * and that view needs edit.all.
     */
    private void handleListKits(Player player, String[] args) {
        boolean showAdmin = args.length > 1 && args[1].equalsIgnoreCase("admin");

        if (showAdmin && !player.hasPermission("azduels.kit.edit.all")) {
            MessageUtils.sendError(player, "You don't have permission to view admin kits!");
            return;
        }

        MessageUtils.sendNeutral(player, "&6&l=== " + (showAdmin ? "ADMIN" : "YOUR") + " KITS ===");

        if (showAdmin) {
            List<Kit> adminKits = kitManager.getAllKits().stream()
                .filter(kit -> kit.getOwner() == null || kit.getOwner().isEmpty())
                .collect(Collectors.toList());

            if (adminKits.isEmpty()) {
                MessageUtils.sendNeutral(player, "&7No admin kits found.");
            } else {
                for (Kit kit : adminKits) {
                    MessageUtils.sendNeutral(player, "&7• &a" + kit.getName() + " &7- &e" + kit.getDescription());
                }
            }
        } else {
            // Only the map's values are shown, so each line uses the kit's own name, not the map
            // key.
            Map<String, Kit> playerKitsMap = kitManager.getPlayerKits(player.getName());

            if (playerKitsMap.isEmpty()) {
                MessageUtils.sendNeutral(player, "&7You don't have any kits. Use &a/kiteditor create <name> &7to create one!");
            } else {
                for (Kit kit : playerKitsMap.values()) {
                    MessageUtils.sendNeutral(player, "&7• &a" + kit.getName() + " &7- &e" + kit.getDescription());
                }
            }
        }

        MessageUtils.sendNeutral(player, "&7Use &a/kiteditor edit <name> &7to edit a kit.");
    }
    
    /**
     * Needs its own teleport permission on top of the edit permissions checked in onCommand.
     */
    private void handleTeleport(Player player) {
        if (!player.hasPermission("azduels.kit.editor.teleport")) {
            MessageUtils.sendError(player, "You don't have permission to teleport to the kit editor!");
            return;
        }
        
        if (kitEditorManager.getKitEditorSpawn() == null) {
            MessageUtils.sendError(player, "Kit editor spawn is not set! Use /kiteditor setspawn to set it.");
            return;
        }
        
        kitEditorManager.teleportToKitEditorSpawn(player);
        MessageUtils.sendSuccess(player, "Teleported to kit editor spawn!");
    }
    
    /**
     * Stores the player's current location, which create, admin edit and teleport then use.
     */
    private void handleSetSpawn(Player player) {
        if (!player.hasPermission("azduels.admin")) {
            MessageUtils.sendError(player, "You don't have permission to set the kit editor spawn!");
            return;
        }
        
        kitEditorManager.setKitEditorSpawn(player.getLocation());
        MessageUtils.sendSuccess(player, "Kit editor spawn set to your current location!");
    }
    
    /**
     * Turns the edited inventory back into a kit. It needs a session from handleEditKit or
     * handleAdminEditKit, which read the same 37-slot layout.
     */
    private void handleSaveSession(Player player) {
        if (!kitEditorManager.isEditing(player)) {
            MessageUtils.sendError(player, "You are not currently editing a kit!");
            return;
        }

        String kitName = kitEditorManager.getEditingKitName(player);
        boolean isAdminKit = kitEditorManager.isEditingAdminKit(player);

        // Get current inventory in the 37-slot kit format (36 inventory + 1 offhand)
        ItemStack[] contents = player.getInventory().getContents();
        // copyOf to 37 keeps slots 0–36. Slot 36 (boots) is then overwritten with contents[40],
        // the offhand. This mirrors the load, where kit index 36 becomes the offhand.
        ItemStack[] items = Arrays.copyOf(contents, 37);
        items[36] = contents[40];
        ItemStack[] armor = player.getInventory().getArmorContents();

        // Save the kit
        if (isAdminKit) {
            // Admin kits are saved with a display name of "&7" plus the kit name and a fixed
            // description; player kits go through savePlayerKit with the player.
            kitManager.saveKit(kitName, "&7" + kitName, "&8Admin kit", armor, items);
        } else {
            kitManager.savePlayerKit(player, kitName, armor, items);
        }

        // End editing session
        kitEditorManager.endEditingSession(player);
        // remove both returns and drops the stored inventory, so the next edit's putIfAbsent
        // stores a fresh copy.
        player.getInventory().setContents(originalInventories.remove(player.getUniqueId()));

        MessageUtils.sendSuccess(player, "&a✅ Kit '" + kitName + "' saved successfully!");
    }

    /**
     * Discards the edit. Writing the stored contents back replaces the kit items, armor and
     * offhand in one call.
     */
    private void handleCancelSession(Player player) {
        if (!kitEditorManager.isEditing(player)) {
            MessageUtils.sendError(player, "You are not currently editing a kit!");
            return;
        }

        String kitName = kitEditorManager.getEditingKitName(player);

        // Give the player back their own inventory
        player.getInventory().setContents(originalInventories.remove(player.getUniqueId()));

        // End editing session without saving
        kitEditorManager.endEditingSession(player);

        MessageUtils.sendNeutral(player, "&e⚠️ Editing session for '" + kitName + "' cancelled.");
    }

    /**
     * Unlike handleEditKit, this looks the kit up with getKit and teleports to the editor spawn
     * (if set) before loading. It is reached from "admin edit" and from "edit <name> admin".
     */
    private void handleAdminEditKit(Player player, String kitName) {
        Kit kit = kitManager.getKit(kitName);
        if (kit == null) {
            MessageUtils.sendError(player, "Admin kit '" + kitName + "' not found!");
            return;
        }

        // Teleport to kit editor if spawn is set
        if (kitEditorManager.getKitEditorSpawn() != null) {
            kitEditorManager.teleportToKitEditorSpawn(player);
        }

        // Clear player inventory and load kit items
        originalInventories.putIfAbsent(player.getUniqueId(), player.getInventory().getContents().clone());
        player.getInventory().clear();
        player.getInventory().setContents(kit.getItems());
        player.getInventory().setArmorContents(kit.getArmor());
        player.getInventory().setItemInOffHand(kit.getItems()[36]);

        // Start admin editing session
        kitEditorManager.startEditingSession(player, kitName, true);

        MessageUtils.sendSuccess(player, "&a✅ Now editing admin kit: &6" + kitName);
        MessageUtils.sendNeutral(player, "&7• Modify your inventory as desired");
        MessageUtils.sendNeutral(player, "&7• Use &a/kiteditor save &7to save changes");
        MessageUtils.sendNeutral(player, "&7• Use &c/kiteditor cancel &7to cancel editing");
    }

    /**
     * Sends a chat listing, not an inventory. Headings are left out when their group is empty, and
     * global kits need edit.all.
     */
    private void handleOpenKitSelector(Player player) {
        // Lists the player's kits, plus global kits for admins
        MessageUtils.sendNeutral(player, "&6&l=== AVAILABLE KITS ===");

        Map<String, Kit> playerKits = plugin.getKitManager().getPlayerKits(player.getName());
        if (!playerKits.isEmpty()) {
            MessageUtils.sendNeutral(player, "&eYour Kits:");
            for (Kit kit : playerKits.values()) {
                MessageUtils.sendNeutral(player, "&7• &a" + kit.getName() + " &7- &e" + kit.getDescription());
            }
        }

        if (player.hasPermission("azduels.kit.edit.all")) {
            List<Kit> globalKits = plugin.getKitManager().getAllKits().stream()
                .filter(kit -> kit.getOwner() == null || kit.getOwner().isEmpty())
                .collect(Collectors.toList());
            if (!globalKits.isEmpty()) {
                MessageUtils.sendNeutral(player, "&eGlobal Kits:");
                for (Kit kit : globalKits) {
                    MessageUtils.sendNeutral(player, "&7• &a" + kit.getName() + " &7- &e" + kit.getDescription());
                }
            }
        }

        MessageUtils.sendNeutral(player, "&7Use &a/kiteditor edit <name> &7to edit a kit");
    }
    
    /**
     * The admin edit and setspawn lines are shown only to holders of azduels.admin.
     */
    private void sendUsage(Player player) {
        MessageUtils.sendNeutral(player, "&6&l=== KIT EDITOR COMMANDS ===");
        MessageUtils.sendNeutral(player, "&a/kiteditor create <name> [admin] &7- Create a new kit");
        MessageUtils.sendNeutral(player, "&a/kiteditor edit <name> &7- Edit your kit (inventory-based)");
        MessageUtils.sendNeutral(player, "&a/kiteditor save &7- Save current editing session");
        MessageUtils.sendNeutral(player, "&a/kiteditor open &7- Open kit selector GUI");
        MessageUtils.sendNeutral(player, "&a/kiteditor delete <name> &7- Delete a kit");
        MessageUtils.sendNeutral(player, "&a/kiteditor list [admin] &7- List your kits");
        MessageUtils.sendNeutral(player, "&a/kiteditor teleport &7- Teleport to kit editor");
        MessageUtils.sendNeutral(player, "&a/kiteditor cancel &7- Cancel current editing session");

        if (player.hasPermission("azduels.admin")) {
            MessageUtils.sendNeutral(player, "&c/kiteditor admin edit <name> &7- Edit admin kit");
            MessageUtils.sendNeutral(player, "&c/kiteditor setspawn &7- Set kit editor spawn");
        }
    }
    
    private void sendHelp(Player player) {
        MessageUtils.sendNeutral(player, "&6&l=== KIT EDITOR HELP ===");
        MessageUtils.sendNeutral(player, "&7The kit editor allows you to create and edit custom kits");
        MessageUtils.sendNeutral(player, "&7for dueling. You can arrange items and armor visually.");
        MessageUtils.sendNeutral(player, "");
        MessageUtils.sendNeutral(player, "&eBasic Usage:");
        MessageUtils.sendNeutral(player, "&7• Use &a/kiteditor create <name> &7to create a new kit");
        MessageUtils.sendNeutral(player, "&7• Use &a/kiteditor edit <name> &7to edit an existing kit");
        MessageUtils.sendNeutral(player, "&7• Drag items in the GUI to arrange your kit");
        MessageUtils.sendNeutral(player, "&7• Right-click the save button to save changes");
        MessageUtils.sendNeutral(player, "");
        MessageUtils.sendNeutral(player, "&ePermissions:");
        MessageUtils.sendNeutral(player, "&7• &bazduels.kit.edit.own &7- Edit your own kits");
        MessageUtils.sendNeutral(player, "&7• &bazduels.kit.edit.all &7- Edit all kits (admin)");
    }
    
    /**
     * Returns nothing to non-players, and an empty list for any argument position it does not
     * handle.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        Player player = (Player) sender;
        List<String> completions = new ArrayList<>();

        // Offers subcommands plus kit names, since onCommand treats an unknown first word as a kit
        // name. Matching is by case-insensitive prefix: typing "de" gives "delete" and any kit
        // starting with "de".
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>(Arrays.asList("create", "edit", "delete", "list", "teleport", "cancel", "help"));

            // setspawn is offered only to holders of azduels.admin, the same permission
            // handleSetSpawn checks.
            if (player.hasPermission("azduels.admin")) {
                subCommands.add("setspawn");
            }

            // Add player's own kits
            Map<String, Kit> playerKitsMap = kitManager.getPlayerKits(player.getName());
            for (Kit kit : playerKitsMap.values()) {
                subCommands.add(kit.getName());
            }

            // Add admin kits if player has permission
            if (player.hasPermission("azduels.kit.edit.all")) {
                List<Kit> adminKits = kitManager.getAllKits().stream()
                    .filter(kit -> kit.getOwner() == null || kit.getOwner().isEmpty())
                    .collect(Collectors.toList());
                for (Kit kit : adminKits) {
                    subCommands.add(kit.getName());
                }
            }

            return subCommands.stream()
                .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }

        // Second-word completion depends on the first word; subcommands without a case here, such
        // as create, complete nothing.
        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "edit":
                // Both kit sources are offered, the player's own first and then global kits for
                // edit.all.
                case "delete":
                    // Player's own kits
                    Map<String, Kit> playerKitsMap = kitManager.getPlayerKits(player.getName());
                    for (Kit kit : playerKitsMap.values()) {
                        completions.add(kit.getName());
                    }

                    // Admin kits if player has permission
                    if (player.hasPermission("azduels.kit.edit.all")) {
                        List<Kit> adminKits = kitManager.getAllKits().stream()
                            .filter(kit -> kit.getOwner() == null || kit.getOwner().isEmpty())
                            .collect(Collectors.toList());
                        for (Kit kit : adminKits) {
                            completions.add(kit.getName());
                        }
                    }
                    break;
                case "list":
                    // Only edit.all holders are offered "admin", the one extra word handleListKits
                    // accepts.
                    if (player.hasPermission("azduels.kit.edit.all")) {
                        completions.add("admin");
                    }
                    break;
                case "create":
                    // No auto-completion for new kit names
                    break;
            }

            return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        }

        // The third word is completed only for create, and only with "admin" for edit.all holders,
        // matching what handleCreateKit accepts.
        if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            if (player.hasPermission("azduels.kit.edit.all")) {
                completions.add("admin");
            }
            return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                .collect(Collectors.toList());
        }

        return new ArrayList<>();
    }
}
