package org.prideza.AzDuels.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.BettingManager;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;

/**
 * Main listener for duel events
 */
public class DuelEventListener implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;
    private final BettingManager bettingManager;

    public DuelEventListener(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
        this.bettingManager = plugin.getBettingManager();
    }

    /**
     * Handles deaths of players in a 1v1 duel only; party duels go through their own listener.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player deadPlayer = event.getEntity();
        Player killer = deadPlayer.getKiller();

        // Check if player is in a duel
        if (!duelManager.isPlayerInDuel(deadPlayer.getUniqueId())) {
            return;
        }

        Duel duel = findDuelByPlayer(deadPlayer.getUniqueId());
        if (duel == null) {
            return;
        }

        // Determine winner and loser
        UUID opponentId = duel.getOpponent(deadPlayer.getUniqueId());
        Player opponent = Bukkit.getPlayer(opponentId);

        if (opponent == null) {
            // Opponent is offline: log it and stop handling this death
            plugin.getLogger().warning("Opponent is offline during duel, ending duel.");
            // Returning here leaves the drops, dropped exp and vanilla death message untouched,
            // and endDuel is not called for this death.
            return;
        }

        // The winner is always the surviving opponent, whoever landed the killing blow.
        Player winner = opponent;
        Player loser = deadPlayer;

        // If killed by someone other than the opponent, opponent still wins
        if (killer != null && !killer.equals(opponent)) {
            winner = opponent;
            loser = deadPlayer;
        }

        // A null message stops the vanilla broadcast; the death message manager sends its own.
        event.setDeathMessage(null); // We'll handle death message

        Player victim = event.getEntity();
        Player attacker = victim.getKiller();

        if (attacker != null) {
            // Player died in PvP
            plugin.getStatsManager().addKill(attacker);
            plugin.getDeathMessageManager().handlePvPDeath(victim, attacker, duel);
        } else {
            // Player died naturally (fell, mob, etc.)
            plugin.getDeathMessageManager().handleNaturalDeath(victim, duel);
        }

        // Prevent items from dropping in duel
        event.getDrops().clear();
        event.setDroppedExp(0);

        if (duel.isRoundBased() && !duel.isMatchComplete()) {
            // Player still has rounds left, prepare for next round
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (deadPlayer.isOnline() && duelManager.isPlayerInDuel(deadPlayer.getUniqueId())) {
                    // Change player to spectator mode for the round break
                    deadPlayer.setGameMode(GameMode.SPECTATOR);
                    deadPlayer.sendMessage(ChatColor.YELLOW + "You are now in spectator mode until the next round starts.");

                    // Teleport to the opponent
                    if (opponent.isOnline()) {
                        // The opponent here is the one looked up when the death happened.
                        deadPlayer.teleport(opponent.getLocation());
                    }
                }
            }, 1L);
        }

        // Handle duel completion
        duelManager.endDuel(duel.getDuelId(), winner, loser);

        // If match is complete, process payout
        if (duel.isMatchComplete()) {
            // endDuel is called for every duel death and scores the round first, so the payout
            // sees the final score.
            bettingManager.processPayout(duel);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Check if player is in a duel
        if (!duelManager.isPlayerInDuel(player.getUniqueId())) {
            return;
        }

        Duel duel = findDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        // Player left the game, opponent wins
        UUID opponentId = duel.getOpponent(player.getUniqueId());
        Player opponent = Bukkit.getPlayer(opponentId);

        // The forfeit, payout and endDuel happen only if the opponent is online. If both are gone,
        // nothing is done here.
        if (opponent != null) {
            opponent.sendMessage(ChatColor.YELLOW + player.getName() + " left the game. You win by forfeit!");

            // End duel; quitting counts as a leave
            plugin.getPunishmentManager().handleDuelLeave(player);
            duelManager.endDuel(duel.getDuelId(), opponent, player);

            // Process payout
            bettingManager.processPayout(duel);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        if (!duelManager.isPlayerInDuel(player.getUniqueId())) {
            return;
        }

        Duel duel = findDuelByPlayer(player.getUniqueId());
        // Fallback order is arena center, then spawn1, then the spawn of the player's current
        // world.
        if (duel == null || duel.getArenaName() == null) {
            // If duel is over or arena is null, respawn at default location
            event.setRespawnLocation(player.getWorld().getSpawnLocation());
            return;
        }

        // Get the arena to find the spawn location
        Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
        if (arena == null) {
            // If arena doesn't exist, respawn at world spawn
            event.setRespawnLocation(player.getWorld().getSpawnLocation());
            return;
        }

        // Check if arena has a center point for spectator placement
        if (arena.getCenter() != null) {
            // Respawn at center of the arena for spectating
            event.setRespawnLocation(arena.getCenter());
        } else if (arena.getSpawn1() != null) {
            // Fallback to spawn1 if center isn't set
            event.setRespawnLocation(arena.getSpawn1());
        } else {
            // If no spawn locations are set, respawn at world spawn
            event.setRespawnLocation(player.getWorld().getSpawnLocation());
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (!duelManager.isPlayerInDuel(player.getUniqueId())) {
            return;
        }

        // Check if movement is restricted (e.g., during countdown)
        if (duelManager.isMovementRestricted(player.getUniqueId())) {
            // Only X/Y/Z are compared, so turning the head (yaw/pitch) is still allowed while
            // movement is restricted.
            if (event.getFrom().getX() != event.getTo().getX() ||
                    event.getFrom().getY() != event.getTo().getY() ||
                    event.getFrom().getZ() != event.getTo().getZ()) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Player-on-player hits; for arrows and other projectiles the player who shot them is the
        // attacker.
        Entity damager = event.getDamager();
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            damager = (Player) ((Projectile) damager).getShooter();
        }
        if (!(event.getEntity() instanceof Player) || !(damager instanceof Player)) {
            return;
        }

        Player victim = (Player) event.getEntity();
        Player attacker = (Player) damager;

        // Check if PvP is restricted
        if (duelManager.isPvpRestricted(victim.getUniqueId()) ||
                duelManager.isPvpRestricted(attacker.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Check if both players are in duels (should be opponents)
        if (duelManager.isPlayerInDuel(victim.getUniqueId()) &&
                duelManager.isPlayerInDuel(attacker.getUniqueId())) {
            Duel victimDuel = duelManager.getDuelByPlayer(victim.getUniqueId());
            Duel attackerDuel = duelManager.getDuelByPlayer(attacker.getUniqueId());

            // Cancels hits between players in different duels. A hit between a duel player and
            // someone outside any duel is not cancelled here.
            if (victimDuel != null && attackerDuel != null &&
                    !victimDuel.getDuelId().equals(attackerDuel.getDuelId())) {
                // Players are not in the same duel, cancel damage
                event.setCancelled(true);
            }
        }
    }

    /**
     * Thin wrapper over the duel manager lookup.
     */
    private Duel findDuelByPlayer(UUID playerId) {
        return duelManager.getDuelByPlayer(playerId);
    }

}
