/*
 * Drives the player list (TAB) header, footer and each player's list name from tab.yml.
 * Construction loads the config, then finds Player.setPlayerListHeaderFooter(String, String) by
 * reflection. When the feature is enabled, it starts a repeating task that refreshes every online
 * player, plus an optional task that advances a shared animation frame. Each refresh picks a
 * layout name (a per-player override, then a permission, world, duel, FFA or spectating state,
 * else lobby), fills that layout's lines with placeholders and '&' colour codes, and picks a
 * list-name format by permission priority or player state. reload and cleanup cancel the tasks and
 * strip the display from online players, and reload then repeats the construction steps.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.QueueEntry;

public class TabManager {

    private final AzDuels plugin;
    private FileConfiguration config;
    /**
     * Holds explicit layout overrides set through setTabLayout. An entry beats every automatic
     * rule in getPlayerLayout until removeTab or cleanup drops it.
     */
    private final Map<UUID, String> playerLayouts;
    private BukkitTask updateTask;
    private BukkitTask animationTask;
    /**
     * Index into animation.header-frames. It is advanced by the animation task and read by
     * getHeader on each refresh, and it is not reset by reload.
     */
    private int animationFrame = 0;
    private boolean enabled;
    private int updateInterval;
    private Method sendPlayerListHeaderFooter;
    /**
     * When false, updatePlayerTab returns at once, so list-name formatting is skipped as well as
     * the header and footer.
     */
    private boolean useReflection = false;

    public TabManager(AzDuels plugin) {
        this.plugin = plugin;
        this.playerLayouts = new ConcurrentHashMap<>();
        loadConfig();
        setupReflection();
        startTasks();
    }

    private void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "tab.yml");
        if (!configFile.exists()) {
            // Copies the bundled tab.yml only when none exists; false means an existing file is
            // never overwritten.
            plugin.saveResource("tab.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);

        enabled = config.getBoolean("enabled", true);
        // Defaults are enabled and a 40-tick period, which is two seconds at 20 ticks per second.
        updateInterval = config.getInt("update-interval", 40);
    }

    /**
     * Called again on each reload. A missing method only logs a warning and turns off all
     * per-player refreshing.
     */
    private void setupReflection() {
        try {
            Class<?> playerClass = Class.forName("org.bukkit.entity.Player");
            sendPlayerListHeaderFooter = playerClass.getMethod("setPlayerListHeaderFooter", String.class, String.class);
            useReflection = true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not setup TAB list reflection. Header/Footer will not work.");
            useReflection = false;
        }
    }

    private void startTasks() {
        // When disabled, no task runs and setTabLayout does nothing, but removeTab still works.
        if (!enabled) return;

        // Update task
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the server thread, first with no delay and then every updateInterval
                // ticks.
                updateAllTabs();
            }
        }.runTaskTimer(plugin, 0L, updateInterval);

        // Animation task
        if (config.getBoolean("animation.enabled", false)) {
            // Default frame period is 15 ticks; the task only moves the index, and the next
            // refresh shows the new frame.
            int animationSpeed = config.getInt("animation.speed", 15);
            animationTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // The increment happens before the wrap, so with 3 frames the index runs 1, 2,
                    // 0, 1, 2, 0. With no frames it keeps growing, and getHeader's size check then
                    // skips the substitution.
                    animationFrame++;
                    List<String> frames = config.getStringList("animation.header-frames");
                    if (frames.isEmpty()) return;
                    if (animationFrame >= frames.size()) {
                        animationFrame = 0;
                    }
                }
            }.runTaskTimer(plugin, 0L, animationSpeed);
        }
    }

    /**
     * Refreshes this player at once rather than waiting for the next timer run.
     */
    public void setTabLayout(Player player, String layout) {
        if (!enabled) return;

        playerLayouts.put(player.getUniqueId(), layout);
        updatePlayerTab(player);
    }

    private void updateAllTabs() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerTab(player);
        }
    }

    private void updatePlayerTab(Player player) {
        if (!useReflection) return;

        String layout = getPlayerLayout(player);
        String header = getHeader(layout, player);
        String footer = getFooter(layout, player);

        try {
            // Failures are swallowed, and name formatting below still runs.
            sendPlayerListHeaderFooter.invoke(player, header, footer);
        } catch (Exception e) {
            // Ignore failures while sending header/footer
        }

        updatePlayerNameFormatting(player);
    }

    /**
     * Precedence is: override, then the first permission key in config order that the player holds
     * (its layout defaulting to "lobby"), then a world entry that has a layout, then duel, FFA,
     * spectating, and finally lobby.
     */
    private String getPlayerLayout(Player player) {
        UUID playerId = player.getUniqueId();

        if (playerLayouts.containsKey(playerId)) {
            return playerLayouts.get(playerId);
        }

        if (config.getBoolean("permission-layouts.enabled", false)) {
            ConfigurationSection permLayouts = config.getConfigurationSection("permission-layouts.permissions");
            if (permLayouts != null) {
                for (String permission : permLayouts.getKeys(false)) {
                    if (player.hasPermission(permission)) {
                        return permLayouts.getString(permission + ".layout", "lobby");
                    }
                }
            }
        }

        if (config.getBoolean("world-layouts.enabled", false)) {
            String worldName = player.getWorld().getName();
            String worldLayout = config.getString("world-layouts.worlds." + worldName + ".layout");
            if (worldLayout != null) return worldLayout;
        }

        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
            return "duel";
        }

        if (plugin.getFFAManager().isPlayerInFFA(player)) {
            return "ffa";
        }

        if (plugin.getSpectatorManager().isSpectating(player)) {
            return "spectating";
        }

        return "lobby";
    }

    private String getHeader(String layout, Player player) {
        List<String> headerLines;

        // Uses a layout's own lines when it defines them; otherwise it uses the shared
        // header.lines.
        if (config.contains("layouts." + layout + ".header.lines")) {
            headerLines = config.getStringList("layouts." + layout + ".header.lines");
        } else {
            headerLines = config.getStringList("header.lines");
        }

        // An empty header is sent as "", which clears any previous header.
        if (headerLines.isEmpty()) return "";

        if (config.getBoolean("animation.enabled", false)) {
            List<Integer> animatedLines = config.getIntegerList("animation.animated-lines.header");
            List<String> frames = config.getStringList("animation.header-frames");

            if (!frames.isEmpty() && !animatedLines.isEmpty()) {
                for (int lineIndex : animatedLines) {
                    if (lineIndex < headerLines.size() && animationFrame < frames.size()) {
                        headerLines.set(lineIndex, frames.get(animationFrame));
                    }
                }
            }
        }

        StringBuilder header = new StringBuilder();
        for (int i = 0; i < headerLines.size(); i++) {
            if (i > 0) header.append("\n");
            // Placeholders are filled before colour codes are translated, so '&' codes inside
            // substituted values are coloured too.
            String line = processPlaceholders(headerLines.get(i), player);
            header.append(ChatColor.translateAlternateColorCodes('&', line));
        }

        return header.toString();
    }

    private String getFooter(String layout, Player player) {
        List<String> footerLines;

        if (config.contains("layouts." + layout + ".footer.lines")) {
            footerLines = config.getStringList("layouts." + layout + ".footer.lines");
        } else {
            footerLines = config.getStringList("footer.lines");
        }

        // Same lookup and joining as getHeader, but footers are never animated.
        if (footerLines.isEmpty()) return "";

        StringBuilder footer = new StringBuilder();
        for (int i = 0; i < footerLines.size(); i++) {
            if (i > 0) footer.append("\n");
            String line = processPlaceholders(footerLines.get(i), player);
            footer.append(ChatColor.translateAlternateColorCodes('&', line));
        }

        return footer.toString();
    }

    private void updatePlayerNameFormatting(Player player) {
        // Defaults to on, so names are reformatted unless the config turns this off.
        if (!config.getBoolean("player-formatting.enabled", true)) return;

        String format = getPlayerNameFormat(player);
        String formattedName = processPlaceholders(format, player);
        formattedName = ChatColor.translateAlternateColorCodes('&', formattedName);

        try {
            player.setPlayerListName(formattedName);
        } catch (Exception e) {
            // Silent fail if there are issues
        }
    }

    /**
     * Picks the held permission with the highest priority. The default priority of 0 beats the
     * starting -1, and ties keep the first key found. If the winning entry has no format key,
     * bestFormat stays null and the state formats are used, even if a lower-priority entry has a
     * format.
     */
    private String getPlayerNameFormat(Player player) {
        // Check permission-based formats first
        if (config.contains("player-formatting.permission-formats")) {
            ConfigurationSection permFormats = config.getConfigurationSection("player-formatting.permission-formats");
            if (permFormats != null) {
                int highestPriority = -1;
                String bestFormat = null;

                for (String permission : permFormats.getKeys(false)) {
                    if (player.hasPermission(permission)) {
                        int priority = permFormats.getInt(permission + ".priority", 0);
                        if (priority > highestPriority) {
                            highestPriority = priority;
                            bestFormat = permFormats.getString(permission + ".format");
                        }
                    }
                }

                if (bestFormat != null) return bestFormat;
            }
        }

        // Check state-based formats
        String state = getPlayerState(player);
        // A state with no configured format falls back to the lobby format, and then to
        // "&7{player_name}".
        String format = config.getString("player-formatting.formats." + state);
        if (format != null) return format;

        // Default lobby format
        return config.getString("player-formatting.formats.lobby", "&7{player_name}");
    }

    /**
     * The order decides the result: a staff member in a duel is "staff", and a player with both
     * vip and premium is "vip".
     */
    private String getPlayerState(Player player) {
        if (player.hasPermission("azduels.staff")) {
            return "staff";
        }

        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
            return "duel";
        }

        if (plugin.getFFAManager().isPlayerInFFA(player)) {
            return "ffa";
        }

        if (plugin.getSpectatorManager().isSpectating(player)) {
            return "spectating";
        }

        if (plugin.getQueueManager().isPlayerInQueue(player)) {
            return "queue";
        }

        if (player.hasPermission("azduels.vip")) {
            return "vip";
        }

        if (player.hasPermission("azduels.premium")) {
            return "premium";
        }

        return "lobby";
    }

    /**
     * External placeholders run first, then the built-in tokens. Each block below puts either live
     * values or fixed defaults in place of its tokens.
     */
    private String processPlaceholders(String text, Player player) {
        // Apply PlaceholderManager placeholders first
        text = plugin.getPlaceholderManager().replacePlaceholders(text, player);

        // Basic placeholders
        text = text.replace("{player_name}", player.getName());
        text = text.replace("{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

        // Duel placeholders
        if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
            Duel duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
            // If the player counts as in a duel but no Duel is found, the duel tokens are left
            // unreplaced.
            if (duel != null) {
                Player opponent = plugin.getServer().getPlayer(duel.getOpponent(player.getUniqueId()));
                // An opponent who is not online shows as "Unknown".
                String opponentName = opponent != null ? opponent.getName() : "Unknown";

                text = text.replace("{duel_opponent}", opponentName);
                text = text.replace("{duel_arena}", duel.getArenaName());
                text = text.replace("{duel_round}", String.valueOf(duel.getCurrentRound()));
                text = text.replace("{duel_total_rounds}", String.valueOf(duel.getTotalRounds()));
                text = text.replace("{duel_score}", String.valueOf(duel.getPlayerScore(player.getUniqueId())));
                text = text.replace("{opponent_score}", String.valueOf(duel.getOpponentScore(player.getUniqueId())));

                long startTime = duel.getStartTime();
                long currentTime = System.currentTimeMillis();
                long elapsedSeconds = (currentTime - startTime) / 1000;
                long minutes = elapsedSeconds / 60;
                long seconds = elapsedSeconds % 60;
                // Elapsed time is shown as minutes:seconds; a duel started 125,000 ms ago gives
                // 125 s, shown as "2:05".
                text = text.replace("{duel_time}", String.format("%d:%02d", minutes, seconds));
            }
        } else {
            text = text.replace("{duel_opponent}", "None");
            text = text.replace("{duel_arena}", "None");
            text = text.replace("{duel_round}", "0");
            text = text.replace("{duel_total_rounds}", "0");
            text = text.replace("{duel_score}", "0");
            text = text.replace("{opponent_score}", "0");
            text = text.replace("{duel_time}", "0:00");
        }

        // Queue placeholders
        if (plugin.getQueueManager().isPlayerInQueue(player)) {
            QueueEntry queueEntry = plugin.getQueueManager().getPlayerQueueEntry(player);
            if (queueEntry != null) {
                String arenaName = queueEntry.getArenaName();
                // A queue entry with no arena is shown as the "General" queue, and its kit as
                // "Any".
                text = text.replace("{azduels_queue_arena}", arenaName != null ? arenaName : "General");

                int position = getQueuePosition(player);
                text = text.replace("{azduels_queue_position}", String.valueOf(position));

                long waitTime = System.currentTimeMillis() - queueEntry.getJoinTime();
                long waitSeconds = waitTime / 1000;
                long minutes = waitSeconds / 60;
                long seconds = waitSeconds % 60;
                text = text.replace("{azduels_queue_time}", String.format("%d:%02d", minutes, seconds));

                if (arenaName != null) {
                    Arena arena = plugin.getArenaManager().getArena(arenaName);
                    // The kit is the arena's bound kit, or "Any" when the arena is unknown or has
                    // none.
                    String kitName = (arena != null && arena.getBoundKit() != null) ? arena.getBoundKit() : "Any";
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

        // FFA placeholders
        if (plugin.getFFAManager().isPlayerInFFA(player)) {
            Arena ffaArena = plugin.getFFAManager().getPlayerArena(player);
            if (ffaArena != null) {
                text = text.replace("{ffa_arena}", ffaArena.getName());
                text = text.replace("{ffa_players}", String.valueOf(plugin.getFFAManager().getArenaPlayerCount(ffaArena.getName())));
                text = text.replace("{ffa_kills}", String.valueOf(plugin.getFFAManager().getPlayerKills(player)));
                text = text.replace("{ffa_deaths}", String.valueOf(plugin.getFFAManager().getPlayerDeaths(player)));

                int kills = plugin.getFFAManager().getPlayerKills(player);
                int deaths = plugin.getFFAManager().getPlayerDeaths(player);
                // With no deaths the ratio is just the kill count, so 4 kills shows "4"; 7 kills
                // and 2 deaths shows "3.50".
                String kdr = deaths > 0 ? String.format("%.2f", (double) kills / deaths) : String.valueOf(kills);
                text = text.replace("{ffa_kdr}", kdr);

                String kitName = plugin.getFFAManager().getArenaKit(ffaArena.getName());
                text = text.replace("{ffa_kit}", kitName != null ? kitName : "None");

                long joinTime = plugin.getFFAManager().getPlayerJoinTime(player);
                // A join time of 0 or less is treated as unknown and shown as "0:00".
                if (joinTime > 0L) {
                    long elapsedSeconds = (System.currentTimeMillis() - joinTime) / 1000;
                    long minutes = elapsedSeconds / 60;
                    long seconds = elapsedSeconds % 60;
                    text = text.replace("{ffa_time}", String.format("%d:%02d", minutes, seconds));
                } else {
                    text = text.replace("{ffa_time}", "0:00");
                }
            }
        } else {
            text = text.replace("{ffa_arena}", "None");
            text = text.replace("{ffa_players}", "0");
            text = text.replace("{ffa_kills}", "0");
            text = text.replace("{ffa_deaths}", "0");
            text = text.replace("{ffa_kdr}", "0.00");
            text = text.replace("{ffa_kit}", "None");
            text = text.replace("{ffa_time}", "0:00");
        }

        // Spectator placeholders
        if (plugin.getSpectatorManager().isSpectating(player)) {
            text = text.replace("{spectating}", "true");
        } else {
            text = text.replace("{spectating}", "false");
        }

        return text;
    }

    private int getQueuePosition(Player player) {
        // The player's place in their queue, arena or general, at least 1.
        return Math.max(1, plugin.getQueueManager().getQueuePosition(player.getUniqueId()));
    }

    /**
     * These go through setTabLayout, so they do nothing while the feature is disabled.
     */
    public void setLobbyTab(Player player) { setTabLayout(player, "lobby"); }
    public void setDuelTab(Player player) { setTabLayout(player, "duel"); }
    public void setSpectatingTab(Player player) { setTabLayout(player, "spectating"); }
    public void setQueueTab(Player player) { setTabLayout(player, "queue"); }
    public void setFFATab(Player player) { setTabLayout(player, "ffa"); }

    /**
     * Drops the override, restores the plain name and sends an empty header and footer. Errors are
     * ignored so that cleanup can go on over every player.
     */
    public void removeTab(Player player) {
        playerLayouts.remove(player.getUniqueId());

        try {
            player.setPlayerListName(player.getName());
        } catch (Exception e) {
            // Silent
        }

        if (useReflection) {
            try {
                sendPlayerListHeaderFooter.invoke(player, "", "");
            } catch (Exception e) {
                // Silent
            }
        }
    }

    /**
     * Returns only an explicit override, and null when none is set, even though an automatic
     * layout may be showing.
     */
    public String getTabLayout(Player player) { return playerLayouts.get(player.getUniqueId()); }
    public boolean isEnabled() { return enabled; }

    public void reload() {
        // Tasks are cancelled before tabs are cleared, so a timer run cannot reapply them partway
        // through; reload then rebuilds everything from the new config.
        if (updateTask != null) updateTask.cancel();
        if (animationTask != null) animationTask.cancel();

        for (Player player : Bukkit.getOnlinePlayers()) {
            removeTab(player);
        }

        loadConfig();
        setupReflection();
        startTasks();
    }

    public void cleanup() {
        if (updateTask != null) updateTask.cancel();
        if (animationTask != null) animationTask.cancel();

        for (Player player : Bukkit.getOnlinePlayers()) {
            removeTab(player);
        }

        // Also drops overrides held for players who are offline, which removeTab never reached.
        playerLayouts.clear();
    }
}
