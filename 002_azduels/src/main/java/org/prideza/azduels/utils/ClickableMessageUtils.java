package org.prideza.azduels.utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Utility class for sending clickable duel-related messages to players.
 */
public class ClickableMessageUtils {

    /**
     * Sends a clickable duel request message with Accept and Deny buttons.
     * 
     * Uses Spigot's clickable text components when available. Falls back to
     * tellraw commands if not, and finally to plain text.
     * 
     * @param target The player to send the message to (usually the challenged player)
     * @param challengerName The name of the player who sent the duel request
     * @param arenaName The name of the arena the duel will take place in
     * @param rounds The number of rounds for the duel
     */
    public static void sendDuelRequestMessage(Player target, String challengerName, String arenaName, int rounds) {
        // Build the message header
        String header = "\n" + ChatColor.GOLD + "====================================\n";
        String title = ChatColor.GOLD + "                    " + 
                      ChatColor.GOLD + "DUEL REQUEST\n\n";
        String challengeInfo = ChatColor.GRAY + "  " + ChatColor.YELLOW + "Challenger: " + 
                              ChatColor.AQUA + ChatColor.BOLD.toString() + challengerName + "\n";
        String arenaInfo = ChatColor.GRAY + "  " + ChatColor.YELLOW + "Arena: " + 
                          ChatColor.AQUA + ChatColor.BOLD.toString() + arenaName + "\n";
        // Exactly 1 reads "Single Round"; any other value is shown as "Best of N", so 3 gives
        // "Best of 3" and 0 gives "Best of 0".
        String roundText = rounds == 1 ? "Single Round" : "Best of " + rounds;
        String roundsInfo = ChatColor.GRAY + "  " + ChatColor.YELLOW + "Format: " + 
                          ChatColor.GREEN + ChatColor.BOLD.toString() + roundText + "\n\n";
        
        // Build Accept button with action
        String acceptText = ChatColor.GREEN + "" + ChatColor.BOLD + "[ACCEPT]";
        String acceptHover = ChatColor.GREEN + "Click to accept this duel challenge!";
        // The challenger's name is part of both commands, so the buttons answer this particular
        // request and not any other pending one.
        String acceptCommand = "/duel accept " + challengerName;
        
        // Build Deny button with action
        String denyText = ChatColor.RED + "" + ChatColor.BOLD + "[DENY]";
        String denyHover = ChatColor.RED + "Click to decline this duel challenge!";
        String denyCommand = "/duel deny " + challengerName;
        
        // Spacing between buttons
        String separator = ChatColor.GRAY + "    ";
        
        // Build footer
        String expiryInfo = "\n\n" + ChatColor.GRAY + "  This request expires in " + 
                           ChatColor.YELLOW + "30 seconds" + ChatColor.GRAY + ".\n";
        String footer = ChatColor.GOLD + "====================================\n";
        
        // Send the message parts
        target.sendMessage(header);
        target.sendMessage(title);
        target.sendMessage(challengeInfo);
        target.sendMessage(arenaInfo);
        target.sendMessage(roundsInfo);
        
        // Try to send clickable buttons
        // First, try to use Spigot's TextComponent API
        boolean sentButtons = TextComponentUtil.sendSpigotClickableButtons(target, 
            separator, acceptText, acceptHover, acceptCommand, denyText, denyHover, denyCommand);
        
        // Falls back to tellraw run as the console, so the target needs no permission for it;
        // dispatchCommand's return value decides whether the next fallback runs.
        if (!sentButtons) {
            // Fallback: Use tellraw command from the console to send clickable JSON
            try {
                String jsonArray = TextComponentUtil.createClickableButtonsJson(
                    separator, acceptText, acceptHover, acceptCommand,
                    denyText, denyHover, denyCommand, true);
                // The player's name serves as the tellraw target selector.
                String tellrawCommand = String.format("tellraw %s %s", target.getName(), jsonArray);
                sentButtons = target.getServer().dispatchCommand(
                    target.getServer().getConsoleSender(), tellrawCommand);
            } catch (Exception e) {
                // tellraw failed, retry with the alternative JSON form below
            }
            
            // If still failed, retry with the alternative JSON form
            if (!sentButtons) {
                // Second attempt builds the JSON with the flag set to false and only runs if the
                // first dispatch returned false or threw.
                try {
                    String jsonArray = TextComponentUtil.createClickableButtonsJson(
                        separator, acceptText, acceptHover, acceptCommand,
                        denyText, denyHover, denyCommand, false);
                    String tellrawCommand = String.format("tellraw %s %s", target.getName(), jsonArray);
                    sentButtons = target.getServer().dispatchCommand(
                        target.getServer().getConsoleSender(), tellrawCommand);
                } catch (Exception e) {
                    // All methods failed - just send plain text buttons
                }
            }
        }
        
        // Last resort: the text cannot be clicked, so the commands are printed for the player to
        // type.
        if (!sentButtons) {
            String plainButtons = separator + acceptText + " " + denyText + 
                ChatColor.GRAY + " (Type: " + acceptCommand + " | " + denyCommand + ")";
            target.sendMessage(plainButtons);
        }
        
        // Send remaining message parts
        target.sendMessage(expiryInfo);
        target.sendMessage(footer);
    }
}
