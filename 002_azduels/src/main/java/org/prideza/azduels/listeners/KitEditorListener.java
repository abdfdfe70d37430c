/*
 * Listens for quits and, when the quitting player is in the kit editor, logs the kit name and
 * takes them out of the editor through KitEditorCommand, which holds the editor state.
 */
package org.prideza.azduels.listeners;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.commands.KitEditorCommand;

/**
 * A player who quits while editing a kit leaves the editor; the edit is not saved.
 */
public class KitEditorListener implements Listener {

    private final AzDuels plugin;

    public KitEditorListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        KitEditorCommand editor = plugin.getKitEditorCommand();
        UUID id = event.getPlayer().getUniqueId();
        // The null check covers a plug-in with no kit editor command; a player who is not editing
        // is ignored.
        if (editor == null || !editor.isPlayerInEditor(id)) {
            return;
        }
        // The kit name is read while the player is still registered in the editor, before removal.
        plugin.getLogger().info(event.getPlayer().getName() + " quit while editing kit '"
                + editor.getEditingKit(id) + "'; the edit was discarded");
        editor.removePlayerFromEditor(id);
    }
}
