/*
 * Tracks players in free-for-all arenas. Joining saves a snapshot of the player's location,
 * inventory, armor, health and food, sends them to the arena spawn with the arena's bound kit, and
 * leaving restores that snapshot. Membership is kept twice, as arena name to player IDs and player
 * ID to arena name, and each join, leave and cleanup updates both so they stay in step. Deaths
 * reported through handlePlayerDeath count kills and deaths, give config-driven rewards to a
 * killer who is in FFA, and schedule a respawn that teleports and re-kits the player. An arena's
 * member set and recorded kit are dropped when its last player goes.
 */
package org.prideza.AzDuels.managers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.utils.MessageUtils;

public class FFAManager {

    private final AzDuels plugin;

    private final ArenaManager arenaManager;

    private final KitManager kitManager;

    /**
     * Arena name to the IDs of its players; an entry exists only while the arena has at least one
     * player.
     */
    private final Map<String, Set<UUID>> ffaPlayers = new ConcurrentHashMap<>();

    /**
     * Reverse index of ffaPlayers; being a key here is what isPlayerInFFA treats as being in FFA.
     */
    private final Map<UUID, String> playerArenas = new ConcurrentHashMap<>();

    /**
     * Kit recorded per arena at join time, used for respawns and the rekit reward; removed
     * together with the arena's member set.
     */
    private final Map<String, String> arenaKits = new ConcurrentHashMap<>();

    /**
     * Snapshot taken on join and consumed by restorePlayerState on leave.
     */
    private final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();

    /**
     * Per-session stats, reset to zero (kills, deaths) or now (join time) on each join and removed
     * on leave or cleanup.
     */
    private final Map<UUID, Integer> playerKills = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerDeaths = new ConcurrentHashMap<>();
    private final Map<UUID, Long> playerJoinTimes = new ConcurrentHashMap<>();

    public FFAManager(AzDuels plugin) {
        this.plugin = plugin;
        this.arenaManager = plugin.getArenaManager();
        this.kitManager = plugin.getKitManager();
    }

    public List<Arena> getAvailableFFAArenas() {
        List<Arena> ffaArenas = new ArrayList<>();
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.getType() == Arena.ArenaType.FFA) {
                ffaArenas.add(arena);
            }
        }
        return ffaArenas;
    }

    public boolean joinFFA(Player player, String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null || arena.getType() != Arena.ArenaType.FFA) {
            MessageUtils.sendError(player, "Arena not found or not an FFA arena!");
            return false;
        }

        if (isPlayerInFFA(player.getUniqueId())) {
            MessageUtils.sendError(player, "You are already in an FFA match!");
            return false;
        }

        // The snapshot is taken before the teleport and kit below, so it holds the player's
        // pre-join location and items.
        savePlayerState(player);

        // The player is added before the join broadcast, so the joining player also receives it
        // and the count includes them.
        ffaPlayers.computeIfAbsent(arenaName, k -> new HashSet<>()).add(player.getUniqueId());
        playerArenas.put(player.getUniqueId(), arenaName);
        playerKills.put(player.getUniqueId(), 0);
        playerDeaths.put(player.getUniqueId(), 0);
        playerJoinTimes.put(player.getUniqueId(), System.currentTimeMillis());

        Location spawnLocation = getRandomSpawnLocation(arena);
        player.teleport(spawnLocation);

        // The arena kit is recorded only when the bound kit name is non-empty; otherwise the
        // player keeps the items they joined with and respawns get no kit.
        String kitName = arena.getBoundKit();
        if (kitName != null && !kitName.isEmpty()) {
            kitManager.applyKit(player, kitName);
            arenaKits.put(arenaName, kitName);
        }

        plugin.getScoreboardManager().setFFAScoreboard(player);
        plugin.getTabManager().setFFATab(player);

        MessageUtils.sendSuccess(player, "Joined FFA arena: " + arenaName);
        broadcastToArena(arenaName, player.getName() + " joined the FFA! (" + getPlayerCount(arenaName) + " players)");
        return true;
    }

    public void leaveFFA(Player player) {
        UUID playerId = player.getUniqueId();
        String arenaName = playerArenas.get(playerId);

        if (arenaName == null) {
            return;
        }

        // The set reference is kept after removal so the remaining count can be used for the
        // broadcast below.
        Set<UUID> players = ffaPlayers.get(arenaName);
        if (players != null) {
            players.remove(playerId);
            if (players.isEmpty()) {
                ffaPlayers.remove(arenaName);
                arenaKits.remove(arenaName);
            }
        }

        playerArenas.remove(playerId);
        playerKills.remove(playerId);
        playerDeaths.remove(playerId);
        playerJoinTimes.remove(playerId);

        // Restores and discards the saved snapshot; with no snapshot the player stays where they
        // are with their current items.
        restorePlayerState(player);

        plugin.getScoreboardManager().setLobbyScoreboard(player);
        plugin.getTabManager().setLobbyTab(player);

        MessageUtils.sendSuccess(player, "Left FFA arena: " + arenaName);

        // The leaving player was already removed from the set, so they do not get this broadcast,
        // and nothing is sent when the arena emptied.
        if (players != null && !players.isEmpty()) {
            broadcastToArena(arenaName, player.getName() + " left the FFA! (" + players.size() + " players)");
        }
    }

    public void handlePlayerDeath(Player player, Player killer) {
        UUID playerId = player.getUniqueId();
        String arenaName = playerArenas.get(playerId);

        if (arenaName == null) {
            return;
        }

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            return;
        }

        // The killer qualifies if they are in any FFA arena; the rewards use the kit recorded for
        // the victim's arena.
        if (killer != null && isPlayerInFFA(killer.getUniqueId())) {
            handleKillRewards(killer, arenaName);
        }

        // The delay is in seconds and is turned into server ticks at 20 per second, e.g. the
        // default 3 gives 60 ticks.
        int respawnDelay = plugin.getConfig().getInt("ffa.default-settings.respawn.delay", 3);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Checked when the task runs, so a player who logged off or left FFA during the
                // delay is not pulled back.
                if (player.isOnline() && isPlayerInFFA(playerId)) {
                    Location spawnLocation = getRandomSpawnLocation(arena);
                    player.teleport(spawnLocation);

                    String kitName = arenaKits.get(arenaName);
                    if (kitName != null) {
                        kitManager.applyKit(player, kitName);
                    }

                    MessageUtils.sendNeutral(player, "Respawned in FFA arena!");
                }
            }
        }.runTaskLater(plugin, respawnDelay * 20L);

        // Counters are updated right away, before the scheduled respawn runs.
        playerDeaths.put(player.getUniqueId(), playerDeaths.getOrDefault(player.getUniqueId(), 0) + 1);
        if (killer != null && isPlayerInFFA(killer.getUniqueId())) {
            playerKills.put(killer.getUniqueId(), playerKills.getOrDefault(killer.getUniqueId(), 0) + 1);
        }

        if (killer != null && isPlayerInFFA(killer.getUniqueId())) {
            broadcastToArena(arenaName, killer.getName() + " killed " + player.getName() + "!");
        } else {
            broadcastToArena(arenaName, player.getName() + " died!");
        }
    }

    /**
     * Each reward has its own config switch, and all of them are on when the keys are missing.
     */
    private void handleKillRewards(Player killer, String arenaName) {
        if (!plugin.getConfig().getBoolean("ffa.default-settings.kill-rewards.enabled", true)) {
            return;
        }

        if (plugin.getConfig().getBoolean("ffa.default-settings.kill-rewards.heal", true)) {
            killer.setHealth(killer.getMaxHealth());
        }

        if (plugin.getConfig().getBoolean("ffa.default-settings.kill-rewards.feed", true)) {
            // Sets food and saturation to 20, the usual full food bar.
            killer.setFoodLevel(20);
            killer.setSaturation(20.0f);
        }

        if (plugin.getConfig().getBoolean("ffa.default-settings.kill-rewards.rekit", true)) {
            String kitName = arenaKits.get(arenaName);
            if (kitName != null) {
                kitManager.applyKit(killer, kitName);
            }
        }

        // Money is paid only when it is above zero and the economy manager reports enabled; the
        // default is 10.0.
        double moneyReward = plugin.getConfig().getDouble("ffa.default-settings.kill-rewards.money", 10.0);
        if (moneyReward > 0 && plugin.getEconomyManager().isEnabled()) {
            plugin.getEconomyManager().depositMoney(killer, moneyReward);
            String formattedReward = plugin.getEconomyManager().formatMoney(moneyReward);
            MessageUtils.sendSuccess(killer, "You earned " + formattedReward + " for the kill!");
        }

        // Experience points are added through giveExp, 5 by default; zero or negative skips it.
        int expReward = plugin.getConfig().getInt("ffa.default-settings.kill-rewards.experience", 5);
        if (expReward > 0) {
            killer.giveExp(expReward);
        }
    }

    public boolean isPlayerInFFA(UUID playerId) {
        return playerArenas.containsKey(playerId);
    }

    public String getPlayerArena(UUID playerId) {
        return playerArenas.get(playerId);
    }

    /**
     * Resolves the stored arena name through the arena manager; null when the player is not in FFA
     * or the arena is no longer known.
     */
    public Arena getPlayerArena(Player player) {
        String arenaName = getPlayerArena(player.getUniqueId());
        return arenaName != null ? arenaManager.getArena(arenaName) : null;
    }

    public int getArenaPlayerCount(String arenaName) {
        return getPlayerCount(arenaName);
    }

    public int getPlayerKills(Player player) {
        return playerKills.getOrDefault(player.getUniqueId(), 0);
    }

    public int getPlayerDeaths(Player player) {
        return playerDeaths.getOrDefault(player.getUniqueId(), 0);
    }

    public String getArenaKit(String arenaName) {
        return arenaKits.get(arenaName);
    }

    public long getPlayerJoinTime(Player player) {
        return playerJoinTimes.getOrDefault(player.getUniqueId(), 0L);
    }

    public boolean isPlayerInFFA(Player player) {
        return isPlayerInFFA(player.getUniqueId());
    }

    public int getPlayerCount(String arenaName) {
        Set<UUID> players = ffaPlayers.get(arenaName);
        return players != null ? players.size() : 0;
    }

    /**
     * Returns the stored member set itself when the arena has players, and otherwise a new empty
     * set that is not stored.
     */
    public Set<UUID> getPlayersInArena(String arenaName) {
        return ffaPlayers.getOrDefault(arenaName, new HashSet<>());
    }

    private void broadcastToArena(String arenaName, String message) {
        Set<UUID> players = ffaPlayers.get(arenaName);
        if (players != null) {
            for (UUID playerId : players) {
                // Members who are offline or cannot be resolved are skipped without being removed.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    MessageUtils.sendNeutral(player, message);
                }
            }
        }
    }

    /**
     * FFA arenas always get spawn1, which may be null. Other arenas pick uniformly among whichever
     * of spawn1, spawn2 and center are set; with spawn1 and center set the list has two entries
     * and nextInt(2) picks index 0 or 1.
     */
    public Location getRandomSpawnLocation(Arena arena) {
        if (arena.getType() == Arena.ArenaType.FFA) {
            if (arena.getSpawn1() != null) {
                return arena.getSpawn1();
            }
        } else {
            List<Location> spawns = new ArrayList<>();
            if (arena.getSpawn1() != null) {
                spawns.add(arena.getSpawn1());
            }
            if (arena.getSpawn2() != null) {
                spawns.add(arena.getSpawn2());
            }
            if (arena.getCenter() != null) {
                spawns.add(arena.getCenter());
            }

            if (!spawns.isEmpty()) {
                Random random = new Random();
                return spawns.get(random.nextInt(spawns.size()));
            }
        }

        return arena.getSpawn1();
    }

    /**
     * clone copies the arrays, not the ItemStack objects in them.
     */
    private void savePlayerState(Player player) {
        PlayerState state = new PlayerState(
                player.getLocation(),
                player.getInventory().getContents().clone(),
                player.getInventory().getArmorContents().clone(),
                player.getHealth(),
                player.getFoodLevel()
        );
        playerStates.put(player.getUniqueId(), state);
    }

    private void restorePlayerState(Player player) {
        PlayerState state = playerStates.remove(player.getUniqueId());
        if (state != null) {
            player.teleport(state.location);
            player.getInventory().setContents(state.inventory);
            player.getInventory().setArmorContents(state.armor);
            player.setHealth(state.health);
            player.setFoodLevel(state.foodLevel);
        }
    }

    /**
     * Takes only an ID and discards the saved snapshot without restoring it, for when the player
     * cannot be handled through leaveFFA; nothing is broadcast.
     */
    public void cleanupPlayer(UUID playerId) {
        String arenaName = playerArenas.remove(playerId);
        if (arenaName != null) {
            Set<UUID> players = ffaPlayers.get(arenaName);
            if (players != null) {
                players.remove(playerId);
                if (players.isEmpty()) {
                    ffaPlayers.remove(arenaName);
                    arenaKits.remove(arenaName);
                }
            }
        }
        playerStates.remove(playerId);
        playerKills.remove(playerId);
        playerDeaths.remove(playerId);
        playerJoinTimes.remove(playerId);
    }

    /**
     * Snapshot of the player data that joinFFA replaces and leaveFFA puts back.
     */
    private static class PlayerState {
        final Location location;
        final ItemStack[] inventory;
        final ItemStack[] armor;
        final double health;
        final int foodLevel;

        PlayerState(Location location, ItemStack[] inventory, ItemStack[] armor, double health, int foodLevel) {
            this.location = location;
            this.inventory = inventory;
            this.armor = armor;
            this.health = health;
            this.foodLevel = foodLevel;
        }
    }
}
