package org.prideza.AzDuels.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Duel;

/**
 * Manages spectator mode for duels - allows players to watch a duel in GameMode.SPECTATOR.
 */
public class SpectatorManager implements Listener {
    
    /**
     * All three maps are keyed by the spectator's UUID and are filled and emptied together. A
     * player counts as spectating only while present in spectators.
     */
    private final AzDuels plugin;
    private final Map<UUID, UUID> spectators; // Player -> Duel ID they're spectating
    private final Map<UUID, GameMode> originalGameModes; // Store original gamemodes
    private final Map<UUID, Location> originalLocations; // Store original locations
    
    public SpectatorManager(AzDuels plugin) {
        this.plugin = plugin;
        this.spectators = new ConcurrentHashMap<>();
        this.originalGameModes = new ConcurrentHashMap<>();
        this.originalLocations = new ConcurrentHashMap<>();
        
        // Register event listener
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Start spectating a duel
     */
    public boolean startSpectating(Player spectator, Player targetPlayer) {
        if (spectator == null || targetPlayer == null) {
            return false;
        }
        
        // Check if already spectating
        if (isSpectating(spectator)) {
            spectator.sendMessage("§cYou are already spectating a duel!");
            return false;
        }
        
        // Check if spectator is in a duel
        if (plugin.getDuelManager().isPlayerInDuel(spectator.getUniqueId())) {
            spectator.sendMessage("§cYou cannot spectate while in a duel!");
            return false;
        }
        
        // Check if target is in a duel
        if (!plugin.getDuelManager().isPlayerInDuel(targetPlayer.getUniqueId())) {
            spectator.sendMessage("§c" + targetPlayer.getName() + " is not in a duel!");
            return false;
        }
        
        // Get the duel
        Duel duel = plugin.getDuelManager().getDuelByPlayer(targetPlayer.getUniqueId());
        if (duel == null) {
            spectator.sendMessage("§cCould not find the duel!");
            return false;
        }
        
        // Check if spectating is allowed
        if (!plugin.getConfig().getBoolean("spectator.enabled", true)) {
            spectator.sendMessage("§cSpectating is currently disabled!");
            return false;
        }
        
        // Store original gamemode and location
        originalGameModes.put(spectator.getUniqueId(), spectator.getGameMode());
        originalLocations.put(spectator.getUniqueId(), spectator.getLocation());
        
        // Set spectator mode and teleport to the target player
        spectator.setGameMode(GameMode.SPECTATOR);
        spectator.teleport(targetPlayer.getLocation());
        
        // Add to spectators
        spectators.put(spectator.getUniqueId(), duel.getDuelId());
        
        spectator.sendMessage("§aYou are now spectating " + targetPlayer.getName() + "'s duel!");
        spectator.sendMessage("§7Use /duel spectate stop to stop spectating.");
        
        return true;
    }
    
    /**
     * Stop spectating
     */
    public boolean stopSpectating(Player spectator) {
        if (spectator == null || !isSpectating(spectator)) {
            return false;
        }
        
        UUID spectatorId = spectator.getUniqueId();
        
        // Restore original gamemode
        GameMode originalMode = originalGameModes.remove(spectatorId);
        if (originalMode != null) {
            spectator.setGameMode(originalMode);
        } else {
            // With no saved mode the player is put in SURVIVAL.
            spectator.setGameMode(GameMode.SURVIVAL);
        }
        
        // Restore original location
        Location originalLocation = originalLocations.remove(spectatorId);
        if (originalLocation != null) {
            spectator.teleport(originalLocation);
        }
        
        // Remove from spectators
        spectators.remove(spectatorId);
        
        spectator.sendMessage("§aYou are no longer spectating.");
        return true;
    }
    
    /**
     * Check if a player is spectating
     */
    public boolean isSpectating(Player player) {
        return player != null && spectators.containsKey(player.getUniqueId());
    }
    
    /**
     * Get the duel ID a player is spectating
     */
    public UUID getSpectatingDuel(Player spectator) {
        if (spectator == null) {
            return null;
        }
        return spectators.get(spectator.getUniqueId());
    }
    
    /**
     * Remove all spectators from a duel (when duel ends)
     */
    public void removeSpectatorsFromDuel(UUID duelId) {
        // Get all spectators of this duel
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : spectators.entrySet()) {
            if (entry.getValue().equals(duelId)) {
                toRemove.add(entry.getKey());
            }
        }
        
        // Stop spectating for each
        for (UUID spectatorId : toRemove) {
            Player spectator = plugin.getServer().getPlayer(spectatorId);
            if (spectator != null && spectator.isOnline()) {
                stopSpectating(spectator);
                spectator.sendMessage("§7The duel you were spectating has ended.");
            } else {
                // Clean up if player is offline
                spectators.remove(spectatorId);
                originalGameModes.remove(spectatorId);
                originalLocations.remove(spectatorId);
            }
        }
    }
    
    /**
     * Get all spectators for a specific duel
     */
    public List<UUID> getSpectatorsOfDuel(UUID duelId) {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : spectators.entrySet()) {
            if (entry.getValue().equals(duelId)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * Get all spectators for a specific duel as Player objects
     */
    public List<Player> getSpectators(Duel duel) {
        List<Player> result = new ArrayList<>();
        if (duel == null) {
            return result;
        }
        
        for (Map.Entry<UUID, UUID> entry : spectators.entrySet()) {
            if (entry.getValue().equals(duel.getDuelId())) {
                Player spectator = plugin.getServer().getPlayer(entry.getKey());
                if (spectator != null && spectator.isOnline()) {
                    result.add(spectator);
                }
            }
        }
        return result;
    }
    
    /**
     * Prevent spectators from interacting with the world
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (isSpectating(player)) {
            // Every interaction by a spectator is cancelled, not only block use.
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevent spectators from dealing damage
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct hits match, because the damager of a projectile hit is the projectile
        // entity, not a Player.
        if (event.getDamager() instanceof Player) {
            Player damager = (Player) event.getDamager();
            if (isSpectating(damager)) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Clean up when player quits
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (isSpectating(player)) {
            // Restores the saved game mode and location, so the player rejoins as before spectating
            stopSpectating(player);
        }
    }
    
    /**
     * Clean up all spectators
     */
    public void cleanup() {
        // Stop all spectators
        List<UUID> allSpectators = new ArrayList<>(spectators.keySet());
        for (UUID spectatorId : allSpectators) {
            Player spectator = plugin.getServer().getPlayer(spectatorId);
            if (spectator != null && spectator.isOnline()) {
                stopSpectating(spectator);
            }
        }
        
        // Clear all data
        spectators.clear();
        originalGameModes.clear();
        originalLocations.clear();
    }
}
