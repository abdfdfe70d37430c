package org.prideza.AzDuels.listeners;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.PartyDuelManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.PartyDuel;
import org.prideza.AzDuels.utils.MessageUtils;

public class PartyDuelListener implements Listener {

    private final AzDuels plugin;
    private final PartyDuelManager partyDuelManager;

    // Commands that are blocked during party duels
    private final List<String> blockedCommands = Arrays.asList(
            "spawn", "home", "sethome", "tp", "teleport",
            "tpa", "tpaccept", "tpdeny", "warp", "back",
            "lobby", "hub", "quit", "leave"
    );

    public PartyDuelListener(AzDuels plugin) {
        this.plugin = plugin;
        this.partyDuelManager = plugin.getPartyDuelManager();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        if (partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            // Clear drops and experience, and keep the inventory: the next round's kit or the
            // restore at the end is given within this event.
            event.getDrops().clear();
            event.setDroppedExp(0);
            event.setKeepInventory(true);

            Player killer = null;
            if (player.getKiller() != null) {
                killer = player.getKiller();
            }

            // killer stays null when the death was not caused by a player.
            partyDuelManager.handlePlayerDeath(player, killer);

            // Suppress the vanilla death message
            event.setDeathMessage(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        if (partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            // Teleport to arena center/spawn
            PartyDuel duel = partyDuelManager.getPartyDuelByPlayer(player.getUniqueId());
            if (duel != null && duel.getArenaName() != null) {
                Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
                // If the arena has neither a center nor spawn1, the respawn location the server
                // chose is kept.
                if (arena != null) {
                    if (arena.getCenter() != null) {
                        event.setRespawnLocation(arena.getCenter());
                    } else if (arena.getSpawn1() != null) {
                        event.setRespawnLocation(arena.getSpawn1());
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        if (partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            partyDuelManager.handlePlayerQuit(player);
        }
    }

    /**
     * MONITOR is the last priority, so a cancel here overrides every earlier listener's decision.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // For arrows and other projectiles the player who shot them is the attacker.
        Entity damager = event.getDamager();
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            damager = (Player) ((Projectile) damager).getShooter();
        }
        if (!(event.getEntity() instanceof Player) || !(damager instanceof Player)) {
            return;
        }

        Player victim = (Player) event.getEntity();
        Player attacker = (Player) damager;

        // Check if both players are in the same party duel
        if (partyDuelManager.isPlayerInPartyDuel(victim.getUniqueId()) &&
                partyDuelManager.isPlayerInPartyDuel(attacker.getUniqueId())) {

            PartyDuel victimDuel = partyDuelManager.getPartyDuelByPlayer(victim.getUniqueId());
            PartyDuel attackerDuel = partyDuelManager.getPartyDuelByPlayer(attacker.getUniqueId());

            // Any two players in the same party duel may hit each other, including players on the
            // same side, once the countdown is over.
            if (victimDuel != null && attackerDuel != null &&
                    victimDuel.getDuelId().equals(attackerDuel.getDuelId())) {
                // Both in the same party duel - allow damage unless PvP is still restricted
                if (partyDuelManager.isPvpRestricted(victim.getUniqueId()) ||
                        partyDuelManager.isPvpRestricted(attacker.getUniqueId())) {
                    event.setCancelled(true);
                }
                return;
            }
        }

        // Otherwise block any damage involving a party duel player
        if (partyDuelManager.isPlayerInPartyDuel(victim.getUniqueId()) ||
                partyDuelManager.isPlayerInPartyDuel(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (!partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            return;
        }

        // Example: "/PD leave" becomes "pd leave", giving the base command "pd".
        String command = event.getMessage().toLowerCase().substring(1); // Remove '/'
        String[] args = command.split(" ");
        String baseCommand = args[0];

        // Check if command is blocked
        if (blockedCommands.contains(baseCommand)) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You cannot use this command during a party duel!");
            return;
        }

        // Check for /partyduel commands (allow party duel commands and /leavefight)
        if (baseCommand.equals("partyduel") || baseCommand.equals("pd") ||
                baseCommand.equals("pduel") || baseCommand.equals("leavefight")) {
            return; // Allow party duel commands
        }

        // Check for admin commands
        if (player.hasPermission("azduels.admin")) {
            // These admin aliases pass only with the azduels.admin permission.
            if (baseCommand.equals("dueladmin") || baseCommand.equals("da") ||
                    baseCommand.equals("dueladm")) {
                return; // Allow admin commands
            }
        }

        // Block all other commands
        PartyDuel duel = partyDuelManager.getPartyDuelByPlayer(player.getUniqueId());
        if (duel != null) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You cannot use commands during an active party duel!");
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // During the countdown only X/Y/Z changes are stopped; turning the head stays allowed.
        if (partyDuelManager.isMovementRestricted(event.getPlayer().getUniqueId()) &&
                (event.getFrom().getX() != event.getTo().getX() ||
                event.getFrom().getY() != event.getTo().getY() ||
                event.getFrom().getZ() != event.getTo().getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        if (!partyDuelManager.isPlayerInPartyDuel(player.getUniqueId())) {
            return;
        }

        // Block teleportation during party duel (except plugin teleports)
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return; // Allow plugin teleports
        }

        event.setCancelled(true);
        MessageUtils.sendError(player, "You cannot teleport during a party duel!");
    }
}
