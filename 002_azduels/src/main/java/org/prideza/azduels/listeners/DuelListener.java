/*
 * Ends duels when a participant dies or quits, always naming the opponent as the winner. When the
 * end countdown is turned off in config, it asks AzCustomArenaReset to reset the arena and sends
 * the winner to the lobby straight away. Otherwise it only calls endDuel. It also sends players
 * who need it back to the configured lobby on respawn. The suppressPearlTeleport set is shared
 * across handlers: a death adds the loser, and a delayed task, respawn or quit removes them. While
 * a player is in the set, the teleport handler cancels their ender-pearl teleports.
 */
package org.prideza.azduels.listeners;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Duel;

public class DuelListener implements Listener {
    
    private AzDuels plugin;
    /**
     * The set is backed by a ConcurrentHashMap, so adds, removes and contains calls need no
     * external locking. It holds only player UUIDs.
     */
    private final Set<UUID> suppressPearlTeleport = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    public DuelListener(AzDuels plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Duel duel = plugin.getDuelManager().getDuel(player.getUniqueId());
        
        // Only started, unfinished duels count here, so a death during the countdown or after the
        // result is ignored.
        if (duel == null || !duel.isStarted() || duel.isFinished()) return;
        
        // Clear drops and experience for duel deaths to prevent item loss
        event.getDrops().clear();
        event.setDroppedExp(0);
        
        // Prevent death message for cleaner experience
        event.setDeathMessage("");

        // Clear any existing titles
        player.sendTitle("", "");
        
        // The opponent of the dead player is the winner. The winner may be offline, so
        // winnerPlayer can be null, and every later use checks for that.
        UUID winner = duel.getOpponent(player.getUniqueId());
        Player winnerPlayer = Bukkit.getPlayer(winner);
        if (winnerPlayer != null) {
            // Instantly clear victory display to prevent sticking
            winnerPlayer.sendTitle("", "");
        }
        // The key defaults to true when it is missing from config.
        boolean endCountdownEnabled = plugin.getConfig().getBoolean("victory-defeat-titles.end-countdown.enabled", true);
        if (!endCountdownEnabled) {
            // The reset is requested before endDuel runs.
            resetArena(duel.getArena().getName());
            plugin.getDuelManager().endDuel(duel, winner);
            // Teleport winner to lobby after killing loser
            if (winnerPlayer != null && winnerPlayer.isOnline()) {
                plugin.getDuelManager().teleportPlayerToLobby(winnerPlayer);
            }
        } else {
            plugin.getDuelManager().endDuel(duel, winner);
        }
        // Suppress any pending pearl teleports for the loser due to respawn-late races
        suppressPearlTeleport.add(player.getUniqueId());
        // 200 ticks is 10 seconds at the standard 20 ticks per second. Respawning removes the
        // entry sooner.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            suppressPearlTeleport.remove(player.getUniqueId());
        }, 200L); // 10 seconds
        
        // These ELO amounts are only shown in the messages. No rating is changed in this method.
        int eloChange = plugin.getConfigManager().getEloWinChange();
        
        if (winnerPlayer != null) {
            Map<String, String> winPlaceholders = new HashMap<>();
            winPlaceholders.put("player", player.getName());
            winPlaceholders.put("elo", String.valueOf(eloChange));
            winnerPlayer.sendMessage(plugin.getLanguageManager().getMessage("duel.win", winPlaceholders));
        }
        
        Map<String, String> losePlaceholders = new HashMap<>();
        // The fallback text "opponent" is used when the winner is offline.
        losePlaceholders.put("player", winnerPlayer != null ? winnerPlayer.getName() : "opponent");
        losePlaceholders.put("elo", String.valueOf(plugin.getConfigManager().getEloLossChange()));
        player.sendMessage(plugin.getLanguageManager().getMessage("duel.lose", losePlaceholders));
    }
    
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        suppressPearlTeleport.remove(player.getUniqueId());
        
        // If the configured world is not loaded, the respawn location is left as the server chose
        // it.
        if (plugin.getDuelManager().shouldTeleportToLobby(player.getUniqueId())) {
            // Use lobby location as respawn point
            String worldName = plugin.getConfig().getString("lobby.world", "world");
            double x = plugin.getConfig().getDouble("lobby.x", 0);
            double y = plugin.getConfig().getDouble("lobby.y", 64);
            double z = plugin.getConfig().getDouble("lobby.z", 0);
            float yaw = (float) plugin.getConfig().getDouble("lobby.yaw", 0);
            float pitch = (float) plugin.getConfig().getDouble("lobby.pitch", 0);
            
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                Location lobbyLocation = new Location(world, x, y, z, yaw, pitch);
                event.setRespawnLocation(lobbyLocation);
            }
        }
    }
    
@EventHandler
public void onPlayerQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    // Clearing on quit stops the set from keeping UUIDs of players who have left.
    suppressPearlTeleport.remove(player.getUniqueId());
    Duel duel = plugin.getDuelManager().getDuel(player.getUniqueId());

    // Quitting an unfinished duel, even during the countdown, is a loss, and the opponent wins.
    if (duel == null || duel.isFinished()) return;

    UUID winner = duel.getOpponent(player.getUniqueId());
    boolean endCountdownEnabled = plugin.getConfig().getBoolean("victory-defeat-titles.end-countdown.enabled", true);
    if (!endCountdownEnabled) {
        resetArena(duel.getArena().getName());
        plugin.getDuelManager().endDuel(duel, winner);
    } else {
        plugin.getDuelManager().endDuel(duel, winner);
    }

    // The winner is looked up after endDuel. The message and the lobby teleport go out only if the
    // winner is still online.
    Player winnerPlayer = Bukkit.getPlayer(winner);
    if (winnerPlayer != null && winnerPlayer.isOnline()) {
        winnerPlayer.sendMessage(plugin.getLanguageManager().getMessage("duel.win-disconnect", "player", player.getName()));
        if (!endCountdownEnabled) {
            // With the end countdown on, this handler does not teleport the winner.
            plugin.getDuelManager().teleportPlayerToLobby(winnerPlayer);
        }
    }
}
    
/**
 * Calls getArenaManager, then getArena(name) and getSchematicManager, then resetArena(Arena,
 * Player) on the AzCustomArenaReset plugin, all by reflection. Any exception on the way (a missing
 * method, a missing class, a failed invoke) switches to running the console command "ar reset
 * <name>". A missing plugin or an unknown arena is only logged, with no fallback command.
 */
private void resetArena(String arenaName) {
        try {
            // Simple reflection-based integration with AzCustomArenaReset plugin
            Plugin arenaResetPlugin = Bukkit.getPluginManager().getPlugin("AzCustomArenaReset");
            if (arenaResetPlugin != null && arenaResetPlugin.isEnabled()) {
                // Get the arena manager
                Class<?> pluginClass = arenaResetPlugin.getClass();
                java.lang.reflect.Method getArenaManagerMethod = pluginClass.getMethod("getArenaManager");
                Object arenaManager = getArenaManagerMethod.invoke(arenaResetPlugin);
                
                // Look up the arena by name
                java.lang.reflect.Method getArenaMethod = arenaManager.getClass().getMethod("getArena", String.class);
                Object arena = getArenaMethod.invoke(arenaManager, arenaName);
                
                if (arena != null) {
                    // Get the getSchematicManager method
                    java.lang.reflect.Method getSchematicManagerMethod = pluginClass.getMethod("getSchematicManager");
                    Object schematicManager = getSchematicManagerMethod.invoke(arenaResetPlugin);
                    
                    // Use fully qualified Arena class
                    java.lang.reflect.Method resetArenaMethod = schematicManager.getClass().getMethod("resetArena", 
                        Class.forName("org.prideza.data.Arena"), 
                        org.bukkit.entity.Player.class);
                    // A null player is passed as the second argument, so no player is tied to the
                    // reset.
                    resetArenaMethod.invoke(schematicManager, arena, null);
                    plugin.getLogger().info("Arena '" + arenaName + "' reset initiated via AzCustomArenaReset API");
                } else {
                    plugin.getLogger().warning("Arena '" + arenaName + "' not found in AzCustomArenaReset plugin");
                }
            } else {
                plugin.getLogger().warning("AzCustomArenaReset plugin not available for arena reset");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to reset arena '" + arenaName + "' via AzCustomArenaReset API: " + e.getMessage());
            // Fallback to command if API fails
            try {
                if (Bukkit.getPluginManager().getPlugin("AzCustomArenaReset") != null) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ar reset " + arenaName);
                }
            } catch (Exception fallbackException) {
                plugin.getLogger().severe("Arena reset fallback also failed: " + fallbackException.getMessage());
            }
        }
    }
    
    /**
     * Only ender-pearl teleports are checked. Commands, plugins and other causes pass through
     * unchanged.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // If a queued/thrown ender pearl teleports a player after death/respawn, suppress it
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            Player player = event.getPlayer();
            if (suppressPearlTeleport.contains(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }
}
