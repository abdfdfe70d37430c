/*
 * Builds a chest menu that lists arenas with their queue details, a general-queue button and a
 * back button, and turns clicks in that menu into queue joins or a return to the help command.
 * Every setting comes from join_queue.yml, which is read once at construction into guiConfig and
 * then used by both the item builders and the click handler. openJoinQueueGUI places items in a
 * fixed order: arena items, the general item, filler in each empty slot, and then the back button
 * over its slot. Each clickable item carries a tag in its localized name, and onInventoryClick
 * recognises the menu by its colour-stripped title and acts on that tag.
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.managers.QueueManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

public class JoinQueueGUI implements Listener {
    
    private final AzDuels plugin;
    private final ArenaManager arenaManager;
    private final QueueManager queueManager;
    /**
     * Set by loadConfig and read by every builder, the click handler and playSound, so changes to
     * the file only take effect once it is reloaded.
     */
    private FileConfiguration guiConfig;
    
    public JoinQueueGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.arenaManager = plugin.getArenaManager();
        this.queueManager = plugin.getQueueManager();
        // This has to run before any menu is opened; saveResource copies the bundled default only
        // when the data-folder copy is missing, so edits to an existing file are kept.
        loadConfig();
    }
    
    private void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "join_queue.yml");
        
        if (!configFile.exists()) {
            plugin.saveResource("join_queue.yml", false);
        }
        
        guiConfig = YamlConfiguration.loadConfiguration(configFile);
    }
    
    public void openJoinQueueGUI(Player player) {
        String title = ChatColor.translateAlternateColorCodes('&', 
            guiConfig.getString("gui.title", "&8Join Queue"));
        int size = guiConfig.getInt("gui.size", 54);
        
        // The inventory has no holder, so onInventoryClick can only tell this menu apart by its
        // title.
        Inventory inventory = Bukkit.createInventory(null, size, title);
        
        addArenaQueueItems(inventory, player);
        addGeneralQueueItem(inventory, player);
        // Filling comes after the arena and general items so it only takes slots that are still
        // empty, and before the back button so the button replaces the filler at its slot.
        fillEmptySlots(inventory);
        addNavigationItems(inventory);
        
        player.openInventory(inventory);
        playSound(player, "open");
    }
    
    private void addArenaQueueItems(Inventory inventory, Player player) {
        Collection<Arena> arenas = arenaManager.getAllArenas();
        
        // Arenas go left to right from slot 10 with one step over 22. For example, the 13th arena
        // lands in 23 rather than 22. Slots 10 to 43 minus 22 give room for at most 33 arenas.
        int slot = 10;
        for (Arena arena : arenas) {
            // Skip the slots reserved for the general queue and back button
            if (slot == 22 || slot == 49) {
                slot++;
            }
            // Any arena left over once slot 44 is reached is not shown.
            if (slot >= 44) break;
            
            ItemStack arenaItem = createArenaQueueItem(arena, player);
            inventory.setItem(slot, arenaItem);
            slot++;
        }
    }
    
    private ItemStack createArenaQueueItem(Arena arena, Player player) {
        // Material.valueOf throws IllegalArgumentException for an unknown name, which stops the
        // menu from opening; unlike sounds, this is not caught.
        Material material = Material.valueOf(
            guiConfig.getString("arena_item.material", "GRASS_BLOCK"));
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            String name = ChatColor.translateAlternateColorCodes('&', 
                guiConfig.getString("arena_item.name", "&a{arena_name}")
                    .replace("{arena_name}", arena.getName()));
            meta.setDisplayName(name);
            
            List<String> lore = new ArrayList<>();
            List<String> loreTemplate = guiConfig.getStringList("arena_item.lore");
            
            // Queue size and status are read once when the item is built, so the lore does not
            // change while the menu stays open.
            int queueSize = queueManager.getArenaQueueSize(arena.getName());
            String status = arena.isReady() ? "&aReady" : "&cNot Ready";
            String occupied = arena.isOccupied() ? "&cOccupied" : "&aAvailable";
            
            for (String line : loreTemplate) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line
                    .replace("{arena_name}", arena.getName())
                    .replace("{queue_size}", String.valueOf(queueSize))
                    .replace("{status}", status)
                    .replace("{occupied}", occupied)
                    .replace("{bound_kit}", arena.getBoundKit() != null ? arena.getBoundKit() : "None")));
            }
            
            meta.setLore(lore);
            // The tag is the prefix followed by the exact arena name, which onInventoryClick
            // strips off again to find the arena.
            meta.setLocalizedName("ARENA_QUEUE:" + arena.getName());
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    private void addGeneralQueueItem(Inventory inventory, Player player) {
        // The default of 22 is the slot that addArenaQueueItems steps over. A different configured
        // slot can overwrite an arena item, because this item is placed after them.
        int slot = guiConfig.getInt("general_queue.slot", 22);
        Material material = Material.valueOf(
            guiConfig.getString("general_queue.material", "DIAMOND_SWORD"));
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            String name = ChatColor.translateAlternateColorCodes('&', 
                guiConfig.getString("general_queue.name", "&6General Queue"));
            meta.setDisplayName(name);
            
            List<String> lore = new ArrayList<>();
            List<String> loreTemplate = guiConfig.getStringList("general_queue.lore");
            
            int queueSize = queueManager.getGeneralQueueSize();
            
            for (String line : loreTemplate) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line
                    .replace("{queue_size}", String.valueOf(queueSize))));
            }
            
            meta.setLore(lore);
            meta.setLocalizedName("GENERAL_QUEUE");
            item.setItemMeta(meta);
        }
        
        inventory.setItem(slot, item);
    }
    
    private void fillEmptySlots(Inventory inventory) {
        Material fillMaterial = Material.valueOf(
            guiConfig.getString("fill_item.material", "GRAY_STAINED_GLASS_PANE"));
        String fillName = ChatColor.translateAlternateColorCodes('&', 
            guiConfig.getString("fill_item.name", " "));
        
        ItemStack fillItem = new ItemStack(fillMaterial);
        ItemMeta fillMeta = fillItem.getItemMeta();
        if (fillMeta != null) {
            fillMeta.setDisplayName(fillName);
            fillItem.setItemMeta(fillMeta);
        }
        
        // A null slot is empty, so filler never replaces the arena or general items placed
        // earlier.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, fillItem);
            }
        }
    }
    
    private void addNavigationItems(Inventory inventory) {
        // The default 49 sits past the arena range, and because this runs after filling, the
        // button replaces the filler pane there.
        int backSlot = guiConfig.getInt("back_button.slot", 49);
        Material backMaterial = Material.valueOf(
            guiConfig.getString("back_button.material", "ARROW"));
        
        ItemStack backItem = new ItemStack(backMaterial);
        ItemMeta backMeta = backItem.getItemMeta();
        if (backMeta != null) {
            String backName = ChatColor.translateAlternateColorCodes('&', 
                guiConfig.getString("back_button.name", "&cBack"));
            backMeta.setDisplayName(backName);
            
            List<String> backLore = new ArrayList<>();
            for (String line : guiConfig.getStringList("back_button.lore")) {
                backLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            backMeta.setLore(backLore);
            backMeta.setLocalizedName("BACK");
            backItem.setItemMeta(backMeta);
        }
        inventory.setItem(backSlot, backItem);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = ChatColor.translateAlternateColorCodes('&', 
            guiConfig.getString("gui.title", "&8Join Queue"));
        
        // Any open view whose visible title matches is treated as this menu, because only the
        // stripped text is compared.
        if (!ChatColor.stripColor(event.getView().getTitle()).equals(ChatColor.stripColor(title))) {
            return;
        }
        
        // Cancelled before any item checks, so every click in the view is blocked, including
        // clicks on filler and on the player's own inventory section.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        // Filler panes and ordinary items have no localized name, so clicks on them do nothing
        // beyond the cancel.
        if (clickedItem == null || !clickedItem.hasItemMeta() || !clickedItem.getItemMeta().hasLocalizedName()) {
            return;
        }
        
        String localizedName = clickedItem.getItemMeta().getLocalizedName();
        
        if (localizedName.equals("BACK")) {
            player.closeInventory();
            playSound(player, "click");
            // The command runs as the clicking player, so it is subject to that player's
            // permissions.
            player.performCommand("duel help");
            return;
        }
        
        if (localizedName.equals("GENERAL_QUEUE")) {
            handleGeneralQueueJoin(player);
            return;
        }
        
        if (localizedName.startsWith("ARENA_QUEUE:")) {
            // For example, "ARENA_QUEUE:Desert" gives the arena name "Desert".
            String arenaName = localizedName.substring("ARENA_QUEUE:".length());
            handleArenaQueueJoin(player, arenaName);
            return;
        }
    }
    
    private void handleGeneralQueueJoin(Player player) {
        player.closeInventory();
        playSound(player, "click");
        
        // The menu closes and the sound plays whether or not the join works; the success message
        // is sent only when joinGeneralQueue returns true.
        if (queueManager.joinGeneralQueue(player, 0.0)) {
            MessageUtils.sendSuccess(player, "Joined general queue!");
        }
    }
    
    private void handleArenaQueueJoin(Player player, String arenaName) {
        player.closeInventory();
        playSound(player, "click");
        
        // As with the general queue, a failed join sends nothing from here, so any failure message
        // is up to QueueManager.
        if (queueManager.joinQueue(player, arenaName, 0.0)) {
            MessageUtils.sendSuccess(player, "Joined queue for arena: " + arenaName + "!");
        }
    }
    
    private void playSound(Player player, String soundType) {
        if (!guiConfig.getBoolean("sounds.enabled", true)) return;
        
        // soundType is "open" or "click", which selects sounds.open or sounds.click, with
        // UI_BUTTON_CLICK used when the key is missing.
        String soundName = guiConfig.getString("sounds." + soundType, "UI_BUTTON_CLICK");
        float volume = (float) guiConfig.getDouble("sounds.volume", 1.0);
        float pitch = (float) guiConfig.getDouble("sounds.pitch", 1.0);
        
        try {
            // Sound.valueOf throws IllegalArgumentException for names it does not know, which the
            // catch below absorbs.
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            // Unknown sound names in the config are ignored
        }
    }
}
