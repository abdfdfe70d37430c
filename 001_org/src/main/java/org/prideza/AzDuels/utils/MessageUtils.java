package org.prideza.AzDuels.utils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Every method sends straight to the given player, plays a sound only with an action bar, and
 * treats the message as literal text except for colour codes; sendSuccess, sendError and
 * sendNeutral also translate '&' codes.
 */
public class MessageUtils {

    /**
     * Send a success actionbar message to the player
     */
    public static void sendSuccessActionbar(Player player, String message) {
        // The green prefix is turned into formatting by fromLegacyText, so the text after it
        // inherits green unless it carries its own codes.
        String actionbarMessage = ChatColor.GREEN + "✔ " + message;
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionbarMessage));
        // Only this player hears the sound, at their own position, with volume and pitch 1.
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
    }

    /**
     * Send an error actionbar message to the player
     */
    public static void sendErrorActionbar(Player player, String message) {
        String actionbarMessage = ChatColor.RED + "✘ " + message;
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(actionbarMessage));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 1.0f);
    }

    /**
     * Send a normal actionbar message (no icon)
     */
    public static void sendActionbar(Player player, String message) {
        // No icon, colour or sound is added; any colour must already be in the message.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Send an enhanced success message - both chat and actionbar
     */
    public static void sendSuccess(Player player, String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        // Send chat message
        player.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.BOLD + "SUCCESS" + ChatColor.RESET + ChatColor.GREEN + " - " + message);

        // Send actionbar message
        sendSuccessActionbar(player, message);
    }

    /**
     * Send an enhanced error message - both chat and actionbar
     */
    public static void sendError(Player player, String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        // Send chat message
        player.sendMessage(ChatColor.RED + "✘ " + ChatColor.BOLD + "ERROR" + ChatColor.RESET + ChatColor.RED + " - " + message);

        // Send actionbar message
        sendErrorActionbar(player, message);
    }

    /**
     * Send an enhanced neutral message
     */
    public static void sendNeutral(Player player, String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        // RESET clears bold, so yellow is applied again to keep the message coloured but not bold.
        player.sendMessage(ChatColor.YELLOW + "ℹ " + ChatColor.BOLD + "INFO" + ChatColor.RESET + ChatColor.YELLOW + " - " + message);
    }

    /**
     * Send a simple success message - plain chat line plus success actionbar
     */
    public static void sendSimpleSuccess(Player player, String message) {
        player.sendMessage(ChatColor.GREEN + message);
        sendSuccessActionbar(player, message);
    }

    /**
     * Send a simple error message - plain chat line plus error actionbar
     */
    public static void sendSimpleError(Player player, String message) {
        player.sendMessage(ChatColor.RED + message);
        sendErrorActionbar(player, message);
    }

    /**
     * Send a simple neutral message - chat only
     */
    public static void sendSimpleNeutral(Player player, String message) {
        // Chat only, so unlike the success and error variants this plays no sound.
        player.sendMessage(ChatColor.YELLOW + message);
    }

}
