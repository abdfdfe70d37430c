/*
 * Expands placeholder tokens in text into live values drawn from the plugin's stats, duel,
 * party-duel, queue, FFA, party and arena managers, and from the server itself. A regex finds each
 * token. The player-aware overload resolves it through a large switch that falls back to a smaller
 * server-wide switch, while the player-less overload uses only the server-wide switch. Values are
 * looked up at call time with nothing cached, so each call reflects the current manager state and
 * the current clock. The array overload and the detection helper reuse the same compiled pattern.
 */
package org.prideza.AzDuels.managers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.models.PartyDuel;
import org.prideza.AzDuels.models.QueueEntry;

/**
 * Keeps no per-player state: the only fields are the plugin reference and the pattern built once
 * in the constructor.
 */
public class PlaceholderManager {

    private final AzDuels plugin;

    // Pattern to match %placeholder% or {placeholder}
    private final Pattern placeholderPattern;

    public PlaceholderManager(AzDuels plugin) {
        this.plugin = plugin;

        // The opening and closing characters are matched independently from the set %, { and }. So
        // besides %wins% and {wins}, mixed forms such as %wins} or {wins% are also recognised, and
        // a name can never contain any of those three characters. A compiled Pattern can be
        // shared, and each call creates its own Matcher.
        this.placeholderPattern = Pattern.compile("[%{}]([^%{}]+)[%{}]");
    }

    /**
     * Returns the input unchanged when either argument is null. Each token name is lower-cased
     * before lookup, so {WINS} and %wins% resolve alike. Unknown names come back from
     * getPlaceholderValue rewritten in %name% form rather than left as typed.
     */
    public String replacePlaceholders(String text, Player player) {
        if (text == null || player == null) {
            return text;
        }

        Matcher matcher = placeholderPattern.matcher(text);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String placeholder = matcher.group(1).toLowerCase();
            String replacement = getPlaceholderValue(placeholder, player);
            // quoteReplacement stops a $ or a backslash in a value, such as a display name, from
            // being read by appendReplacement as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // Copies the text after the last match; without it everything past the final token would
        // be dropped.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Server-wide variant for text with no player context: only the keys known to
     * getGeneralPlaceholderValue are expanded.
     */
    public String replacePlaceholders(String text) {
        if (text == null) {
            return text;
        }

        Matcher matcher = placeholderPattern.matcher(text);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String placeholder = matcher.group(1).toLowerCase();
            String replacement = getGeneralPlaceholderValue(placeholder);
            // Unknown placeholders are left as they were
            if (replacement == null) {
                // Because group(0) keeps the original delimiters and case, {Foo} stays {Foo} here
                // rather than becoming %foo% as on the player path.
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Resolves one lower-cased key for a player, with aliases sharing a case label. Stats are
     * keyed by player name, while duel, queue and party lookups use the UUID or the Player.
     * Variables declared in earlier labels (duel, partyDuel, queueEntry) stay in scope for the
     * rest of the switch body, which is why later cases assign them without declaring them. Moving
     * or deleting the declaring cases would stop the method compiling.
     */
    private String getPlaceholderValue(String placeholder, Player player) {
        String playerName = player.getName();

        switch (placeholder) {
            case "player":
            case "player_name":
                return playerName;

            case "player_displayname":
                return player.getDisplayName();

            case "player_uuid":
                return player.getUniqueId().toString();

            case "player_rank":
                // VIP is checked first, so a player holding both permissions reports VIP; anyone
                // with neither is Member.
                if (player.hasPermission("azduels.vip")) {
                    return "VIP";
                } else if (player.hasPermission("azduels.staff")) {
                    return "Staff";
                } else {
                    return "Member";
                }

            case "wins":
            case "azduels_wins":
                return String.valueOf(plugin.getStatsManager().getWins(playerName));

            case "losses":
            case "azduels_losses":
                return String.valueOf(plugin.getStatsManager().getLosses(playerName));

            case "streak":
            case "winstreak":
            case "azduels_streak":
                return String.valueOf(plugin.getStatsManager().getStreak(playerName));

            case "beststreak":
            case "best_streak":
            case "azduels_best_streak":
                return String.valueOf(plugin.getStatsManager().getBestStreak(playerName));

            case "totalgames":
            case "total_games":
            case "azduels_total_games":
                return String.valueOf(plugin.getStatsManager().getTotalGames(playerName));

            case "winrate":
            case "win_rate":
            case "azduels_winrate":
                // Formats the stats manager's win rate to one decimal; the percent variant below
                // is the same number with a % sign appended, so 66.666 gives 66.7 and 66.7%.
                return String.format("%.1f", plugin.getStatsManager().getWinRate(playerName));

            case "winrate_percent":
            case "win_rate_percent":
            case "azduels_winrate_percent":
                return String.format("%.1f%%", plugin.getStatsManager().getWinRate(playerName));

            case "in_duel":
                return plugin.getDuelManager().isPlayerInDuel(player.getUniqueId()) ? "true" : "false";

            case "duel_status":
                // Being in a duel takes precedence over a pending request.
                if (plugin.getDuelManager().isPlayerInDuel(player.getUniqueId())) {
                    return "In Duel";
                } else if (plugin.getDuelManager().hasPendingRequest(player.getUniqueId())) {
                    return "Pending Request";
                } else {
                    return "Available";
                }

            case "spectating":
                return plugin.getSpectatorManager().isSpectating(player) ? "true" : "false";

            case "duel_opponent":
            case "azduels_opponent":
                // A 1v1 duel is checked before a party duel; if the opponent is offline, getPlayer
                // returns null and Unknown is shown.
                Duel duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    Player opponent = plugin.getServer().getPlayer(duel.getOpponent(player.getUniqueId()));
                    return opponent != null ? opponent.getName() : "Unknown";
                }

                PartyDuel partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                if (partyDuel != null) {
                    // For party duels, return the enemy party name
                    if (partyDuel.getParty1Members().contains(player.getUniqueId())) {
                        return partyDuel.getParty2Name();
                    } else {
                        return partyDuel.getParty1Name();
                    }
                }
                return "None";

            case "duel_arena":
            case "azduels_arena":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    return duel.getArenaName();
                }

                partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                return partyDuel != null ? partyDuel.getArenaName() : "None";

            // Round and score come from the 1v1 duel, else from the party duel, as above.
            case "duel_round":
            case "azduels_current_round":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    return String.valueOf(duel.getCurrentRound());
                }
                partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                return partyDuel != null ? String.valueOf(partyDuel.getCurrentRound()) : "0";

            case "duel_total_rounds":
            case "azduels_max_rounds":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    return String.valueOf(duel.getTotalRounds());
                }
                partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                return partyDuel != null ? String.valueOf(partyDuel.getTotalRounds()) : "0";

            case "duel_score":
            case "azduels_player_score":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    return String.valueOf(duel.getPlayerScore(player.getUniqueId()));
                }
                partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                // Picks the score of the player's own side; the opponent_score case below swaps
                // the two getters.
                return partyDuel != null ? String.valueOf(partyDuel.isParty1Member(player.getUniqueId()) ?
                        partyDuel.getParty1Score() : partyDuel.getParty2Score()) : "0";

            case "opponent_score":
            case "azduels_opponent_score":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                if (duel != null) {
                    return String.valueOf(duel.getOpponentScore(player.getUniqueId()));
                }
                partyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                return partyDuel != null ? String.valueOf(partyDuel.isParty1Member(player.getUniqueId()) ?
                        partyDuel.getParty2Score() : partyDuel.getParty1Score()) : "0";

            case "azduels_kit":
            case "duel_kit":
                duel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                // For a 1v1 duel only the arena's bound kit is used. When it is absent, control
                // falls through to the party-duel check instead of returning.
                if (duel != null) {
                    String arenaName = duel.getArenaName();
                    if (arenaName != null) {
                        Arena arena = plugin.getArenaManager().getArena(arenaName);
                        if (arena != null && arena.getBoundKit() != null) {
                            return arena.getBoundKit();
                        }
                    }
                }
                
                PartyDuel playerPartyDuel = plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId());
                if (playerPartyDuel != null) {
                    // A party duel's own kit takes precedence over its arena's bound kit.
                    if (playerPartyDuel.getKit() != null) {
                        return playerPartyDuel.getKit();
                    }
                    String arenaName = playerPartyDuel.getArenaName();
                    if (arenaName != null) {
                        Arena arena = plugin.getArenaManager().getArena(arenaName);
                        if (arena != null && arena.getBoundKit() != null) {
                            return arena.getBoundKit();
                        }
                    }
                }
                
                return "None";

            case "azduels_duel_time":
            case "duel_time":
                Duel timeDuel = plugin.getDuelManager().getDuelByPlayer(player.getUniqueId());
                // The party duel is looked up only when there is no 1v1 duel, so the start time
                // comes from exactly one of them.
                partyDuel = timeDuel == null ? plugin.getPartyDuelManager().getPartyDuelByPlayer(player.getUniqueId()) : null;
                if (timeDuel != null || partyDuel != null) {
                    long startTime = timeDuel != null ? timeDuel.getStartTime() : partyDuel.getStartTime();
                    long currentTime = System.currentTimeMillis();
                    // Integer division drops the milliseconds, and minutes are not wrapped into
                    // hours: 125,400 ms gives 125 s, shown as 02:05, and 3,725 s shows as 62:05.
                    long elapsedSeconds = (currentTime - startTime) / 1000;
                    long minutes = elapsedSeconds / 60;
                    long seconds = elapsedSeconds % 60;
                    return String.format("%02d:%02d", minutes, seconds);
                }
                return "00:00";

            case "rank_wins":
                return String.valueOf(getRankByWins(playerName));

            case "rank_winrate":
            case "rank_win_rate":
                return String.valueOf(getRankByWinRate(playerName));

            case "rank_streak":
                return String.valueOf(getRankByStreak(playerName));

            case "azduels_queue_arena":
                QueueEntry queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (queueEntry != null) {
                    return queueEntry.getArenaName() != null ? queueEntry.getArenaName() : "Any";
                }
                return "None";

            case "azduels_queue_kit":
                queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (queueEntry != null) {
                    return queueEntry.getKitName() != null ? queueEntry.getKitName() : "Any";
                }
                return "None";

            case "azduels_queue_position":
                int position = plugin.getQueueManager().getQueuePosition(player.getUniqueId());
                // A position of zero or below is treated as not queued; positive values are shown
                // as returned.
                return position > 0 ? String.valueOf(position) : "Not in queue";

            case "azduels_queue_time":
                queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                if (queueEntry != null) {
                    // Same mm:ss scheme as the duel timer, measured from the queue join time.
                    long queueTime = System.currentTimeMillis() - queueEntry.getJoinTime();
                    long seconds = queueTime / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    return String.format("%02d:%02d", minutes, seconds);
                }
                return "00:00";

            case "azduels_queue_status":
                return plugin.getQueueManager().isPlayerInQueue(player) ? "In Queue" : "Not in Queue";

            case "azduels_queue_waiting_players":
                queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                // Counts the arena-specific queue when the entry names an arena. Otherwise,
                // including when the player is not queued at all, the general queue size is shown.
                if (queueEntry != null && queueEntry.getArenaName() != null) {
                    return String.valueOf(plugin.getQueueManager().getArenaQueueSize(queueEntry.getArenaName()));
                }
                return String.valueOf(plugin.getQueueManager().getGeneralQueueSize());

            case "azduels_queue_arena_type":
                queueEntry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                // Three outcomes: General when not queued or queued without an arena, the arena's
                // type name when it exists, and DUEL when the named arena can no longer be found.
                if (queueEntry != null) {
                    String arenaName = queueEntry.getArenaName();
                    if (arenaName != null) {
                        Arena arena = plugin.getArenaManager().getArena(arenaName);
                        return arena != null ? arena.getType().name() : "DUEL";
                    }
                }
                return "General";

            case "azduels_ffa_status":
            case "ffa_status":
                return plugin.getFFAManager().isPlayerInFFA(player) ? "In FFA" : "Not in FFA";

            case "azduels_ffa_arena":
            case "ffa_arena":
                Arena ffaArenaObj = plugin.getFFAManager().getPlayerArena(player);
                return ffaArenaObj != null ? ffaArenaObj.getName() : "None";

            case "azduels_ffa_players":
            case "ffa_players":
                Arena currentArenaObj = plugin.getFFAManager().getPlayerArena(player);
                if (currentArenaObj != null) {
                    return String.valueOf(plugin.getFFAManager().getArenaPlayerCount(currentArenaObj.getName()));
                }
                return "0";

            case "azduels_ffa_max_players":
            case "ffa_max_players":
                Arena ffaMaxArenaObj = plugin.getFFAManager().getPlayerArena(player);
                if (ffaMaxArenaObj != null) {
                    int maxPlayers = ffaMaxArenaObj.getMaxPlayers();
                    // A maximum of -1 is shown as the infinity sign, which is also the result when
                    // the player is in no FFA arena.
                    return maxPlayers == -1 ? "\u221e" : String.valueOf(maxPlayers);
                }
                return "\u221e";

            case "azduels_ffa_kills":
            case "ffa_kills":
                return String.valueOf(plugin.getFFAManager().getPlayerKills(player));

            case "azduels_ffa_deaths":
            case "ffa_deaths":
                return String.valueOf(plugin.getFFAManager().getPlayerDeaths(player));

            case "azduels_ffa_kdr":
            case "ffa_kdr":
                int kills = plugin.getFFAManager().getPlayerKills(player);
                int deaths = plugin.getFFAManager().getPlayerDeaths(player);
                // With no deaths the raw kill count is returned instead of dividing by zero.
                // Otherwise the ratio has two decimals, so 7 kills and 2 deaths give 3.50.
                return deaths > 0 ? String.format("%.2f", (double) kills / deaths) : String.valueOf(kills);

            case "azduels_ffa_time":
            case "ffa_time":
                // The join time is read only for players currently in FFA, and the elapsed time
                // uses the same mm:ss scheme as the duel timer.
                if (plugin.getFFAManager().isPlayerInFFA(player)) {
                    long ffaTime = System.currentTimeMillis() - plugin.getFFAManager().getPlayerJoinTime(player);
                    long ffaSeconds = ffaTime / 1000;
                    long ffaMinutes = ffaSeconds / 60;
                    ffaSeconds = ffaSeconds % 60;
                    return String.format("%02d:%02d", ffaMinutes, ffaSeconds);
                }
                return "00:00";

            case "azduels_ffa_kit":
            case "ffa_kit":
                Arena ffaKitArena = plugin.getFFAManager().getPlayerArena(player);
                if (ffaKitArena != null) {
                    String kitName = plugin.getFFAManager().getArenaKit(ffaKitArena.getName());
                    return kitName != null ? kitName : "None";
                }
                return "None";

            case "azduels_party_name":
                // isInParty is checked before getPlayerParty, and the null check on the party
                // covers the case where the two disagree.
                if (plugin.getPartyManager().isInParty(player)) {
                    Party party = plugin.getPartyManager().getPlayerParty(player);
                    return party != null ? party.getName() : "None";
                }
                return "None";

            case "azduels_party_leader":
                if (plugin.getPartyManager().isInParty(player)) {
                    Party party = plugin.getPartyManager().getPlayerParty(player);
                    if (party != null) {
                        // An offline leader resolves to null and is shown as Unknown.
                        Player leader = plugin.getServer().getPlayer(party.getLeader());
                        return leader != null ? leader.getName() : "Unknown";
                    }
                }
                return "None";

            case "azduels_party_size":
                if (plugin.getPartyManager().isInParty(player)) {
                    Party party = plugin.getPartyManager().getPlayerParty(player);
                    return party != null ? String.valueOf(party.getMembers().size()) : "0";
                }
                return "0";

            case "azduels_party_max_size":
                // A fixed value; it is not read from any party or configuration object here.
                return "8"; 

            case "azduels_party_members":
                if (plugin.getPartyManager().isInParty(player)) {
                    Party party = plugin.getPartyManager().getPlayerParty(player);
                    if (party != null) {
                        StringBuilder members = new StringBuilder();
                        for (UUID memberId : party.getMembers()) {
                            // getPlayer returns null for offline members, so only online members
                            // are listed, comma-separated. If none are online the result is an
                            // empty string, not None.
                            Player member = plugin.getServer().getPlayer(memberId);
                            if (member != null) {
                                if (members.length() > 0) {
                                    members.append(", ");
                                }
                                members.append(member.getName());
                            }
                        }
                        return members.toString();
                    }
                }
                return "None";

            case "azduels_party_status":
                return plugin.getPartyManager().isInParty(player) ? "In Party" : "Not in Party";

            case "azduels_party_chat":
                return plugin.getPartyManager().isInPartyChat(player) ? "Enabled" : "Disabled";

            case "azduels_party_age":
                if (plugin.getPartyManager().isInParty(player)) {
                    Party party = plugin.getPartyManager().getPlayerParty(player);
                    if (party != null) {
                        // Party age uses the same mm:ss scheme, measured from the party's creation
                        // time.
                        long ageMillis = System.currentTimeMillis() - party.getCreatedTime();
                        long ageSeconds = ageMillis / 1000;
                        long ageMinutes = ageSeconds / 60;
                        ageSeconds = ageSeconds % 60;
                        return String.format("%02d:%02d", ageMinutes, ageSeconds);
                    }
                }
                return "00:00";

            case "azduels_arena_status":

                // The arena comes from the queue entry when queued, otherwise from the FFA
                // manager; the queue wins if both apply. A queue entry without an arena, or no
                // context at all, yields Unknown.
                String contextArena = null;
                if (plugin.getQueueManager().isPlayerInQueue(player)) {
                    QueueEntry entry = plugin.getQueueManager().getQueueEntry(player.getUniqueId());
                    if (entry != null)
                        contextArena = entry.getArenaName();
                } else if (plugin.getFFAManager().isPlayerInFFA(player)) {
                    contextArena = plugin.getFFAManager().getPlayerArena(player.getUniqueId());
                }

                if (contextArena != null) {
                    Arena arena = plugin.getArenaManager().getArena(contextArena);
                    // A named arena that no longer exists reports Disabled.
                    return arena != null && arena.isEnabled() ? "Enabled" : "Disabled";
                }
                return "Unknown";

            case "azduels_total_arenas":
                // This key is matched here before the default branch. So the player-aware path
                // counts getArenas(), while the player-less path answers the same key from
                // getTotalArenaCount().
                return String.valueOf(plugin.getArenaManager().getArenas().size());

            case "azduels_enabled_arenas":
                // The enabled and disabled counts come from two separate passes over getArenas(),
                // one per call.
                long enabledCount = plugin.getArenaManager().getArenas().stream()
                        .filter(Arena::isEnabled)
                        .count();
                return String.valueOf(enabledCount);

            case "azduels_disabled_arenas":
                long disabledCount = plugin.getArenaManager().getArenas().stream()
                        .filter(arena -> !arena.isEnabled())
                        .count();
                return String.valueOf(disabledCount);

            default:
                String generalValue = getGeneralPlaceholderValue(placeholder);
                // Unknown keys are returned as %key% in lower case, whatever delimiters and case
                // the text used.
                return generalValue != null ? generalValue : "%" + placeholder + "%";
        }
    }

    /**
     * Handles keys that need no player. Returns null for an unknown key so each caller picks its
     * own fallback: the player-less overload keeps the original token, while the player path
     * rewrites it as %key%.
     */
    private String getGeneralPlaceholderValue(String placeholder) {
        switch (placeholder) {
            case "server_name":
                return plugin.getServer().getName();

            case "server_version":
                return plugin.getServer().getVersion();

            case "online_players":
            case "server_online":
                return String.valueOf(plugin.getServer().getOnlinePlayers().size());

            case "max_players":
                return String.valueOf(plugin.getServer().getMaxPlayers());

            case "plugin_version":
                return plugin.getDescription().getVersion();

            case "plugin_name":
                return plugin.getDescription().getName();

            case "active_duels":
            case "azduels_active_duels":
                return String.valueOf(plugin.getDuelManager().getActiveDuelsCount());

            case "total_arenas":
            case "azduels_total_arenas":
                return String.valueOf(plugin.getArenaManager().getTotalArenaCount());

            case "available_arenas":
            case "azduels_available_arenas":
                return String.valueOf(plugin.getArenaManager().getAvailableArenaCount());

            case "time":
                // These three use the java.time toString output in ISO-8601 form, taken from the
                // system default time zone, with no formatter applied.
                return LocalTime.now().toString();

            case "date":
                return LocalDate.now().toString();

            case "datetime":
                return LocalDateTime.now().toString();

            default:
                return null;
        }
    }

    /**
     * Rank is the 1-based position in the full ordered list, fetched with Integer.MAX_VALUE as the
     * limit, and a player not in the list gets one past the end. With 10 names and the player
     * third, indexOf gives 2 and the rank is 3. If the player is absent, indexOf gives -1, the
     * rank of 0 fails the check, and 11 is returned. indexOf compares names exactly, including
     * case.
     */
    private int getRankByWins(String playerName) {
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByWins(Integer.MAX_VALUE);
        int rank = topPlayers.indexOf(playerName) + 1;
        return rank > 0 ? rank : topPlayers.size() + 1;
    }

    /**
     * Same ranking rule as getRankByWins, applied to the win-rate ordering.
     */
    private int getRankByWinRate(String playerName) {
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByWinRate(Integer.MAX_VALUE, 1);
        int rank = topPlayers.indexOf(playerName) + 1;
        return rank > 0 ? rank : topPlayers.size() + 1;
    }

    /**
     * Same ranking rule as getRankByWins, applied to the streak ordering.
     */
    private int getRankByStreak(String playerName) {
        List<String> topPlayers = plugin.getStatsManager().getTopPlayersByStreak(Integer.MAX_VALUE);
        int rank = topPlayers.indexOf(playerName) + 1;
        return rank > 0 ? rank : topPlayers.size() + 1;
    }

    /**
     * Returns null for a null array; otherwise returns a new array of the same length and leaves
     * the input untouched. Each element goes through the player overload, which passes null
     * elements through and leaves all text unchanged when the player is null.
     */
    public String[] replacePlaceholders(String[] texts, Player player) {
        if (texts == null) {
            return null;
        }

        String[] result = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            result[i] = replacePlaceholders(texts[i], player);
        }
        return result;
    }

    /**
     * Only tests whether the pattern matches somewhere, not whether the key is known, so text
     * holding an unknown token still returns true.
     */
    public boolean hasPlaceholders(String text) {
        return text != null && placeholderPattern.matcher(text).find();
    }
}
