package org.prideza.azduels.utils;

import org.bukkit.entity.Player;

public final class MessageUtil {

    private MessageUtil() {}

    /**
     * Sends a message that is already colour-translated; null or empty sends nothing.
     */
    public static void sendMessage(Player player, String message) {
        if (player == null || message == null || message.isEmpty()) return;
        player.sendMessage(message);
    }
}
