/*
 * Builds BungeeCord chat components and sends them to a single player through the Spigot API, so
 * chat lines can carry click and hover actions. Each static method assembles its text with legacy
 * color codes embedded in the strings, attaches any click or hover events, and sends the result as
 * one message. The methods share no state and can be called in any order. The duel request method
 * links its buttons to fixed duel accept and deny commands, while the two generic methods take the
 * command text from the caller.
 */
package org.prideza.AzDuels.utils;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Utility class for creating clickable chat messages
 */
public class ClickableMessageUtils {
    
    /**
     * Send a duel request message with clickable Accept/Deny buttons
     */
    public static void sendDuelRequestMessage(Player target, String challengerName, 
                                             String arenaName, int rounds) {
        // Create header
        TextComponent header = new TextComponent("\n" + ChatColor.GOLD + "====================================\n");
        // The leading spaces push the title toward the middle of the banner, and the double
        // newline leaves a blank line before the challenger line.
        TextComponent title = new TextComponent(ChatColor.GOLD + "                    " + ChatColor.GOLD + "DUEL REQUEST\n\n");
        
        // Challenge info
        TextComponent challengeInfo = new TextComponent(
            ChatColor.GRAY + "  " + ChatColor.YELLOW + "Challenger: " + ChatColor.AQUA + ChatColor.BOLD + challengerName + "\n");
        
        TextComponent arenaInfo = new TextComponent(
            ChatColor.GRAY + "  " + ChatColor.YELLOW + "Arena: " + ChatColor.AQUA + ChatColor.BOLD + arenaName + "\n");
        
        // Round info
        String roundText = rounds == 1 ? "Single Round" : "Best of " + rounds;
        TextComponent roundsInfo = new TextComponent(
            ChatColor.GRAY + "  " + ChatColor.YELLOW + "Format: " + ChatColor.GREEN + ChatColor.BOLD + roundText + "\n\n");
        
        // Accept button
        TextComponent acceptButton = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[ACCEPT]");
        // With RUN_COMMAND, a click makes the client send "/duel accept" as though the target
        // player had typed it.
        acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/duel accept"));
        acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ChatColor.GREEN + "Click to accept this duel challenge!").create()));
        
        // Spacing
        TextComponent separator = new TextComponent(ChatColor.GRAY + "    ");
        
        // Deny button
        TextComponent denyButton = new TextComponent(ChatColor.RED + "" + ChatColor.BOLD + "[DENY]");
        denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/duel deny"));
        denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(ChatColor.RED + "Click to decline this duel challenge!").create()));
        
        // Footer
        TextComponent expiryInfo = new TextComponent("\n\n" + ChatColor.GRAY + "  This request expires in " + ChatColor.YELLOW + "30 seconds" + ChatColor.GRAY + ".\n");
        TextComponent footer = new TextComponent(ChatColor.GOLD + "====================================\n");
        
        // Combine all components
        TextComponent fullMessage = new TextComponent("");
        fullMessage.addExtra(header);
        fullMessage.addExtra(title);
        fullMessage.addExtra(challengeInfo);
        fullMessage.addExtra(arenaInfo);
        fullMessage.addExtra(roundsInfo);
        // This padding sets the buttons on their own line, below the title and roughly under it.
        fullMessage.addExtra(new TextComponent(ChatColor.GRAY + "                    "));
        fullMessage.addExtra(acceptButton);
        fullMessage.addExtra(separator);
        fullMessage.addExtra(denyButton);
        fullMessage.addExtra(expiryInfo);
        fullMessage.addExtra(footer);
        
        // Sending through spigot() delivers the whole component tree as one message, with its
        // click and hover events.
        target.spigot().sendMessage(fullMessage);
    }
    
    /**
     * Send a simple clickable message
     */
    public static void sendClickableMessage(Player player, String message, String command, String hoverText) {
        TextComponent component = new TextComponent(message);
        // The command string is sent exactly as the caller gave it.
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(hoverText).create()));
        player.spigot().sendMessage(component);
    }
    
    /**
     * Send a message with a suggested command (types it in chat but doesn't execute)
     */
    public static void sendSuggestMessage(Player player, String message, String suggestion, String hoverText) {
        TextComponent component = new TextComponent(message);
        // SUGGEST_COMMAND only fills the player's chat input with the suggestion, so the player
        // can edit it before sending.
        component.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestion));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(hoverText).create()));
        player.spigot().sendMessage(component);
    }
    
    /**
     * Send a styled duel status message
     */
    public static void sendDuelStatusMessage(Player player, String status, String details) {
        // RESET after the gold prefix keeps the gold color from carrying over into the caller's
        // status text.
        TextComponent statusComponent = new TextComponent(
            ChatColor.GOLD + "[DUEL] " + ChatColor.RESET + status);
        
        // If details is null or empty, only the status line is sent. Otherwise the details appear
        // on a second, gray line.
        if (details != null && !details.isEmpty()) {
            statusComponent.addExtra("\n" + ChatColor.GRAY + details);
        }
        
        player.spigot().sendMessage(statusComponent);
    }
}
