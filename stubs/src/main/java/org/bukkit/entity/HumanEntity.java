// Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity: the inventory, the open window and the game mode.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    protected final PlayerInventory inventory;
    protected InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(UUID uuid, Location location) {
        super(uuid, location);
        this.inventory = new PlayerInventory(this);
    }

    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    /** The window this player has open; with none open, the player's own inventory (as in Bukkit's crafting view). */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory, inventory, "Crafting");
    }

    public InventoryView openInventory(Inventory inventory) {
        org.bukkit.Bukkit.getServer().openInventory((Player) this, inventory);
        return openView;
    }

    public void closeInventory() {
        org.bukkit.Bukkit.getServer().closeInventory((Player) this);
    }

    /** Used by the server only. */
    public void setOpenView(InventoryView view) {
        this.openView = view;
    }

    /** Used by the server only: the window that is open, or null. */
    public InventoryView getOpenView() {
        return openView;
    }

    public org.bukkit.inventory.ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }
}
