/*
 * Routes inventory clicks to the plugin's menus. Any view whose top inventory is held by a BaseGUI
 * gets every click cancelled, so items can't be moved. Only clicks inside that top inventory reach
 * the menu's handleClick.
 */
package org.prideza.azduels.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.prideza.azduels.guis.BaseGUI;

public class GUIListener implements Listener {
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder holder = topInventory.getHolder();
        
        // The top inventory's holder is what marks a view as one of this plugin's menus.
        if (holder instanceof BaseGUI) {
            // Always cancel clicks in GUIs to prevent item manipulation
            event.setCancelled(true);
            
            // Only handle clicks within the custom GUI itself, not in the player's inventory
            if (event.getClickedInventory() == topInventory) {
                BaseGUI gui = (BaseGUI) holder;
                gui.handleClick(event);
            }
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The close handler checks the holder type but takes no action.
        InventoryHolder holder = event.getInventory().getHolder();
        
        if (holder instanceof BaseGUI) {
        }
    }
}
