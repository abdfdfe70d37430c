package org.prideza.azduels.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.utils.TextComponentUtil;

/**
 * Tracks queues keyed by "kit:bet" and, per player, the single queue key they are in.
 * addPlayerToQueue clears any earlier queue first, so a player is never in two queues.
 */
public class QueueManager {

    private AzDuels plugin;
    /**
     * Keys come from the lower-cased kit + ":" + bet, so the double is rendered by Java: kit
     * "Sword" with bet 5 gives "sword:5.0".
     */
    private Map<String, Queue> queues; // key: kit:bet
    private Map<UUID, String> playerQueues; // player -> queue key
    private Map<UUID, Long> queueJoinTimes; // player -> join timestamp (ms)
    private BukkitTask actionbarTask;
    
    public QueueManager(AzDuels plugin) {
        this.plugin = plugin;
        this.queues = new HashMap<>();
        this.playerQueues = new HashMap<>();
        this.queueJoinTimes = new HashMap<>();
        
        loadQueues();
        startActionbarTask();
    }
    
    private static String queueKey(String kit, double bet) {
        return kit.toLowerCase() + ":" + bet;
    }

    /**
     * Create a queue for a specific kit and bet
     * @param kit Kit name
     * @param bet Bet amount
     */
    public void createQueue(String kit, double bet) {
        // An existing queue with the same key is kept as is, along with its players.
        String identifier = queueKey(kit, bet);
        if (!queues.containsKey(identifier)) {
            queues.put(identifier, new Queue(kit.toLowerCase(), bet));
        }
    }
    
    /**
     * Delete a queue
     * @param kit Kit name
     * @param bet Bet amount
     */
    public void deleteQueue(String kit, double bet) {
        String identifier = queueKey(kit, bet);
        Queue queue = queues.get(identifier);
        if (queue != null) {
            // Remove all players from queue
            for (UUID player : new ArrayList<>(queue.getPlayers())) {
                removePlayerFromQueue(player);
            }
            // Removed only after its players are cleared, so removePlayerFromQueue can still find
            // the queue and refresh its kit's signs.
            queues.remove(identifier);
        }
    }
    
    /**
     * Check if a queue exists
     * @param kit Kit name
     * @param bet Bet amount
     * @return True if queue exists
     */
    public boolean queueExists(String kit, double bet) {
        String identifier = queueKey(kit, bet);
        return queues.containsKey(identifier);
    }
    
    /**
     * Add a player to a queue
     * @param player The player to add
     * @param kit Kit name
     * @param bet Bet amount
     */
    public void addPlayerToQueue(UUID player, String kit, double bet) {
        // Remove player from any existing queue
        removePlayerFromAllQueues(player);
        
        // If no queue matches, the player has still left any previous queue and joins none.
        String identifier = queueKey(kit, bet);
        Queue queue = queues.get(identifier);
        
        if (queue != null) {
            queue.addPlayer(player);
            playerQueues.put(player, identifier);
            queueJoinTimes.put(player, System.currentTimeMillis());
            
            // Update queue signs
            updateAllQueueSigns(kit);
            
            // Check if we have enough players for a queued duel
            checkForMatch(queue);
        }
    }
    
    /**
     * Remove a player from their current queue
     * @param player The player to remove
     */
    public void removePlayerFromQueue(UUID player) {
        // The player's mapping and join time are dropped even when their queue no longer exists.
        String queueId = playerQueues.get(player);
        if (queueId != null) {
            Queue queue = queues.get(queueId);
            if (queue != null) {
                String kit = queue.getKit();
                queue.removePlayer(player);
                
                // Update queue signs
                updateAllQueueSigns(kit);
            }
            
            playerQueues.remove(player);
            queueJoinTimes.remove(player);
        }
    }
    
    /**
     * Remove a player from all queues
     * @param player The player to remove
     */
    public void removePlayerFromAllQueues(UUID player) {
        removePlayerFromQueue(player);
    }
    
    /**
     * Check if a player is in a queue
     * @param player The player to check
     * @return True if player is in queue
     */
    public boolean isPlayerInQueue(UUID player) {
        return playerQueues.containsKey(player);
    }
    
    /**
     * Check if a player is in a specific kit's queue
     * @param player The player to check
     * @param kit Kit name
     * @return True if player is in this kit's queue
     */
    public boolean isPlayerInKitQueue(UUID player, String kit) {
        String queueId = playerQueues.get(player);
        if (queueId == null) return false;
        
        Queue queue = queues.get(queueId);
        return queue != null && queue.getKit().equalsIgnoreCase(kit);
    }
    
    /**
     * Check if a player is in a specific kit AND bet queue
     * @param player The player to check
     * @param kit Kit name
     * @param bet Bet amount
     * @return True if player is in this kit+bet queue
     */
    public boolean isPlayerInKitQueue(UUID player, String kit, double bet) {
        String queueId = playerQueues.get(player);
        if (queueId == null) return false;
        
        Queue queue = queues.get(queueId);
        // The bet must be exactly equal as a double, and the kit matches ignoring case.
        return queue != null && queue.getKit().equalsIgnoreCase(kit) && queue.getBet() == bet;
    }
    
    /**
     * Get the queue a player is in
     * @param player The player
     * @return Queue or null
     */
    public Queue getPlayerQueue(UUID player) {
        String queueId = playerQueues.get(player);
        return queueId != null ? queues.get(queueId) : null;
    }
    
    /**
     * Get all queues
     * @return List of all queues
     */
    public List<Queue> getAllQueues() {
        // The list is a new copy, but the Queue objects in it are the live ones.
        return new ArrayList<>(queues.values());
    }
    
    /**
     * Get a queue by kit and bet
     * @param kit Kit name
     * @param bet Bet amount
     * @return Queue or null
     */
    public Queue getQueue(String kit, double bet) {
        String identifier = queueKey(kit, bet);
        return queues.get(identifier);
    }
    
    /**
     * Check if there are enough players in a queue for a match
     * @param queue The queue to check
     */
    private void checkForMatch(Queue queue) {
        // Need at least 2 players for a 1v1 duel
        while (queue.getSize() >= 2) {
            // Pairs the first two entries repeatedly until fewer than two remain. Each continue
            // re-checks the size after removals.
            List<UUID> players = queue.getPlayers();
            
            UUID player1 = players.get(0);
            UUID player2 = players.get(1);
            
            Player p1 = plugin.getServer().getPlayer(player1);
            Player p2 = plugin.getServer().getPlayer(player2);
            
            // Check if both players are still online
            if (p1 == null || !p1.isOnline()) {
                // An offline player is dropped and the pair is retried with the next entry.
                queue.removePlayer(player1);
                playerQueues.remove(player1);
                queueJoinTimes.remove(player1);
                continue;
            }
            
            if (p2 == null || !p2.isOnline()) {
                queue.removePlayer(player2);
                playerQueues.remove(player2);
                queueJoinTimes.remove(player2);
                continue;
            }
            
            // Check if players are already in duels
            if (plugin.getDuelManager().isInDuel(player1) || plugin.getDuelManager().isInDuel(player2)) {
                // Only the player already in a duel is dropped, and the other is retried with the
                // next entry.
                UUID busy = plugin.getDuelManager().isInDuel(player1) ? player1 : player2;
                queue.removePlayer(busy);
                playerQueues.remove(busy);
                queueJoinTimes.remove(busy);
                continue;
            }
            
            // Remove players from queue
            queue.removePlayer(player1);
            queue.removePlayer(player2);
            playerQueues.remove(player1);
            playerQueues.remove(player2);
            queueJoinTimes.remove(player1);
            queueJoinTimes.remove(player2);
            
            // Start the duel
            plugin.getDuelManager().startQueuedDuel(player1, player2, queue.getKit(), queue.getBet());
            
            // Notify players with placeholders
            Map<String, String> matchPlaceholders1 = new HashMap<>();
            matchPlaceholders1.put("player", p2.getName());
            matchPlaceholders1.put("kit", queue.getKit());
            p1.sendMessage(plugin.getLanguageManager().getMessage("queue.match-found", matchPlaceholders1));
            
            Map<String, String> matchPlaceholders2 = new HashMap<>();
            matchPlaceholders2.put("player", p1.getName());
            matchPlaceholders2.put("kit", queue.getKit());
            p2.sendMessage(plugin.getLanguageManager().getMessage("queue.match-found", matchPlaceholders2));
        }
    }
    
    /**
     * Clear a specific queue
     * @param kit Kit name
     * @param bet Bet amount
     */
    public void clearQueue(String kit, double bet) {
        String identifier = queueKey(kit, bet);
        Queue queue = queues.get(identifier);
        if (queue != null) {
            for (UUID player : new ArrayList<>(queue.getPlayers())) {
                removePlayerFromQueue(player);
            }
        }
    }
    
    /**
     * Get the number of players in a specific queue
     * @param kit Kit name
     * @param bet Bet amount
     * @return Number of players in queue
     */
    public int getQueueSize(String kit, double bet) {
        Queue queue = getQueue(kit, bet);
        return queue != null ? queue.getSize() : 0;
    }

    /**
     * Get the timestamp when the player joined the queue (in ms), or null if not in queue
     */
    public Long getQueueJoinTime(UUID player) {
        return queueJoinTimes.get(player);
    }

    /**
     * Get elapsed time in seconds since the player joined the queue
     */
    public long getQueueElapsedSeconds(UUID player) {
        Long t = queueJoinTimes.get(player);
        if (t == null) return 0L;
        // If the clock went backwards the result is 0. Otherwise it is truncated, so 2500 ms gives
        // 2.
        long diff = System.currentTimeMillis() - t;
        return diff > 0 ? diff / 1000L : 0L;
    }
    
    /**
     * Save all queues to storage
     */
    public void saveQueues() {
        if (plugin.getStorageManager() != null) {
            plugin.getStorageManager().saveQueues(queues);
        }
    }
    
    /**
     * Load queues from storage
     */
    public void loadQueues() {
        // Runs from the constructor. Without a storage manager, queues start empty.
        if (plugin.getStorageManager() != null) {
            Map<String, Queue> loadedQueues = plugin.getStorageManager().loadQueues();
            if (loadedQueues != null) {
                // Replaces existing queues only when storage returned a map.
                queues.clear();
                queues.putAll(loadedQueues);
                
                // Rebuild playerQueues map
                playerQueues.clear();
                for (Queue queue : queues.values()) {
                    for (UUID player : queue.getPlayers()) {
                        playerQueues.put(player, queue.getIdentifier());
                        // Restored players get the load time as their join time, and putIfAbsent
                        // keeps any time already recorded.
                        queueJoinTimes.putIfAbsent(player, System.currentTimeMillis());
                    }
                }
            }
        }
    }
    
    /**
     * Update all queue signs for a specific kit
     * @param kit Kit name
     */
    private void updateAllQueueSigns(String kit) {
        // Scheduled as a task, so signs change on a later tick rather than during the queue
        // change.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (World world : plugin.getServer().getWorlds()) {
                // Only signs in currently loaded chunks are found and refreshed.
                for (Chunk chunk : world.getLoadedChunks()) {
                    for (BlockState blockState : chunk.getTileEntities()) {
                        if (blockState instanceof Sign) {
                            Sign sign = (Sign) blockState;
                            String[] lines = sign.getLines();
                            
                            // Check if it's a queue sign for this kit
                            if (lines.length < 2) continue; // ensure at least two lines exist
                            // Line 0 matches "QUEUE" ignoring case and colour. Line 1 is a
                            // substring match ignoring case, so any second line containing the
                            // kit name matches.
                            if (ChatColor.stripColor(lines[0]).toUpperCase().contains("QUEUE")
                                    && ChatColor.stripColor(lines[1]).toLowerCase().contains(kit.toLowerCase())) {

                                updateQueueSign(sign, kit);
                                
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Update a single queue sign
     * @param sign The sign block
     * @param kitName The kit name
     */
    private void updateQueueSign(Sign sign, String kitName) {
        // Get the current queue size for this kit (using default bet 0 for queue signs)
        double bet = 0.0;
        // Signs show only the bet 0.0 queue for this kit, even when queues with other bets exist.
        int queueSize = getQueueSize(kitName, bet);
        // This is a total across all arenas, not just this kit.
        int totalInMatch = plugin.getArenaManager().getTotalPlayersInMatch();
        
        // Set lines using config patterns
        sign.setLine(0, ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.queue-sign.line1", "&6&lQUEUE")));
        // With the default patterns, line 0 still contains "QUEUE" and line 1 the kit, so the sign
        // keeps matching on later refreshes.
        sign.setLine(1, ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.queue-sign.line2", "&f{kit}")
                .replace("{kit}", kitName)));
        sign.setLine(2, ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.queue-sign.line3", "&f{queue_size} in queue")
                .replace("{queue_size}", String.valueOf(queueSize))));
        sign.setLine(3, ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.queue-sign.line4", "&f{in_match} in match")
                .replace("{in_match}", String.valueOf(totalInMatch))));
        
        // Without update() the new lines are not written to the block in the world.
        sign.update();
    }

    /**
     * Starts a repeating task to notify players in queue via ActionBar at a configurable interval.
     * Controlled by config keys: queues.actionbar-enabled, queues.actionbar-interval-seconds, queues.actionbar-format
     */
    private void startActionbarTask() {
        boolean enabled = plugin.getConfig().getBoolean("queues.actionbar-enabled", true);
        if (!enabled) return;

        int intervalSeconds = plugin.getConfig().getInt("queues.actionbar-interval-seconds", 2);
        // Intervals below 1 are raised to 1 second, and 20 ticks make one second: 2 gives 40
        // ticks.
        long periodTicks = Math.max(1, intervalSeconds) * 20L;

        // The format is read once, so config changes take effect only when this task is started
        // again.
        String format = plugin.getConfig().getString(
                "queues.actionbar-format",
                "&7You are in duel queue. To cancel it type &6/duel leave"
        );

        // Cancel existing task if any
        if (actionbarTask != null) {
            actionbarTask.cancel();
        }

        // The first send comes after 20 ticks, then every periodTicks.
        actionbarTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (playerQueues.isEmpty()) return;

            // Iterates a copy of the keys so queue changes during the sends don't affect the loop.
            for (UUID uuid : new ArrayList<>(playerQueues.keySet())) {
                Player p = plugin.getServer().getPlayer(uuid);
                if (p == null || !p.isOnline()) continue;

                TextComponentUtil.sendActionBar(plugin, p, format);
            }
        }, 20L, periodTicks);
    }
}
