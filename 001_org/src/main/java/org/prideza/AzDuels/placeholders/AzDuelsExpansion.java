/*
 * Resolves the "azduels" PlaceholderAPI placeholders for a player by reading from the plugin's
 * stats, duel, spectator, arena and queue managers. onRequest first lowercases the parameter and
 * tries a fixed set of keys in a switch, each of which returns directly. Any key the switch does
 * not match falls through to prefix parsing for leaderboard entries of the form top_<stat>_<n>
 * (player name) and top_<stat>_value_<n> (that player's stat). Rank helpers scan a top-100 list,
 * while the leaderboard helpers index a top-10 list. The value helpers reuse the name lookups. The
 * only state held is the plugin reference, so every request queries the managers afresh.
 */
package org.prideza.AzDuels.placeholders;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.QueueEntry;

public class AzDuelsExpansion extends PlaceholderExpansion {
    /**
     * Single access point to all managers; each placeholder value is fetched live through it
     * rather than cached here.
     */
    private final AzDuels plugin;

    public AzDuelsExpansion(AzDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "azduels";
    }

    @Override
    public String getAuthor() {
        // The authors list is rendered with List.toString, so two authors come out bracketed and
        // comma-separated, e.g. "[A, B]".
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Unknown players and offline players with no recorded name both yield an empty string
        // rather than null.
        if (player == null) return "";

        String playerName = player.getName();
        if (playerName == null) return "";

        // Lowercasing lets "Wins" and "WINS" resolve like "wins"; the prefix checks further down
        // use params as given, so those stay case-sensitive.
        switch (params.toLowerCase()) {
            case "wins":
                return String.valueOf(plugin.getStatsManager().getWins(playerName));
            
            case "losses":
                return String.valueOf(plugin.getStatsManager().getLosses(playerName));
            
            case "kills":
                return String.valueOf(plugin.getStatsManager().getKills(playerName));
            
            case "streak":
            case "winstreak":
                return String.valueOf(plugin.getStatsManager().getStreak(playerName));

            case "beststreak":
            case "best_streak":
                return String.valueOf(plugin.getStatsManager().getBestStreak(playerName));

            case "totalgames":
            case "total_games":
                return String.valueOf(plugin.getStatsManager().getTotalGames(playerName));
            
            case "winrate":
            case "win_rate":
                // One decimal place using the default locale, e.g. a rate of 66.666 becomes
                // "66.7"; the percent variant below only appends a literal % sign.
                return String.format("%.1f", plugin.getStatsManager().getWinRate(playerName));
            
            case "winrate_percent":
            case "win_rate_percent":
                return String.format("%.1f%%", plugin.getStatsManager().getWinRate(playerName));
            
            case "in_duel":
                return plugin.getDuelManager().isPlayerInDuel(player.getUniqueId()) ? "true" : "false";
            
            case "duel_status":
                // Being in a duel is checked first, so a player who is dueling and also has a
                // pending request reports "In Duel".
                if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
                    return "In Duel";
                }
                if (plugin.getDuelManager().hasPendingRequest(player.getUniqueId())) {
                    return "Pending Request";
                }
                return "Available";
            
            case "spectating":
                // getPlayer() gives the online Player object, which Bukkit returns as null when
                // the player is offline.
                return plugin.getSpectatorManager().isSpectating(player.getPlayer()) ? "true" : "false";
            
            case "rank_wins":
                // Rank is the 1-based place in a top-100 list; see getRankByWins for the unranked
                // value.
                return String.valueOf(getRankByWins(playerName));

            case "rank_winrate":
            case "rank_win_rate":
                return String.valueOf(getRankByWinRate(playerName));

            case "rank_streak":
                return String.valueOf(getRankByStreak(playerName));

            case "rank_kills":
                return String.valueOf(getRankByKills(playerName));

            case "rank_losses":
                return String.valueOf(getRankByLosses(playerName));

            case "rank_total_games":
            case "rank_totalgames":
                return String.valueOf(getRankByTotalGames(playerName));
            
            case "opponent":
            case "duel_opponent":
                Duel duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    // The opponent is resolved through the server by UUID, so an opponent who is
                    // offline shows "Unknown" even though the duel exists.
                    Player opponent = plugin.getServer().getPlayer(duel.getOpponent(player.getUniqueId()));
                    return opponent != null ? opponent.getName() : "Unknown";
                }
                return "None";

            case "arena":
            case "duel_arena":
                Duel playerDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                return playerDuel != null ? playerDuel.getArenaName() : "None";

            case "current_round":
            case "duel_round":
                Duel currentDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                // "0" doubles as the value for both "no duel" and a round counter that is
                // genuinely zero.
                return currentDuel != null ? String.valueOf(currentDuel.getCurrentRound()) : "0";

            case "max_rounds":
            case "total_rounds":
            case "duel_total_rounds":
                Duel totalDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                return totalDuel != null ? String.valueOf(totalDuel.getTotalRounds()) : "0";

            case "player_score":
            case "duel_score":
                Duel scoreDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                // The score is looked up by this player's UUID; opponent_score below asks the duel
                // for the other side's score with the same UUID.
                return scoreDuel != null ? String.valueOf(scoreDuel.getPlayerScore(player.getUniqueId())) : "0";

            case "opponent_score":
                Duel opponentScoreDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (opponentScoreDuel != null) {
                    return String.valueOf(opponentScoreDuel.getOpponentScore(player.getUniqueId()));
                }
                return "0";

            case "active_duels":
                return String.valueOf(plugin.getDuelManager().getActiveDuelsCount());

            case "total_arenas":
                return String.valueOf(plugin.getArenaManager().getTotalArenaCount());

            case "available_arenas":
                return String.valueOf(plugin.getArenaManager().getAvailableArenaCount());
            
            case "duel_time":
                Duel timeDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (timeDuel != null) {
                    long startTime = timeDuel.getStartTime();
                    long currentTime = System.currentTimeMillis();
                    // Integer division truncates to whole seconds; e.g. a duel started 125,400 ms
                    // ago gives 125 s, then 2 minutes and 5 seconds, shown as "2:05". Minutes are
                    // not capped at 59, so 61 minutes show as "61:00".
                    long elapsedSeconds = (currentTime - startTime) / 1000;
                    long minutes = elapsedSeconds / 60;
                    long seconds = elapsedSeconds % 60;
                    return String.format("%d:%02d", minutes, seconds);
                }
                return "0:00";

            case "queue_arena":
                QueueEntry queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (queueEntry != null) {
                    String arenaName = queueEntry.getArenaName();
                    // A queue entry with no arena name is treated as a general queue and shown as
                    // "General"; "None" below means the player is not queued.
                    return arenaName != null ? arenaName : "General";
                }
                return "None";

            case "queue_kit":
                QueueEntry kitQueueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (kitQueueEntry != null) {
                    String arenaName = kitQueueEntry.getArenaName();
                    if (arenaName != null) {
                        // The kit comes from the queued arena's bound kit; a missing arena, an
                        // arena without a bound kit, or a queue with no arena all show "Any".
                        Arena arena = plugin.getArenaManager().getArena(arenaName);
                        return arena != null && arena.getBoundKit() != null ? arena.getBoundKit() : "Any";
                    }
                    return "Any";
                }
                return "None";

            case "queue_position":
                QueueEntry posQueueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (posQueueEntry != null) {
                    // The position is only requested when the player has a queue entry, so
                    // non-queued players get "0" without a lookup.
                    return String.valueOf(plugin.getQueueManager().getQueuePosition(player.getUniqueId()));
                }
                return "0";

            case "queue_time":
                QueueEntry timeQueueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (timeQueueEntry != null) {
                    // Formatted the same way as duel_time, measured from the entry's join time.
                    long waitTime = System.currentTimeMillis() - timeQueueEntry.getJoinTime();
                    long waitSeconds = waitTime / 1000;
                    long minutes = waitSeconds / 60;
                    long seconds = waitSeconds % 60;
                    return String.format("%d:%02d", minutes, seconds);
                }
                return "0:00";
        }

        // Player-specific leaderboard placeholders
        if (params.startsWith("top_wins_") && !params.startsWith("top_wins_value_")) {
            try {
                // 9 is the length of "top_wins_", so "top_wins_3" parses 3; a non-number after the
                // prefix yields an empty string.
                int position = Integer.parseInt(params.substring(9));
                return getTopPlayerByWins(position);
            } catch (NumberFormatException e) {
                return "";
            }
        }

        if (params.startsWith("top_losses_") && !params.startsWith("top_losses_value_")) {
            try {
                // 11 is the length of "top_losses_".
                int position = Integer.parseInt(params.substring(11));
                return getTopPlayerByLosses(position);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        
        if (params.startsWith("top_kills_") && !params.startsWith("top_kills_value_")) {
            try {
                // 10 is the length of "top_kills_".
                int position = Integer.parseInt(params.substring(10));
                return getTopPlayerByKills(position);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        
        if (params.startsWith("top_streak_") && !params.startsWith("top_streak_value_")) {
            try {
                // 11 is the length of "top_streak_".
                int position = Integer.parseInt(params.substring(11));
                return getTopPlayerByStreak(position);
            } catch (NumberFormatException e) {
                return "";
            }
        }

        // Both spellings are accepted, and both value spellings are excluded for the same reason
        // as with wins.
        if ((params.startsWith("top_totalgames_") || params.startsWith("top_total_games_"))
                && !params.startsWith("top_totalgames_value_") && !params.startsWith("top_total_games_value_")) {
            try {
                // The substring offset depends on which prefix matched: 15 for "top_totalgames_"
                // and 16 for "top_total_games_".
                int position = params.startsWith("top_totalgames_")
                    ? Integer.parseInt(params.substring(15))
                    : Integer.parseInt(params.substring(16));
                return getTopPlayerByTotalGames(position);
            } catch (NumberFormatException e) {
                return "";
            }
        }
        
        // Value-based leaderboard placeholders
        if (params.startsWith("top_wins_value_")) {
            try {
                // 15 is the length of "top_wins_value_", so "top_wins_value_2" parses 2.
                int position = Integer.parseInt(params.substring(15));
                return getTopPlayerWinsValue(position);
            } catch (NumberFormatException e) {
                return "0";
            }
        }

        if (params.startsWith("top_losses_value_")) {
            try {
                // 17 is the length of "top_losses_value_".
                int position = Integer.parseInt(params.substring(17));
                return getTopPlayerLossesValue(position);
            } catch (NumberFormatException e) {
                return "0";
            }
        }
        
        if (params.startsWith("top_kills_value_")) {
            try {
                // 16 is the length of "top_kills_value_".
                int position = Integer.parseInt(params.substring(16));
                return getTopPlayerKillsValue(position);
            } catch (NumberFormatException e) {
                return "0";
            }
        }
        
        if (params.startsWith("top_streak_value_")) {
            try {
                // 17 is the length of "top_streak_value_".
                int position = Integer.parseInt(params.substring(17));
                return getTopPlayerStreakValue(position);
            } catch (NumberFormatException e) {
                return "0";
            }
        }

        if (params.startsWith("top_totalgames_value_") || params.startsWith("top_total_games_value_")) {
            try {
                // 21 and 22 are the lengths of the two value prefixes.
                int position = params.startsWith("top_totalgames_value_")
                    ? Integer.parseInt(params.substring(21))
                    : Integer.parseInt(params.substring(22));
                return getTopPlayerTotalGamesValue(position);
            } catch (NumberFormatException e) {
                return "0";
            }
        }
        
        // Null tells PlaceholderAPI that the placeholder is not one this expansion recognizes.
        return null;
    }

    // Get player ranking functions
    private int getRankByWins(String playerName) {
        // Matches by exact, case-sensitive name within the first 100 entries and returns the index
        // plus one. If the name is absent, the result is one past the list size: 101 when the list
        // is full, or 6 when only 5 players are listed.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByWins(100);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1; // Not ranked if not in top 100
    }

    private int getRankByWinRate(String playerName) {
        // Uses the same scan as getRankByWins, over the list returned for win rate with the
        // arguments 100 and 1.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByWinRate(100, 1);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1;
    }

    private int getRankByStreak(String playerName) {
        // Same scan as getRankByWins, over the streak ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByStreak(100);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1;
    }

    private int getRankByKills(String playerName) {
        // Same scan as getRankByWins, over the kills ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByKills(100);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1;
    }

    private int getRankByLosses(String playerName) {
        // Same scan as getRankByWins, over the losses ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByLosses(100);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1;
    }

    private int getRankByTotalGames(String playerName) {
        // Same scan as getRankByWins, over the total-games ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByTotalGames(100);
        for (int i = 0; i < topPlayers.size(); i++) {
            if (topPlayers.get(i).equals(playerName)) {
                return i + 1;
            }
        }
        return topPlayers.size() + 1;
    }
    
    // Get top player by specific stat
    private String getTopPlayerByWins(int position) {
        // Only 10 names are fetched, so positions above 10 return "" even if more players exist;
        // position 0 or a negative number also returns "".
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByWins(10);
        if (position > 0 && position <= topPlayers.size()) {
            return topPlayers.get(position - 1);
        }
        return "";
    }
    
    private String getTopPlayerByLosses(int position) {
        // Same bounds as getTopPlayerByWins over the losses ordering; out-of-range positions give
        // "".
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByLosses(10);
        if (position > 0 && position <= topPlayers.size()) {
            return topPlayers.get(position - 1);
        }
        return "";
    }
    
    private String getTopPlayerByKills(int position) {
        // Same bounds as getTopPlayerByWins over the kills ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByKills(10);
        if (position > 0 && position <= topPlayers.size()) {
            return topPlayers.get(position - 1);
        }
        return "";
    }
    
    private String getTopPlayerByStreak(int position) {
        // Same bounds as getTopPlayerByWins over the streak ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByStreak(10);
        if (position > 0 && position <= topPlayers.size()) {
            return topPlayers.get(position - 1);
        }
        return "";
    }

    private String getTopPlayerByTotalGames(int position) {
        // Same bounds as getTopPlayerByWins over the total-games ordering.
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByTotalGames(10);
        if (position > 0 && position <= topPlayers.size()) {
            return topPlayers.get(position - 1);
        }
        return "";
    }
    
    // Get stat value for top player
    private String getTopPlayerWinsValue(int position) {
        // Resolves the name first and then reads that player's stat, so the stats manager is
        // queried twice. An empty name, meaning the position is out of range, maps to "0".
        String playerName = getTopPlayerByWins(position);
        if (!playerName.isEmpty()) {
            return String.valueOf(plugin.getStatsManager().getWins(playerName));
        }
        return "0";
    }
    
    private String getTopPlayerLossesValue(int position) {
        // Same name-then-stat lookup for losses; an out-of-range position gives "0".
        String playerName = getTopPlayerByLosses(position);
        if (!playerName.isEmpty()) {
            return String.valueOf(plugin.getStatsManager().getLosses(playerName));
        }
        return "0";
    }
    
    private String getTopPlayerKillsValue(int position) {
        // Same name-then-stat lookup for kills.
        String playerName = getTopPlayerByKills(position);
        if (!playerName.isEmpty()) {
            return String.valueOf(plugin.getStatsManager().getKills(playerName));
        }
        return "0";
    }
    
    private String getTopPlayerStreakValue(int position) {
        // Reads the current streak of the player ranked by streak, not the best streak.
        String playerName = getTopPlayerByStreak(position);
        if (!playerName.isEmpty()) {
            return String.valueOf(plugin.getStatsManager().getStreak(playerName));
        }
        return "0";
    }

    private String getTopPlayerTotalGamesValue(int position) {
        // Same name-then-stat lookup for total games; an empty name gives "0".
        String playerName = getTopPlayerByTotalGames(position);
        if (!playerName.isEmpty()) {
            return String.valueOf(plugin.getStatsManager().getTotalGames(playerName));
        }
        return "0";
    }
}
