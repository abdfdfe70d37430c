/*
 * Shows a health readout beside each online player's name, decided separately for each viewer
 * through scoreboard teams on that viewer's scoreboard. A repeating task, started when the config
 * enables it, calls updatePlayerNametag for every online player. That method checks each target
 * and viewer pair for FFA arena, duel or party duel membership, the same world and distance.
 * Visible targets get a team whose prefix and suffix hold the health text; hidden ones are removed
 * from it, and empty teams are unregistered. reload, setEnabled, cleanup and shutdown cancel or
 * restart the task, and the team name must be built the same way in updatePlayerNametag and
 * removePlayerNametag.
 */
package org.prideza.AzDuels.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.prideza.AzDuels.AzDuels;

public class NametagManager {

    private final AzDuels plugin;
    private FileConfiguration config;
    private final Map<UUID, Team> playerTeams;
    /**
     * Handle to the repeating timer; only shutdown sets it back to null, so after reload or
     * cleanup it may still hold a cancelled task.
     */
    private BukkitTask updateTask;
    
    // Configuration values
    private boolean enabled;
    private boolean showRanks;
    private boolean showTags;
    private boolean showStats;
    /**
     * Compared against the straight-line distance in blocks between viewer and target locations.
     */
    private int visibilityDistance;
    /**
     * Period of the timer in server ticks; the default of 20 is one pass per second at 20 ticks
     * per second.
     */
    private int updateInterval;
    
    // Display options
    private boolean showEmptyTags;
    private boolean showZeroStats;
    private boolean showPlayerName;
    private boolean showKills;
    private boolean showDeaths;

    /**
     * Config is loaded first so that enabled holds the configured value before deciding whether to
     * start the timer.
     */
    public NametagManager(AzDuels plugin) {
        this.plugin = plugin;
        this.playerTeams = new HashMap<>();
        loadConfig();
        
        if (enabled) {
            startUpdateTask();
        }
    }

    /**
     * Re-reads plugin.getConfig() on every call, so reload sees the plugin's current config; any
     * missing key falls back to the default written here.
     */
    private void loadConfig() {
        config = plugin.getConfig();
        enabled = config.getBoolean("nametags.enabled", true);
        showRanks = config.getBoolean("nametags.show-ranks", true);
        showTags = config.getBoolean("nametags.show-tags", true);
        showStats = config.getBoolean("nametags.show-stats", false);
        visibilityDistance = config.getInt("nametags.visibility-distance", 64);
        updateInterval = config.getInt("nametags.update-interval", 20);
        
        // Display options
        showEmptyTags = config.getBoolean("nametags.display-options.show-empty-tags", false);
        showZeroStats = config.getBoolean("nametags.display-options.show-zero-stats", true);
        showPlayerName = config.getBoolean("nametags.display-options.show-player-name", false);
        showKills = config.getBoolean("nametags.display-options.show-kills", true);
        showDeaths = config.getBoolean("nametags.display-options.show-deaths", true);
    }

    /**
     * Cancelling the previous task first keeps at most one timer from this manager running; delay
     * 0 means the first pass runs on the next tick.
     */
    private void startUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerNametag(player);
                }
            }
        }.runTaskTimer(plugin, 0L, updateInterval);
    }

    /**
     * Each call loops over every online viewer, and the timer calls it for every online player, so
     * one pass makes n × n visibility checks for n players.
     */
    public void updatePlayerNametag(Player player) {
        if (!enabled) return;
        
        UUID playerId = player.getUniqueId();
        // Only the first eight UUID characters are used, giving an 11-character name such as nt_
        // followed by those eight; two players whose UUIDs share that start would share one team.
        String teamName = "nt_" + playerId.toString().substring(0, 8); // Shorter team name
        
        // Update nametag for all players based on whether this player should be visible to them
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Decided per viewer. The target is shown only when both are in FFA in the same arena,
            // or both in a duel, or both in a party duel, and are in one world within visibilityDistance
            // blocks. The player also counts as a viewer of themself, at distance 0.
            boolean showNametag = false;
            
            // Check FFA visibility
            if (plugin.getFFAManager().isPlayerInFFA(player.getUniqueId()) && 
                    plugin.getFFAManager().isPlayerInFFA(viewer.getUniqueId())) {
                String playerArena = plugin.getFFAManager().getPlayerArena(player.getUniqueId());
                String viewerArena = plugin.getFFAManager().getPlayerArena(viewer.getUniqueId());
                
                // The world check runs before distance because Location.distance throws
                // IllegalArgumentException for locations in different worlds; a null viewerArena
                // makes equals return false.
                if (playerArena != null && playerArena.equals(viewerArena) && viewer.getWorld().equals(player.getWorld()) &&
                        viewer.getLocation().distance(player.getLocation()) <= visibilityDistance) {
                    showNametag = true;
                }
            } else if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId()) &&
                    plugin.getDuelManager().isPlayerInDuel(viewer.getUniqueId())) {
                if (viewer.getWorld().equals(player.getWorld()) && viewer.getLocation().distance(player.getLocation()) <= visibilityDistance) {
                    showNametag = true;
                }
            } else if (plugin.getPartyDuelManager().isPlayerInPartyDuel(player.getUniqueId()) &&
                    plugin.getPartyDuelManager().isPlayerInPartyDuel(viewer.getUniqueId())) {
                // Show health for players in party duels
                if (viewer.getWorld().equals(player.getWorld()) && viewer.getLocation().distance(player.getLocation()) <= visibilityDistance) {
                    showNametag = true;
                }
            }
            
            // Update nametag for viewer
            if (showNametag) {
                updateNametagForViewer(viewer, player, teamName);
            } else {
                removeNametagForViewer(viewer, player, teamName);
            }
        }
    }

    /**
     * The team lives on the viewer's scoreboard, so viewers sharing one scoreboard share this
     * team, and whichever of them the loop reaches last decides whether the target stays in it.
     */
    private void updateNametagForViewer(Player viewer, Player target, String teamName) {
        Scoreboard scoreboard = viewer.getScoreboard();
        Team team = scoreboard.getTeam(teamName);
        
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }
        
        // Add player to team if not already
        if (!team.hasEntry(target.getName())) {
            // Team entries are keyed by player name, not UUID.
            team.addEntry(target.getName());
        }
        
        // Build nametag display
        String nametagDisplay = buildNametagDisplay(target);
        
        // Clean up the nametag display for proper character handling
        nametagDisplay = nametagDisplay.replace("\n", " ");
        
        // Split nametag into prefix (left) and suffix (right)
        // Minecraft nametags have limited character space, so we need to handle this carefully
        if (nametagDisplay.length() <= 16) {
            team.setPrefix(nametagDisplay);
            team.setSuffix("");
        } else {
            // In this branch the length is over 16, so the prefix is always the first 16
            // characters, the suffix is characters 16 to 31, and anything past 32 is dropped.
            int splitPoint = Math.min(16, nametagDisplay.length());
            String prefix = nametagDisplay.substring(0, splitPoint);
            String suffix = nametagDisplay.length() > 16 ? 
                nametagDisplay.substring(16, Math.min(nametagDisplay.length(), 32)) : "";
            
            team.setPrefix(prefix);
            team.setSuffix(suffix);
        }
    }

    /**
     * Every mode (FFA, duel, party duel) gets the same health format.
     */
    private String buildNametagDisplay(Player player) {
        // Always use fancy FFA format
        return buildFFANametagDisplay(player);
    }
    
    /**
     * Returns only the coloured heart, health number and separator; the player's name itself is
     * drawn by the client after the prefix.
     */
    private String buildFFANametagDisplay(Player player) {
        // Get player health info
        double health = player.getHealth();
        double maxHealth = player.getMaxHealth();
        double healthPercent = health / maxHealth;
        
        // Color based on health percentage
        ChatColor healthColor;
        // Thresholds are strict, so exactly 75% is yellow, not green: 15 of 20 gives 0.75, which
        // is yellow, and 14 of 20 gives 0.70, also yellow.
        if (healthPercent > 0.75) {
            healthColor = ChatColor.GREEN;
        } else if (healthPercent > 0.5) {
            healthColor = ChatColor.YELLOW;
        } else if (healthPercent > 0.25) {
            healthColor = ChatColor.GOLD;
        } else {
            healthColor = ChatColor.RED;
        }
        
        // Format: ❤ <health> | 
        // Convert health to integer for cleaner display
        int healthInt = (int) Math.ceil(health);
        return ChatColor.RED + "❤ " + healthColor + healthInt + ChatColor.GRAY + " | ";
    }
    
    private String replacePlaceholders(String text, Player player) {
        boolean showEmptyTags = config.getBoolean("nametags.display-options.show-empty-tags", false);
        boolean showZeroStats = config.getBoolean("nametags.display-options.show-zero-stats", true);

        // Basic player info - only add if enabled
        if (showPlayerName) {
            text = text.replace("{player_name}", player.getName());
        } else {
            text = text.replace("{player_name}", "");
        }
        text = text.replace("{health}", ""); // Health is shown separately in the nametag prefix
        text = text.replace("{max_health}", ""); // Max health is not shown
        
        // Stats placeholders
        if (showStats && plugin.getStatsManager() != null) {
            int kills = plugin.getStatsManager().getKills(player.getName());
            int deaths = plugin.getStatsManager().getDeaths(player.getName());
            
            // Handle kills display
            if (showKills && (showZeroStats || kills > 0)) {
                text = text.replace("{azduels_kills}", String.valueOf(kills));
            } else {
                text = text.replace("{azduels_kills}", "");
            }
            
            // Handle deaths display
            if (showDeaths && (showZeroStats || deaths > 0)) {
                text = text.replace("{azduels_deaths}", String.valueOf(deaths));
            } else {
                text = text.replace("{azduels_deaths}", "");
            }
        } else {
            text = text.replace("{azduels_kills}", "");
            text = text.replace("{azduels_deaths}", "");
        }

        // Set empty values for unused placeholders
        text = text.replace("{azduels_tag}", "");
        text = text.replace("{player_rank}", "");

        // Collapse extra whitespace
        text = text.replaceAll("\\s+", " ").trim();

        return text;
    }

    /**
     * Unregistering an empty team keeps the viewer's scoreboard from collecting teams for players
     * who are no longer shown to them.
     */
    private void removeNametagForViewer(Player viewer, Player target, String teamName) {
        Scoreboard scoreboard = viewer.getScoreboard();
        Team team = scoreboard.getTeam(teamName);
        
        if (team != null) {
            team.removeEntry(target.getName());
            
            // Remove team if empty
            if (team.getEntries().isEmpty()) {
                team.unregister();
            }
        }
    }

    /**
     * Unlike the update path, this ignores visibility and the enabled flag, and removes the player
     * from the matching team on every online viewer's scoreboard.
     */
    public void removePlayerNametag(Player player) {
        UUID playerId = player.getUniqueId();
        String teamName = "nt_" + playerId.toString().substring(0, 8);
        
        // Remove nametag for all viewers
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Scoreboard viewerScoreboard = viewer.getScoreboard();
            Team viewerTeam = viewerScoreboard.getTeam(teamName);
            if (viewerTeam != null) {
                viewerTeam.removeEntry(player.getName());
                if (viewerTeam.getEntries().isEmpty()) {
                    viewerTeam.unregister();
                }
            }
        }
    }

    /**
     * Turning nametags off in the config stops updates after reload but leaves teams that are
     * already registered in place.
     */
    public void reload() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        
        loadConfig();
        
        if (enabled) {
            startUpdateTask();
        }
    }

    /**
     * The task is cancelled before teams are removed; otherwise its next run would add them back.
     */
    public void cleanup() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        
        // Remove all nametags from all players
        for (Player player : Bukkit.getOnlinePlayers()) {
            removePlayerNametag(player);
        }
        
        playerTeams.clear();
    }

    /**
     * Reflects the config value or the last setEnabled call, whichever came later.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling stops the timer and makes updatePlayerNametag return early, but removes no teams;
     * enabling restarts the timer even if one is already running, through the cancel in
     * startUpdateTask.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            startUpdateTask();
        } else if (updateTask != null) {
            updateTask.cancel();
        }
    }
    
    /**
     * Stops the timer without touching any scoreboard, and clears the handle so later calls skip
     * the cancel.
     */
    public void shutdown() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }
}
