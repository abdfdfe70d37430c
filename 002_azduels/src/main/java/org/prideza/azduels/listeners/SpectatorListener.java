/*
 * Applies spectator rules by checking each event's player with DuelManager.isSpectating and
 * cancelling the event for spectators. A right-click with a bed runs the same command as typing
 * duel leave spectate, so leaving takes one path. For hits, the shooter of a projectile counts as
 * the damager, so spectators cannot hit with arrows either. On quit, the player is removed from
 * the duel they watched and their saved inventory is restored.
 */
package org.prideza.azduels.listeners;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Duel;
import org.prideza.azduels.utils.CompatUtil;

/**
 * Spectators: the bed in slot 8 leaves spectating as /duel leave spectate does; they cannot build,
 * drop, pick up or hit; one who quits leaves the duel's spectators.
 */
public class SpectatorListener implements Listener {

    private final AzDuels plugin;

    public SpectatorListener(AzDuels plugin) {
        this.plugin = plugin;
    }

    /**
     * A single UUID lookup shared by every handler below.
     */
    private boolean isSpectating(Player player) {
        return plugin.getDuelManager().isSpectating(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The cheap item checks come before the manager lookup; CompatUtil.isBed decides which
        // materials count as a bed.
        if (event.getItem() == null || !CompatUtil.isBed(event.getItem().getType()) || !isSpectating(player)) {
            return;
        }
        // Left clicks and physical actions with a bed pass through unchanged.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // The cancel stops the bed from being placed or used; performCommand then runs the command
        // as the player, so /duel's own checks apply.
        event.setCancelled(true);
        player.performCommand("duel leave spectate");
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (isSpectating(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isSpectating(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isSpectating(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent event) {
        if (isSpectating(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // When a player shot the projectile, the player becomes the damager; other projectiles
        // stay as they are and are never cancelled here.
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            damager = (Player) ((Projectile) damager).getShooter();
        }
        // Only the attacker is checked, so a spectator who is hit is not protected by this
        // handler.
        if (damager instanceof Player && isSpectating((Player) damager)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Null when the player was not watching a duel.
        Duel duel = plugin.getDuelManager().getSpectatingDuel(id);
        // The inventory restore after this block runs on every quit, spectating or not.
        if (duel != null) {
            duel.removeSpectator(id);
        }
        // What the spectator held before spectating goes back, so it is kept with the player.
        plugin.getDuelManager().restoreSpectatorInventory(event.getPlayer());
    }
}
