package org.prideza.azduels.commands;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.guis.KitSelectorGUI;

/**
 * /kits and /selectkit: opens the kit picker with no duel target, or the DeluxeMenus kit selector
 * menu when that is enabled and present, as /duel <player> does.
 */
public class KitSelectorOpenCommand implements CommandExecutor {

    private final AzDuels plugin;

    public KitSelectorOpenCommand(AzDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("error.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("azduels.player") && !player.hasPermission("azduels.duel")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return true;
        }

        Plugin dm = Bukkit.getPluginManager().getPlugin("DeluxeMenus");
        if (plugin.getConfigManager().isDeluxeMenusEnabled() && dm != null
                && Bukkit.getPluginManager().isPluginEnabled(dm)) {
            // Try each configured menu name until one works
            List<String> menus = plugin.getConfigManager().getDeluxeMenusKitSelectorMenus();
            for (String menuName : menus) {
                if (menuName == null || menuName.trim().isEmpty()) continue;
                if (player.performCommand("dm open " + menuName.trim())) {
                    return true;
                }
            }
        }

        // Fallback to plugin's built-in GUI; with no target a picked kit is loaded onto the player
        new KitSelectorGUI(plugin, player, null).open();
        return true;
    }
}
