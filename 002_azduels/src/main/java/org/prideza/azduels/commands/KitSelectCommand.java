/*
 * Handles /kitselect <kit>, the step after /duel: it reads the duel target stored as player
 * metadata, checks the kit and the target, and opens a request confirmation. The confirmation
 * comes either from an external menu plugin or from the plugin's own DuelRequestGUI. The target
 * and the chosen kit reach the menu as metadata, which a delayed task later removes.
 */
package org.prideza.azduels.commands;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.guis.DuelRequestGUI;

public class KitSelectCommand implements CommandExecutor {
    private final AzDuels plugin;

    public KitSelectCommand(AzDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("error.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 1) {
            player.sendMessage("§cUsage: /kitselect <kit>");
            return true;
        }

        String kitName = args[0];

        // Check if kit exists
        if (!plugin.getKitManager().kitExists(kitName)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("kit.not-found", "kit", kitName));
            return true;
        }

        // Get target player from metadata
        String targetName = null;
        if (player.hasMetadata("duel_target")) {
            // Only the value owned by this plugin counts, because other plugins can attach
            // metadata under the same key.
            for (MetadataValue value : player.getMetadata("duel_target")) {
                if (value.getOwningPlugin() == plugin) {
                    targetName = value.asString();
                    break;
                }
            }
        }

        if (targetName == null) {
            player.sendMessage("§cNo target player found. Please use /duel <player> first.");
            return true;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return true;
        }

        // Open duel request confirmation GUI
        boolean openedDM = false;
        if (plugin.getConfigManager().isDeluxeMenusEnabled()) {
            Plugin dm = Bukkit.getPluginManager().getPlugin("DeluxeMenus");
            if (dm != null && Bukkit.getPluginManager().isPluginEnabled(dm)) {
                // Try each configured menu until one opens
                List<String> menus = plugin.getConfigManager().getDeluxeMenusDuelRequestMenus();
                // Names are tried in order and blank ones are skipped. selected_kit is set before
                // each attempt so the menu can read it when it opens, and performCommand's result
                // decides whether to stop. An empty list, a disabled setting or a missing plugin
                // all leave openedDM false.
                for (String menuName : menus) {
                    if (menuName != null && !menuName.trim().isEmpty()) {
                        // Set the selected kit before opening DeluxeMenus
                        player.setMetadata("selected_kit", new FixedMetadataValue(plugin, kitName));
                        openedDM = player.performCommand("dm open " + menuName.trim());
                        if (openedDM) break;
                    }
                }
            }
        }
        // The built-in GUI is the fallback whenever no menu command succeeded.
        if (!openedDM) {
            DuelRequestGUI gui = new DuelRequestGUI(plugin, player, target, kitName);
            gui.open();
        }

        // Remove target player metadata after a delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            player.removeMetadata("duel_target", plugin);
            player.removeMetadata("selected_kit", plugin);
        }, 40L); // 2 seconds

        return true;
    }
}
