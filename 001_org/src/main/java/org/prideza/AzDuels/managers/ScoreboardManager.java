/*
 * Gives each tracked player their own sidebar scoreboard, filled from the layouts in
 * scoreboard.yml and refreshed on a repeating Bukkit task. setScoreboard records a layout type per
 * player in two maps keyed by UUID, builds a fresh scoreboard with one objective, and renders it
 * at once. The timer then re-renders every tracked online player. Each render resolves the title
 * and lines for the type and substitutes placeholders from the duel, party duel, queue, spectator,
 * party and FFA managers. reload and cleanup cancel the tasks and send players back to the main
 * scoreboard.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.models.PartyDuel;
import org.prideza.AzDuels.models.QueueEntry;

public class ScoreboardManager {
    private final AzDuels plugin;
    private FileConfiguration config;
    /**
     * Holds each player's private scoreboard; it is filled and emptied together with
     * playerScoreboardTypes, and a player counts as tracked only while they have an entry here.
     */
    private final Map<UUID, Scoreboard> playerScoreboards;
    /**
     * Layout key per player, such as "lobby" or "duel", used to build the "scoreboards.<type>"
     * config paths on every refresh.
     */
    private final Map<UUID, String> playerScoreboardTypes;
    private BukkitTask updateTask;
    private BukkitTask animationTask;
    /**
     * Index of the current title frame; the animation task advances it and getTitle reads it on
     * the next refresh.
     */
    private int animationFrame = 0;
    private boolean enabled;
    /**
     * Refresh period in server ticks, used as the timer period; the default of 20 ticks is one
     * refresh per second at normal tick rate.
     */
    private int updateInterval;
    
    /**
     * Both maps are concurrent and the config must be loaded before startTasks, because startTasks
     * reads enabled, the interval and the animation settings.
     */
    public ScoreboardManager(AzDuels plugin) {
        this.plugin = plugin;
        this.playerScoreboards = new ConcurrentHashMap<>();
        this.playerScoreboardTypes = new ConcurrentHashMap<>();
        loadConfig();
        startTasks();
    }
    
    private void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "scoreboard.yml");
        if (!configFile.exists()) {
            // Copies the bundled default file into the data folder only when none exists, so a
            // server's edited file is never overwritten.
            plugin.saveResource("scoreboard.yml", false);
        }
        
        config = YamlConfiguration.loadConfiguration(configFile);
        enabled = config.getBoolean("enabled", true);
        // Read once per load; a changed value only takes effect after reload cancels and recreates
        // the timer.
        updateInterval = config.getInt("update-interval", 20);
    }
    
    private void startTasks() {
        // When disabled, no timers start and setScoreboard also returns early, so no sidebars are
        // shown at all.
        if (!enabled) return;
        
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateAllScoreboards();
            }
        }.runTaskTimer(plugin, 0L, updateInterval);
        
        // The frame timer runs only when animation is on; its speed is independent of the refresh
        // interval, so the title changes only on the next refresh after the frame moves.
        if (config.getBoolean("animation.enabled", false)) {
            int animationSpeed = config.getInt("animation.speed", 10);
            
            animationTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // The frame list is re-read each tick, so after the last frame the index wraps
                    // to 0; with three frames the index runs 1, 2, 0, 1.
                    animationFrame++;
                    List<String> frames = config.getStringList("animation.frames");
                    if (frames.isEmpty()) return;
                    
                    if (animationFrame >= frames.size()) {
                        animationFrame = 0;
                    }
                }
            }.runTaskTimer(plugin, 0L, animationSpeed);
        }
    }
    
    public void setScoreboard(Player player, String type) {
        if (!enabled) return;
        
        UUID playerId = player.getUniqueId();
        
        // The type is stored before the board is built so that the render at the end of this
        // method can find both map entries.
        playerScoreboardTypes.put(playerId, type);
        
        org.bukkit.scoreboard.ScoreboardManager bukkitManager = Bukkit.getScoreboardManager();
        // Each call makes a brand-new scoreboard, so switching type discards the old board and all
        // its entries instead of editing it.
        Scoreboard scoreboard = bukkitManager.getNewScoreboard();
        
        // The objective name "azduels" must match the lookup in updatePlayerScoreboard; the
        // "dummy" criterion means scores change only when this class sets them.
        Objective objective = scoreboard.registerNewObjective("azduels", "dummy", getTitle(type, player));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        
        player.setScoreboard(scoreboard);
        playerScoreboards.put(playerId, scoreboard);
        
        updatePlayerScoreboard(player);
    }
    
    /**
     * Only players with a stored board are refreshed, so online players never given a scoreboard
     * keep whatever board they have.
     */
    private void updateAllScoreboards() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (playerScoreboards.containsKey(player.getUniqueId())) {
                updatePlayerScoreboard(player);
            }
        }
    }
    
    private void updatePlayerScoreboard(Player player) {
        UUID playerId = player.getUniqueId();
        Scoreboard scoreboard = playerScoreboards.get(playerId);
        String type = playerScoreboardTypes.get(playerId);
        
        // Returns quietly for players removed between the timer's check and this call, or for
        // players who were never set up.
        if (scoreboard == null || type == null) return;
        
        Objective objective = scoreboard.getObjective("azduels");
        if (objective == null) return;
        
        objective.setDisplayName(getTitle(type, player));
        
        // Sidebar entries are keyed by their text, so a line whose text changed would stay on
        // screen as a stale entry unless every old entry is reset before redrawing.
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }
        
        List<String> lines = getLines(type, player);
        
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String processedLine = processPlaceholders(line, player);
            
            // Cuts the text at 40 characters before the reset suffix is added, so the stored entry
            // can be longer than 40; a colour code split at the cut is not repaired.
            if (processedLine.length() > 40) {
                processedLine = processedLine.substring(0, 40);
            }
            
            String uniqueLine = processedLine + getInvisibleChars(i);
            
            Score score = objective.getScore(uniqueLine);
            // The sidebar sorts by score from high to low, so for five lines the first gets 4 and
            // the last gets 0, keeping the config order from top to bottom.
            score.setScore(lines.size() - i - 1);
        }
    }
    
    /**
     * The title goes through the same placeholder pass as the lines, so placeholders also work in
     * titles and animation frames.
     */
    private String getTitle(String type, Player player) {
        String title;
        
        // An enabled animation with frames replaces the per-type title for every layout; with no
        // frames it falls back to the type's title, then to the built-in default.
        if (config.getBoolean("animation.enabled", false)) {
            List<String> frames = config.getStringList("animation.frames");
            if (!frames.isEmpty() && animationFrame < frames.size()) {
                title = frames.get(animationFrame);
            } else {
                title = config.getString("scoreboards." + type + ".title", "&6&lAzDuels");
            }
        } else {
            title = config.getString("scoreboards." + type + ".title", "&6&lAzDuels");
        }
        
        return ChatColor.translateAlternateColorCodes('&', processPlaceholders(title, player));
    }
    
    /**
     * If a type has no lines, or the key is missing, the lobby lines are used, so an unknown type
     * such as a misspelt key still shows the lobby layout.
     */
    private List<String> getLines(String type, Player player) {
        List<String> lines = config.getStringList("scoreboards." + type + ".lines");
        
        if (lines.isEmpty()) {
            lines = config.getStringList("scoreboards.lobby.lines");
        }
        
        return lines;
    }
    
    private String processPlaceholders(String text, Player player) {
        // The plugin's placeholder manager runs first, so any token it already replaced is no
        // longer there for the built-in replacements below.
        text = plugin.getPlaceholderManager().replacePlaceholders(text, player);
        
        text = text.replace("{player_name}", player.getName());
        text = text.replace("{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));
        
        // A regular duel is checked before a party duel, so a player the duel manager reports as
        // in a duel never gets party-duel values.
        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
            Duel duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
            if (duel != null) {
                Player opponent = plugin.getServer().getPlayer(duel.getOpponent(player.getUniqueId()));
                String opponentName = opponent != null ? opponent.getName() : "Unknown";
                text = text.replace("{duel_opponent}", opponentName);
                text = text.replace("{duel_arena}", duel.getArenaName());
                text = text.replace("{duel_round}", String.valueOf(duel.getCurrentRound()));
                text = text.replace("{duel_total_rounds}", String.valueOf(duel.getTotalRounds()));
                text = text.replace("{duel_score}", String.valueOf(duel.getPlayerScore(player.getUniqueId())));
                text = text.replace("{opponent_score}", String.valueOf(duel.getOpponentScore(player.getUniqueId())));
                
                long startTime = duel.getStartTime();
                long currentTime = System.currentTimeMillis();
                // Elapsed time uses integer division, so 125,900 ms becomes 125 s and formats as
                // "2:05"; seconds are always padded to two digits.
                long elapsedSeconds = (currentTime - startTime) / 1000;
                long minutes = elapsedSeconds / 60;
                long seconds = elapsedSeconds % 60;
                text = text.replace("{duel_time}", String.format("%d:%02d", minutes, seconds));
            }
        } else if (plugin.getPartyDuelManager().isPlayerInPartyDuel(player.getUniqueId())) {
            PartyDuel partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
            if (partyDuel != null) {
                // The opponent side is chosen by membership in party 1: party 1 members see party
                // 2's name and score, and everyone else sees party 1's.
                String opponentParty = partyDuel.isParty1Member(player.getUniqueId()) ? 
                        partyDuel.getParty2Name() : partyDuel.getParty1Name();
                text = text.replace("{duel_opponent}", opponentParty);
                text = text.replace("{duel_arena}", partyDuel.getArenaName());
                text = text.replace("{duel_round}", String.valueOf(partyDuel.getCurrentRound()));
                text = text.replace("{duel_total_rounds}", String.valueOf(partyDuel.getTotalRounds()));
                text = text.replace("{duel_score}", String.valueOf(partyDuel.isParty1Member(player.getUniqueId()) ? 
                        partyDuel.getParty1Score() : partyDuel.getParty2Score()));
                text = text.replace("{opponent_score}", String.valueOf(partyDuel.isParty1Member(player.getUniqueId()) ? 
                        partyDuel.getParty2Score() : partyDuel.getParty1Score()));
                
                long startTime = partyDuel.getStartTime();
                long currentTime = System.currentTimeMillis();
                long elapsedSeconds = (currentTime - startTime) / 1000;
                long minutes = elapsedSeconds / 60;
                long seconds = elapsedSeconds % 60;
                text = text.replace("{duel_time}", String.format("%d:%02d", minutes, seconds));
            }
        } else {
            // Outside any duel every duel token still gets a neutral value, so layouts shared
            // across states never show raw placeholder text.
            text = text.replace("{duel_opponent}", "None");
            text = text.replace("{duel_arena}", "None");
            text = text.replace("{duel_round}", "0");
            text = text.replace("{duel_total_rounds}", "0");
            text = text.replace("{duel_score}", "0");
            text = text.replace("{opponent_score}", "0");
            text = text.replace("{duel_time}", "0:00");
        }
        
        if (plugin.getQueueManager().isPlayerInQueue(player)) {
            QueueEntry queueEntry = plugin.getQueueManager().getPlayerQueueEntry(player);
            if (queueEntry != null) {
                String arenaName = queueEntry.getArenaName();
                // A queue entry with no arena name is a general queue, shown as "General" with the
                // kit shown as "Any".
                text = text.replace("{azduels_queue_arena}", arenaName != null ? arenaName : "General");
                
                // The shown position is the player's place in the queue, never below 1.
                int position = getQueuePosition(player);
                text = text.replace("{azduels_queue_position}", String.valueOf(position));
                
                // Wait time is measured from the entry's join timestamp, so 61,000 ms formats as
                // "1:01".
                long waitTime = System.currentTimeMillis() - queueEntry.getJoinTime();
                long waitSeconds = waitTime / 1000;
                long minutes = waitSeconds / 60;
                long seconds = waitSeconds % 60;
                text = text.replace("{azduels_queue_time}", String.format("%d:%02d", minutes, seconds));
                
                // An arena's bound kit is shown only when the arena exists and has a kit; a
                // missing arena or an unbound arena both give "Any".
                if (arenaName != null) {
                    Arena arena = plugin.getArenaManager().getArena(arenaName);
                    String kitName = arena != null && arena.getBoundKit() != null ? 
                            arena.getBoundKit() : "Any";
                    text = text.replace("{azduels_queue_kit}", kitName);
                } else {
                    text = text.replace("{azduels_queue_kit}", "Any");
                }
            }
        } else {
            text = text.replace("{azduels_queue_arena}", "None");
            text = text.replace("{azduels_queue_position}", "0");
            text = text.replace("{azduels_queue_time}", "0:00");
            text = text.replace("{azduels_queue_kit}", "None");
        }
        
        // Spectator state is a plain "true" or "false" string, so layouts can only print it and
        // cannot branch on it.
        if (plugin.getSpectatorManager().isSpectating(player)) {
            text = text.replace("{spectating}", "true");
        } else {
            text = text.replace("{spectating}", "false");
        }
        
        if (plugin.getPartyManager().isInParty(player)) {
            Party party = plugin.getPartyManager().getPlayerParty(player);
            if (party != null) {
                text = text.replace("{azduels_party_name}", party.getName());
                Player leader = plugin.getServer().getPlayer(party.getLeader());
                String leaderName = leader != null ? leader.getName() : "Unknown";
                text = text.replace("{azduels_party_leader}", leaderName);
                text = text.replace("{azduels_party_size}", String.valueOf(party.getSize()));
                
                long createdTime = party.getCreatedTime();
                long currentTime = System.currentTimeMillis();
                // Party age is counted in whole minutes with integer division, so a party created
                // 150,000 ms ago shows "2m".
                long ageMinutes = (currentTime - createdTime) / 60000;
                text = text.replace("{azduels_party_age}", ageMinutes + "m");
                
                StringBuilder membersBuilder = new StringBuilder();
                List<UUID> membersList = party.getMembersList();
                int count = 0;
                // Lists up to three online members; offline members are skipped without using up a
                // slot, so with the first member offline the list continues to the fourth.
                for (UUID memberId : membersList) {
                    if (count >= 3) break;
                    Player member = plugin.getServer().getPlayer(memberId);
                    if (member != null) {
                        if (count > 0) membersBuilder.append(", ");
                        membersBuilder.append(member.getName());
                        count++;
                    }
                }
                // The "+N" suffix counts every member past three, online or not; five members give
                // "A, B, C +2".
                if (membersList.size() > 3) {
                    membersBuilder.append(" +").append(membersList.size() - 3);
                }
                text = text.replace("{azduels_party_members}", membersBuilder.toString());
            }
        } else {
            text = text.replace("{azduels_party_name}", "None");
            text = text.replace("{azduels_party_leader}", "None");
            text = text.replace("{azduels_party_size}", "0");
            text = text.replace("{azduels_party_age}", "0m");
            text = text.replace("{azduels_party_members}", "None");
        }
        
        if (plugin.getFFAManager().isPlayerInFFA(player)) {
            Arena ffaArena = plugin.getFFAManager().getPlayerArena(player);
            if (ffaArena != null) {
                text = text.replace("{ffa_arena}", ffaArena.getName());
                
                int playerCount = plugin.getFFAManager().getArenaPlayerCount(ffaArena.getName());
                text = text.replace("{ffa_players}", String.valueOf(playerCount));
                
                int maxPlayers = ffaArena.getMaxPlayers();
                // A max-player value of -1 is shown as the infinity sign, meaning the arena has no
                // player cap.
                text = text.replace("{ffa_max_players}", maxPlayers == -1 ? "∞" : String.valueOf(maxPlayers));
                
                int kills = plugin.getFFAManager().getPlayerKills(player);
                int deaths = plugin.getFFAManager().getPlayerDeaths(player);
                text = text.replace("{ffa_kills}", String.valueOf(kills));
                text = text.replace("{ffa_deaths}", String.valueOf(deaths));
                
                // With zero deaths the ratio falls back to the kill count, so 4 kills and 0 deaths
                // show "4.00", and 7 kills with 2 deaths show "3.50".
                double kdr = deaths > 0 ? (double) kills / deaths : kills;
                text = text.replace("{ffa_kdr}", String.format("%.2f", kdr));
                
                String kitName = ffaArena.getBoundKit();
                text = text.replace("{ffa_kit}", kitName != null && !kitName.isEmpty() ? kitName : "None");
                
                long joinTime = plugin.getFFAManager().getPlayerJoinTime(player);
                // A join time of 0 or less is treated as unknown and shows "0:00" instead of the
                // time since the epoch.
                if (joinTime > 0) {
                    long timeInArena = (System.currentTimeMillis() - joinTime) / 1000;
                    long minutes = timeInArena / 60;
                    long seconds = timeInArena % 60;
                    text = text.replace("{ffa_time}", String.format("%d:%02d", minutes, seconds));
                } else {
                    text = text.replace("{ffa_time}", "0:00");
                }
            }
        } else {
            text = text.replace("{ffa_arena}", "None");
            text = text.replace("{ffa_players}", "0");
            text = text.replace("{ffa_max_players}", "0");
            text = text.replace("{ffa_kills}", "0");
            text = text.replace("{ffa_deaths}", "0");
            text = text.replace("{ffa_kdr}", "0.00");
            text = text.replace("{ffa_kit}", "None");
            text = text.replace("{ffa_time}", "0:00");
        }
        
        // Colour codes are translated only after every substitution, so '&' codes inside inserted
        // names or values are also turned into colours.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    
    private int getQueuePosition(Player player) {
        // The player's place in their queue, arena or general, at least 1.
        return Math.max(1, plugin.getQueueManager().getQueuePosition(player.getUniqueId()));
    }
    
    // Appends reset codes so identical lines still become distinct scoreboard entries
    private String getInvisibleChars(int index) {
        // The suffix grows with the index, adding one two-character reset code per step, so long
        // layouts push later lines further past the 40-character text cut.
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i <= index; i++) {
            chars.append(ChatColor.RESET);
        }
        return chars.toString();
    }
    
    /**
     * Removing the map entries first stops the timer from redrawing this player; the player is
     * then put back on the server's main scoreboard.
     */
    public void removeScoreboard(Player player) {
        UUID playerId = player.getUniqueId();
        playerScoreboards.remove(playerId);
        playerScoreboardTypes.remove(playerId);
        
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }
    
    /**
     * These wrappers pass fixed type keys; each key needs a "scoreboards.<key>" section in
     * scoreboard.yml, or it falls back to the lobby lines and the default title.
     */
    public void setLobbyScoreboard(Player player) {
        setScoreboard(player, "lobby");
    }
    
    public void setDuelScoreboard(Player player) {
        setScoreboard(player, "duel");
    }
    
    public void setSpectatingScoreboard(Player player) {
        setScoreboard(player, "spectating");
    }
    
    public void setQueueScoreboard(Player player) {
        setScoreboard(player, "queue");
    }
    
    public void setPartyScoreboard(Player player) {
        setScoreboard(player, "party");
    }
    
    public void setFFAScoreboard(Player player) {
        setScoreboard(player, "ffa");
    }

    public void setSpleefScoreboard(Player player) {
        setScoreboard(player, "spleef");
    }

    public void setSumoScoreboard(Player player) {
        setScoreboard(player, "sumo");
    }
    
    /**
     * True only for players set up through setScoreboard while the manager was enabled, until
     * removeScoreboard, reload or cleanup clears them.
     */
    public boolean hasScoreboard(Player player) {
        return playerScoreboards.containsKey(player.getUniqueId());
    }
    
    public String getScoreboardType(Player player) {
        return playerScoreboardTypes.get(player.getUniqueId());
    }
    
    /**
     * Tasks are cancelled before loadConfig so the old interval and frame timers do not keep
     * running alongside the new ones.
     */
    public void reload() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        if (animationTask != null) {
            animationTask.cancel();
        }
        
        // Every online player loses their sidebar on reload and keeps the main scoreboard until
        // some caller sets a layout again.
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeScoreboard(player);
        }
        
        loadConfig();
        startTasks();
    }
    
    /**
     * Unlike reload, no tasks restart and nothing is reloaded, so the manager stays idle
     * afterwards.
     */
    public void cleanup() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        if (animationTask != null) {
            animationTask.cancel();
        }
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeScoreboard(player);
        }
        
        // Clearing the maps also drops entries for players who went offline without
        // removeScoreboard, which the online-player loop above cannot reach.
        playerScoreboards.clear();
        playerScoreboardTypes.clear();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
