/*
 * Keeps a registry of duel signs keyed by block location, loads it from signs.yml when
 * constructed, and writes each created or removed sign back to that file. Creating a sign checks
 * the block the player is looking at, the sign type and the arena, then stores the sign under a
 * random key and draws its text. Right-clicking a registered sign either sends the player into an
 * FFA arena or joins a duel queue after state and money checks, and then every sign is redrawn a
 * tick later so queue counts stay current. Breaking a registered sign needs the admin permission
 * and removes it from both the map and the file. The queue manager is read once in the constructor
 * and is already used while the loaded signs are first drawn.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * The event handlers below only fire once this listener is registered, and this class does not
 * register itself.
 */
public class SignManager implements Listener {
    
    private final AzDuels plugin;
    private final QueueManager queueManager;
    /**
     * Location equality covers world, coordinates, yaw and pitch. Loaded locations are built from
     * whole block coordinates with zero yaw and pitch, and so are the locations returned by
     * Block.getLocation, so the keys from both sources match.
     */
    private final Map<Location, DuelSign> duelSigns;
    /**
     * Each sign is a section under "signs", named by a random UUID and holding world, x, y, z,
     * arena, money and type.
     */
    private FileConfiguration signsConfig;
    private File signsFile;
    
    public SignManager(AzDuels plugin) {
        this.plugin = plugin;
        this.queueManager = plugin.getQueueManager();
        this.duelSigns = new HashMap<>();
        
        loadSignsConfig();
        loadSigns();
    }
    
    private void loadSignsConfig() {
        signsFile = new File(plugin.getDataFolder(), "signs.yml");
        if (!signsFile.exists()) {
            // Passing false keeps any existing file; this runs only when the file is absent, so
            // the bundled default is copied on first start.
            plugin.saveResource("signs.yml", false);
        }
        signsConfig = YamlConfiguration.loadConfiguration(signsFile);
    }
    
    private void saveSignsConfig() {
        try {
            signsConfig.save(signsFile);
        } catch (IOException e) {
            // A failed save is only logged, so the in-memory map and the file can differ until the
            // next successful save.
            plugin.getLogger().warning("Could not save signs.yml: " + e.getMessage());
        }
    }
    
    /**
     * Entries whose world is missing or not loaded are skipped without a message, so they stay in
     * the file but never reach the map.
     */
    private void loadSigns() {
        if (signsConfig.getConfigurationSection("signs") == null) {
            return;
        }
        
        for (String key : signsConfig.getConfigurationSection("signs").getKeys(false)) {
            try {
                String worldName = signsConfig.getString("signs." + key + ".world");
                int x = signsConfig.getInt("signs." + key + ".x");
                int y = signsConfig.getInt("signs." + key + ".y");
                int z = signsConfig.getInt("signs." + key + ".z");
                String arenaName = signsConfig.getString("signs." + key + ".arena");
                // A missing money value means no wager, and a missing type makes a queue sign.
                int money = signsConfig.getInt("signs." + key + ".money", 0);
                String signType = signsConfig.getString("signs." + key + ".type", "queue");
                
                // The null check comes first, so Bukkit.getWorld is never asked for a null name.
                if (worldName != null && Bukkit.getWorld(worldName) != null) {
                    Location location = new Location(Bukkit.getWorld(worldName), x, y, z);
                    DuelSign duelSign = new DuelSign(location, arenaName, money, signType);
                    duelSigns.put(location, duelSign);
                    
                    // Update sign text
                    updateSignText(duelSign);
                }
            } catch (Exception e) {
                // One broken entry is logged and skipped, and loading continues with the remaining
                // keys.
                plugin.getLogger().warning("Failed to load sign " + key + ": " + e.getMessage());
            }
        }
        
        plugin.getLogger().info("Loaded " + duelSigns.size() + " duel signs");
    }
    
    public boolean createSign(Player player, String arenaName, int money) {
        return createSign(player, arenaName, money, "queue");
    }
    
    /**
     * The checks run in a fixed order: a sign within reach, no existing sign there, a valid type,
     * then the arena. Nothing is stored until every check passes.
     */
    public boolean createSign(Player player, String arenaName, int money, String signType) {
        // Finds the first block along the player's view within five blocks, or null when none is
        // hit.
        Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock == null || !isSignMaterial(targetBlock.getType())) {
            MessageUtils.sendError(player, "You must be looking at a sign!");
            return false;
        }
        
        Location location = targetBlock.getLocation();
        
        if (duelSigns.containsKey(location)) {
            MessageUtils.sendError(player, "A duel sign already exists at this location!");
            return false;
        }
        
        // Validate sign type
        if (signType == null || (!"queue".equalsIgnoreCase(signType) && !"ffa".equalsIgnoreCase(signType))) {
            MessageUtils.sendError(player, "Invalid sign type! Use 'queue' or 'ffa'.");
            return false;
        }
        
        // Verify arena exists if specified
        if (arenaName != null && !arenaName.isEmpty()) {
            // The arena is checked only when a name is given. An FFA sign with no arena is still
            // created, but clicking it only reports an error.
            if ("ffa".equalsIgnoreCase(signType)) {
                // For FFA signs, verify it's a FFA arena
                Arena arena = plugin.getArenaManager().getArena(arenaName);
                if (arena == null || arena.getType() != Arena.ArenaType.FFA) {
                    MessageUtils.sendError(player, "Arena '" + arenaName + "' is not a valid FFA arena!");
                    return false;
                }
            } else {
                // For queue signs, verify it exists
                if (plugin.getArenaManager().getArena(arenaName) == null) {
                    MessageUtils.sendError(player, "Arena '" + arenaName + "' does not exist!");
                    return false;
                }
            }
        }
        
        // Create sign
        DuelSign duelSign = new DuelSign(location, arenaName, money, signType);
        // The type is stored exactly as typed. Later checks ignore case, so "FFA" behaves like
        // "ffa".
        duelSigns.put(location, duelSign);
        
        // Save to config
        String key = UUID.randomUUID().toString();
        // Saving the world name and integer block coordinates lets loadSigns rebuild a Location
        // equal to this map key.
        signsConfig.set("signs." + key + ".world", location.getWorld().getName());
        signsConfig.set("signs." + key + ".x", location.getBlockX());
        signsConfig.set("signs." + key + ".y", location.getBlockY());
        signsConfig.set("signs." + key + ".z", location.getBlockZ());
        // A null arena clears the key, so on reload the sign reads back as a general sign.
        signsConfig.set("signs." + key + ".arena", arenaName);
        signsConfig.set("signs." + key + ".money", money);
        signsConfig.set("signs." + key + ".type", signType);
        saveSignsConfig();
        
        updateSignText(duelSign);
        
        // Example: type "FFA", arena "pit" and money 50 produce "Created FFA arena-specific (pit)
        // duel sign with $50 wager!". The wager part depends only on money > 0, so FFA signs show
        // it too.
        String typeDesc = "ffa".equalsIgnoreCase(signType) ? "FFA" : "queue";
        String arenaDesc = (arenaName != null && !arenaName.isEmpty()) ? 
            "arena-specific (" + arenaName + ")" : "general";
        MessageUtils.sendSuccess(player, "Created " + typeDesc + " " + arenaDesc + " duel sign" + 
                               (money > 0 ? " with $" + money + " wager" : "") + "!");
        
        return true;
    }
    
    /**
     * The map entry is removed first. The file is then scanned for the first section with the same
     * world name and block coordinates, and only that section is deleted.
     */
    public boolean removeSign(Location location) {
        if (!duelSigns.containsKey(location)) {
            return false;
        }
        
        duelSigns.remove(location);
        
        // Remove from config
        for (String key : signsConfig.getConfigurationSection("signs").getKeys(false)) {
            String worldName = signsConfig.getString("signs." + key + ".world");
            int x = signsConfig.getInt("signs." + key + ".x");
            int y = signsConfig.getInt("signs." + key + ".y");
            int z = signsConfig.getInt("signs." + key + ".z");
            
            if (worldName.equals(location.getWorld().getName()) && 
                x == location.getBlockX() && y == location.getBlockY() && z == location.getBlockZ()) {
                signsConfig.set("signs." + key, null);
                break;
            }
        }
        saveSignsConfig();
        
        return true;
    }
    
    /**
     * When the block is no longer a sign, nothing is drawn and the registry entry stays in place.
     */
    public void updateSignText(DuelSign duelSign) {
        Block block = duelSign.getLocation().getBlock();
        if (!isSignMaterial(block.getType())) {
            return;
        }
        
        // The material is checked before this cast. setLine only edits this state snapshot, and
        // nothing appears in the world until update() is called at the end.
        Sign sign = (Sign) block.getState();
        
        if (duelSign.isFfaSign()) {
            // FFA sign text
            sign.setLine(0, ChatColor.DARK_RED + "[FFA]");
            
            if (duelSign.getArenaName() != null && !duelSign.getArenaName().isEmpty()) {
                sign.setLine(1, ChatColor.GREEN + duelSign.getArenaName());
            } else {
                sign.setLine(1, ChatColor.GREEN + "Join FFA");
            }
            
            sign.setLine(2, ChatColor.YELLOW + "Right Click");
            sign.setLine(3, ChatColor.AQUA + "Instant Join");
        } else {
            // Queue sign text
            int queueCount;
            if (duelSign.getArenaName() != null && !duelSign.getArenaName().isEmpty()) {
                // The count comes from the same queue a click on this sign would join: the arena
                // queue when a name is set, otherwise the general queue.
                queueCount = queueManager.getArenaQueueSize(duelSign.getArenaName());
            } else {
                queueCount = queueManager.getGeneralQueueSize();
            }
            
            sign.setLine(0, ChatColor.DARK_BLUE + "[AzDuels]");
            
            if (duelSign.getArenaName() != null && !duelSign.getArenaName().isEmpty()) {
                sign.setLine(1, ChatColor.GREEN + duelSign.getArenaName());
            } else {
                sign.setLine(1, ChatColor.GREEN + "Any Arena");
            }
            
            // Zero or negative money shows "No Wager".
            if (duelSign.getMoney() > 0) {
                sign.setLine(2, ChatColor.GOLD + "$" + duelSign.getMoney());
            } else {
                sign.setLine(2, ChatColor.YELLOW + "No Wager");
            }
            
            sign.setLine(3, ChatColor.GRAY + "Queue: " + ChatColor.WHITE + queueCount);
        }
        
        // Writes the edited lines back to the block in the world.
        sign.update();
    }
    
    /**
     * Redraws every registered sign, and each queue sign asks the queue manager for its current
     * size.
     */
    public void updateAllSigns() {
        for (DuelSign duelSign : duelSigns.values()) {
            updateSignText(duelSign);
        }
    }
    
    private boolean isSignMaterial(Material material) {
        // Matches by name. For example, OAK_SIGN and OAK_WALL_SIGN pass, while OAK_HANGING_SIGN
        // fails because of "HANGING".
        return material.name().contains("SIGN") && !material.name().contains("HANGING");
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The off-hand event of the same click is skipped, so a click is handled once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            // Left clicks, air clicks and the off-hand copy of a click all return here.
            return;
        }
        
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || !isSignMaterial(clickedBlock.getType())) {
            return;
        }
        
        Location location = clickedBlock.getLocation();
        DuelSign duelSign = duelSigns.get(location);
        if (duelSign == null) {
            return;
        }
        
        // The normal interaction with a registered sign is cancelled before any checks, so it is
        // suppressed even when the join is refused.
        event.setCancelled(true);
        
        Player player = event.getPlayer();
        
        // Check if player is already in queue
        if (queueManager.isPlayerInQueue(player)) {
            MessageUtils.sendError(player, "You are already in a queue! Use /duel leavequeue to leave.");
            return;
        }
        
        // Check if player is in duel
        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
            MessageUtils.sendError(player, "You cannot join a queue while in a duel!");
            return;
        }
        
        if (duelSign.isFfaSign()) {
            // Handle FFA sign
            if (duelSign.getArenaName() != null && !duelSign.getArenaName().isEmpty()) {
                plugin.getFFAManager().joinFFA(player, duelSign.getArenaName());
            } else {
                MessageUtils.sendError(player, "FFA signs must specify an arena name!");
            }
        } else {
            // Handle queue sign
            // Check if player has enough money
            if (duelSign.getMoney() > 0) {
                // Only wagered queue signs need the economy. Here the balance is only checked and
                // nothing is withdrawn.
                if (plugin.getEconomyManager() == null) {
                    MessageUtils.sendError(player, "Economy is not available!");
                    return;
                }
                
                if (!plugin.getEconomyManager().hasEnoughMoney(player, duelSign.getMoney())) {
                    MessageUtils.sendError(player, "You need $" + duelSign.getMoney() + " to join this queue!");
                    return;
                }
            }
            
            // Join queue
            boolean success;
            if (duelSign.getArenaName() != null && !duelSign.getArenaName().isEmpty()) {
                success = queueManager.joinQueue(player, duelSign.getArenaName(), duelSign.getMoney());
            } else {
                success = queueManager.joinGeneralQueue(player, duelSign.getMoney());
            }
            
            if (success) {
                // Update sign
                Bukkit.getScheduler().runTaskLater(plugin, this::updateAllSigns, 1L);
            }
        }
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isSignMaterial(block.getType())) {
            return;
        }
        
        Location location = block.getLocation();
        DuelSign duelSign = duelSigns.get(location);
        if (duelSign == null) {
            return;
        }
        
        Player player = event.getPlayer();
        // For players without the permission, the break is cancelled and the sign stays
        // registered. For admins, the block breaks and the sign is dropped from both the map and
        // the file.
        if (!player.hasPermission("azduels.admin")) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You don't have permission to break duel signs!");
            return;
        }
        
        removeSign(location);
        MessageUtils.sendSuccess(player, "Duel sign removed!");
    }
    
    public Map<Location, DuelSign> getDuelSigns() {
        // Callers get a new map, so changing it leaves the registry untouched, while the DuelSign
        // objects inside are shared.
        return new HashMap<>(duelSigns);
    }
    
    /**
     * A sign's settings cannot change after construction, so a different arena, wager or type
     * needs a new sign.
     */
    public static class DuelSign {
        private final Location location;
        private final String arenaName;
        private final int money;
        private final String signType; // "queue" or "ffa"
        
        public DuelSign(Location location, String arenaName, int money) {
            this(location, arenaName, money, "queue");
        }
        
        public DuelSign(Location location, String arenaName, int money, String signType) {
            this.location = location;
            this.arenaName = arenaName;
            this.money = money;
            // A null type becomes "queue". Any other string is kept, and anything not equal to
            // "ffa" (ignoring case) acts as a queue sign.
            this.signType = signType != null ? signType : "queue";
        }
        
        public Location getLocation() {
            return location;
        }
        
        public String getArenaName() {
            return arenaName;
        }
        
        public int getMoney() {
            return money;
        }
        
        public String getSignType() {
            return signType;
        }
        
        public boolean isFfaSign() {
            return "ffa".equalsIgnoreCase(signType);
        }
    }
}
