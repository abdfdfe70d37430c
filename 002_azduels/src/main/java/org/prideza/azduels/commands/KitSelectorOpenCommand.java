package org.prideza.azduels.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;

/**
 * /kits and /selectkit: opens the kit picker with no duel target, or the DeluxeMenus kit selector
 * menu when that is enabled and present, as /duel <player> does.
 */
public class KitSelectorOpenCommand implements CommandExecutor {

    private final AzDuels plugin;
    private final DuelCommand duelCommand;

    public KitSelectorOpenCommand(AzDuels plugin) {
        this.plugin = plugin;
        this.duelCommand = new DuelCommand(plugin);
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

        duelCommand.openKitSelector(player, null);
        return true;
    }
}
