package org.prideza.azduels.listeners;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Duel;

public class PvPListener implements Listener {
    
    private final AzDuels plugin;
    
    public PvPListener(AzDuels plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGHEST priority, so the setCancelled(false) at the end overrides cancellations from
     * lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Get the entity being damaged
        Entity victimEntity = event.getEntity();
        if (!(victimEntity instanceof Player)) {
            return; // Only handle Player vs Player
        }
        
        Player victim = (Player) victimEntity;
        
        // Get the damager - handle direct attacks and projectiles
        Player damager = null;
        Entity damagerEntity = event.getDamager();
        
        if (damagerEntity instanceof Player) {
            // Direct player attack
            damager = (Player) damagerEntity;
        } else if (damagerEntity instanceof Projectile) {
            // Projectile attack - get shooter
            Projectile projectile = (Projectile) damagerEntity;
            // A projectile counts as the shooter's attack. Shots from non-player sources are
            // ignored.
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player) {
                damager = (Player) source;
            }
        }
        
        if (damager == null) {
            return; // No valid player attacker found
        }
        
        UUID victimUUID = victim.getUniqueId();
        UUID damagerUUID = damager.getUniqueId();
        
        // Check if either player is in spectator mode
        if (plugin.getDuelManager().isSpectating(victimUUID) || 
            plugin.getDuelManager().isSpectating(damagerUUID)) {
            event.setCancelled(true); // Prevent any PvP involving spectators
            return;
        }
        
        // Check if victim is in an active duel
        Duel duel = plugin.getDuelManager().getDuel(victimUUID);
        // Only the victim's duel is checked. Outsiders hitting a duelist leave the event as it is.
        if (duel == null || !duel.isActive()) {
            return; // Not in an active duel
        }
        
        // Check if damager is also in the same duel (and not just any player)
        if (!duel.hasPlayer(damagerUUID)) {
            return; // Leave damage from non-participants untouched
        }
        
        // Both players must be inside the arena borders when corners are set
        boolean withinBorders = true;
        try {
            if (duel.getArena() != null && duel.getArena().hasCorners()) {
                boolean victimInside = duel.getArena().isWithinBorders(victim.getLocation());
                boolean damagerInside = duel.getArena().isWithinBorders(damager.getLocation());
                withinBorders = victimInside && damagerInside;
            }
        } catch (Exception e) {
            // If the border check fails, allow damage for duel participants
            withinBorders = true;
        }
        
        if (!withinBorders) {
            event.setCancelled(true);
            return;
        }
        
        // Explicitly allow PvP damage (in case another plugin cancelled it)
        event.setCancelled(false);
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return; // Only handle player damage
        }
        
        Player player = (Player) event.getEntity();
        
        // Check if player is in a duel and if duel is active
        Duel duel = plugin.getDuelManager().getDuel(player.getUniqueId());
        // EntityDamageByEntityEvent is a subtype of EntityDamageEvent, so PvP hits pass through
        // here too. The two handlers never conflict: this one only cancels inactive duels, and the
        // other only allows damage in active ones.
        if (duel == null) {
            return; // Not in a duel, allow normal damage
        }
        
        // If player is in a duel but duel is NOT active, block all damage
        if (!duel.isActive()) {
            event.setCancelled(true);
        }
    }
}
