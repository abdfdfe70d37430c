/*
 * Resolves PlaceholderAPI placeholders under the azduels identifier for a given online player.
 * Values come from the player's PlayerData and from the plugin's queue, kit, duel and config
 * managers. onPlaceholderRequest tests params against a chain of exact names and prefixes in
 * order, so an earlier match wins over a later one. Per-kit ELO averages are recomputed on every
 * request over the kit manager's current kit names. Params that match no branch leave the result
 * null, and that null is what gets returned.
 */
package org.prideza.azduels.placeholders;

import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.PlayerData;

public class AzDuelsExpansion extends PlaceholderExpansion {

    private final AzDuels plugin;

    public AzDuelsExpansion(AzDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // Placeholders are written as %azduels_<params>%, and only the part after the identifier
        // and its underscore reaches onPlaceholderRequest.
        return "azduels";
    }

    @Override
    public String getAuthor() {
        // The author list is rendered with List.toString, so several authors appear as one
        // bracketed, comma-separated string.
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // A missing player gets an empty string, since every branch below reads the player's UUID.
        if (player == null) {
            return "";
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        // A UUID with no stored data also yields an empty string, so no branch has to guard
        // against a null PlayerData.
        if (data == null) {
            return "";
        }

        // Stays null unless a branch recognises params; the azstreak_rank and selected_kit
        // branches also test for null to learn that their loop found nothing.
        String result = null;

        // Base placeholders
        if (params.equals("in_match")) {
            result = data.isInDuel() ? "true" : "false";
        } else if (params.equals("in_queue")) {
            result = plugin.getQueueManager().isPlayerInQueue(player.getUniqueId()) ? "true" : "false";
        } else if (params.equals("status")) {
            // Duel state is checked before queue state, so a player flagged both ways shows In
            // Match.
            if (data.isInDuel()) {
                result = "In Match";
            } else if (plugin.getQueueManager().isPlayerInQueue(player.getUniqueId())) {
                result = "In Queue";
            } else {
                result = "Available";
            }
        } else if (params.equals("wins")) {
            result = String.valueOf(data.getTotalWins());
        } else if (params.equals("losses")) {
            result = String.valueOf(data.getTotalLosses());
        } else if (params.equals("elo")) {
            // Get average ELO across all kits
            int totalElo = 0;
            int kitCount = 0;
            // The average is the integer sum of per-kit ELO divided by the kit count, truncated:
            // kits at 1000 and 1035 sum to 2035 and give 1017. Kits never played count at
            // PlayerData's default of 1000.
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalElo += data.getKitElo(kit);
                kitCount++;
            }
            // With no kits defined, the configured default ELO is shown instead, which avoids
            // dividing by zero.
            result = String.valueOf(kitCount > 0 ? totalElo / kitCount : plugin.getConfigManager().getDefaultElo());
        } else if (params.equals("elo_formatted")) {
            // Formatted ELO
            int totalElo = 0;
            int kitCount = 0;
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalElo += data.getKitElo(kit);
                kitCount++;
            }
            // Same average as the elo placeholder, then grouped with the default locale's
            // thousands separator, so 1250 becomes 1,250 under an English locale.
            int avgElo = kitCount > 0 ? totalElo / kitCount : plugin.getConfigManager().getDefaultElo();

            // Format with commas for thousands
            result = String.format("%,d", avgElo);
        } else if (params.equals("elo_rank")) {
            // Rank name from the average ELO
            int totalElo = 0;
            int kitCount = 0;
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalElo += data.getKitElo(kit);
                kitCount++;
            }
            int avgElo = kitCount > 0 ? totalElo / kitCount : plugin.getConfigManager().getDefaultElo();

            // Thresholds are checked from the highest down and the first bound reached wins: an
            // average of 1450 skips Diamond and Platinum and becomes Gold, while the 1000 default
            // falls through to Bronze.
            if (avgElo >= 2000) result = "Diamond";
            else if (avgElo >= 1700) result = "Platinum";
            else if (avgElo >= 1400) result = "Gold";
            else if (avgElo >= 1100) result = "Silver";
            else result = "Bronze";
        } else if (params.startsWith("top_elo_")) {
            // Top ELO placeholder
            String[] parts = params.split("_");
            // Splitting top_elo_3 or top_elo_3_value on underscores puts the position in parts[2];
            // anything after it is inspected only through endsWith below.
            if (parts.length >= 3) {
                try {
                    // A non-numeric position throws NumberFormatException, which is caught below
                    // and gives an empty string; only positions 1 to 10 are served.
                    int position = Integer.parseInt(parts[2]);
                    if (position < 1 || position > 10) {
                        result = "";
                    } else {
                        // Asks for exactly as many top entries as the position needs, and gives an
                        // empty result when fewer players exist than that rank.
                        Map<UUID, PlayerData> topPlayers = plugin.getPlayerDataManager().getTopPlayersByElo(position);
                        if (topPlayers.size() < position) {
                            result = "";
                        } else {
                            // Picks the entry at index position - 1 in the returned map's
                            // iteration order, so the ranking follows whatever order that map
                            // yields.
                            PlayerData topPlayer = (PlayerData) topPlayers.values().toArray()[position - 1];
                            // Any suffix other than _value, including no suffix at all, returns
                            // the ranked player's name.
                            if (params.endsWith("_value")) {
                                // Return ELO value
                                int totalElo = 0;
                                int kitCount = 0;
                                // The ranked player's average is computed the same way as the
                                // requesting player's, with the same default when no kits exist.
                                for (String kit : plugin.getKitManager().getKitNames()) {
                                    totalElo += topPlayer.getKitElo(kit);
                                    kitCount++;
                                }
                                int avgElo = kitCount > 0 ? totalElo / kitCount : plugin.getConfigManager().getDefaultElo();
                                result = String.valueOf(avgElo);
                            } else {
                                // Return player name
                                result = topPlayer.getName();
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    result = "";
                }
            } else {
                result = "";
            }
        } else if (params.equals("streak")) {
            result = String.valueOf(data.getCurrentStreak());
        } else if (params.equals("best_streak")) {
            result = String.valueOf(data.getBestStreak());
        }
        else if (params.equals("azstreak_rank")) {
        // Fetches up to 100 players by streak and walks them in iteration order, counting from 1,
        // until the requesting player's UUID is found.
        Map<UUID, PlayerData> topPlayers = plugin.getPlayerDataManager().getTopPlayersByStreak(100);

        int rank = 1;
        for (PlayerData topPlayer : topPlayers.values()) {
            if (topPlayer.getUuid().equals(player.getUniqueId())) {
                result = String.valueOf(rank);
                break;
            }
            rank++;
        }

        if (result == null) {
            result = "N/A";  // Player not in the top 100
        }
    } else if (params.startsWith("azstreak_best_")) {
        // Top streak placeholders
        String[] parts = params.split("_");
        // For azstreak_best_2_name the pieces are azstreak, best, 2 and name, so parts[2] holds
        // the position, as in the top_elo branch.
        if (parts.length >= 3) {
            try {
                int position = Integer.parseInt(parts[2]);
                if (position < 1 || position > 10) {
                    result = "";
                } else {
                    Map<UUID, PlayerData> topPlayers = plugin.getPlayerDataManager().getTopPlayersByStreak(position);
                    if (topPlayers.size() < position) {
                        result = "";
                    } else {
                        PlayerData topPlayer = (PlayerData) topPlayers.values().toArray()[position - 1];
                        // The value reported is getBestStreak, the player's record, not the
                        // current streak.
                        if (params.endsWith("_value")) {
                            // Return streak value
                            result = String.valueOf(topPlayer.getBestStreak());
                        } else if (params.endsWith("_name")) {
                            // Return player name
                            result = topPlayer.getName();
                        } else {
                            // Without a _value or _name suffix the result is empty, unlike
                            // top_elo, where a missing suffix means the name.
                            result = "";
                        }
                    }
                }
            } catch (NumberFormatException e) {
                result = "";
            }
        } else {
            result = "";
        }
    } else if (params.equals("rating")) {
            // Get average ELO across all kits (equivalent to elo)
            int totalElo = 0;
            int kitCount = 0;
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalElo += data.getKitElo(kit);
                kitCount++;
            }
            result = String.valueOf(kitCount > 0 ? totalElo / kitCount : plugin.getConfigManager().getDefaultElo());
        } else if (params.equals("+elo") || params.equals("+rating")) {
            // Return ELO gain value
            result = "+" + plugin.getConfigManager().getEloWinChange();
        } else if (params.equals("-elo") || params.equals("-rating")) {
            // Return ELO loss value
            result = "-" + plugin.getConfigManager().getEloLossChange();
        } else if (params.startsWith("kit_elo_")) {
            // Drops the 8-character kit_elo_ prefix and uses the rest as the kit name exactly as
            // typed, so an unknown or differently cased name returns the 1000 default rather than
            // an error.
            String kitName = params.substring(8);
            result = String.valueOf(data.getKitElo(kitName));
        } else if (params.startsWith("kit_wins_")) {
            // Nine characters cover kit_wins_; an unknown kit reads as 0 wins.
            String kitName = params.substring(9);
            result = String.valueOf(data.getKitWins(kitName));
        } else if (params.startsWith("kit_losses_")) {
            // Eleven characters cover kit_losses_; an unknown kit reads as 0 losses.
            String kitName = params.substring(11);
            result = String.valueOf(data.getKitLosses(kitName));
        } else if (params.equals("opponent")) {
            if (data.getDuelOpponent() != null) {
                // The opponent is looked up among online players, and if they are not online the
                // name falls back to Unknown.
                Player opponent = plugin.getServer().getPlayer(data.getDuelOpponent());
                result = opponent != null ? opponent.getName() : "Unknown";
            } else {
                result = "";
            }
        } else if (params.equals("selected_kit")) {
            // Read the selected kit from this plugin's player metadata
            if (player.hasMetadata("selected_kit")) {
                for (MetadataValue value : player.getMetadata("selected_kit")) {
                    // Several plugins can attach metadata under the same key, so only a value
                    // owned by this plugin instance is used, and the first such value is taken.
                    if (value.getOwningPlugin() == plugin) {
                        String selectedKit = value.asString();
                        result = selectedKit != null ? selectedKit : "";
                        break;
                    }
                }
                // If we've looped through all metadata values and found none from our plugin
                if (result == null) {
                    result = "";
                }
            } else {
                result = "";
            }
        }
        // Queue display placeholders
        else if (params.startsWith("queue_display_")) {
            // A limit of 3 keeps everything after queue_display_ together in parts[2], so a
            // standard kit name may itself contain underscores.
            String[] parts = params.split("_", 3);
            if (parts.length >= 3) {
                // Check if this is a betting queue display placeholder
                if (parts[2].startsWith("bet_")) {
                    // For bet_Sword_50 the pieces are bet, Sword and 50, so the kit must be the
                    // single piece between the first two underscores and the remainder is the
                    // amount.
                    String[] betParts = parts[2].split("_", 3);
                    if (betParts.length >= 3) {
                        String kit = betParts[1];
                        try {
                            // The bet is parsed before the kit is checked, so a bad amount reports
                            // Invalid bet amount even for an unknown kit.
                            double bet = Double.parseDouble(betParts[2]);
                            if (!plugin.getKitManager().kitExists(kit)) {
                                result = "§cInvalid parameters";
                            } else {
                                int inQueue = plugin.getQueueManager().getQueueSize(kit, bet);
                                int inMatch = plugin.getDuelManager().getPlayersInMatchByKit(kit);
                                // A bet of zero or less is shown without an amount; a positive one
                                // prints in Double's default form, so 50 shows as ($50.0).
                                String betDisplay = bet > 0 ? " ($" + bet + ")" : "";
                                result = "§6§lQUEUE §b" + kit + betDisplay + " §fIn Queue: §b" + inQueue + " §fIn Match: §b" + inMatch;
                            }
                        } catch (NumberFormatException e) {
                            result = "§cInvalid bet amount";
                        }
                    } else {
                        result = "§cInvalid parameters";
                    }
                } else {
                    // Standard queue display
                    String kit = parts[2];
                    if (plugin.getKitManager().kitExists(kit)) {
                        // The standard display counts only the kit's zero-bet queue, as
                        // queue_size_ does.
                        int inQueue = plugin.getQueueManager().getQueueSize(kit, 0);
                        int inMatch = plugin.getDuelManager().getPlayersInMatchByKit(kit);
                        result = "§6§lQUEUE §b" + kit + " §fIn Queue: §b" + inQueue + " §fIn Match: §b" + inMatch;
                    } else {
                        result = "§cInvalid kit";
                    }
                }
            }
        }
        // Seconds spent in the given kit's queue
        else if (params.startsWith("timer_")) {
            // Drops the 6-character timer_ prefix; an unknown kit and not being in that kit's
            // queue both give 0.
            String kitName = params.substring(6);
            if (plugin.getKitManager().kitExists(kitName)) {
                // Elapsed seconds are looked up by player alone, so they are only reported after
                // confirming that the player's queue is the requested kit.
                if (plugin.getQueueManager().isPlayerInKitQueue(player.getUniqueId(), kitName)) {
                    result = String.valueOf(plugin.getQueueManager().getQueueElapsedSeconds(player.getUniqueId()));
                } else {
                    result = "0"; // Not in queue
                }
            } else {
                result = "0";
            }
        }
        else if (params.startsWith("queue_size_")) {
            // Counts only the kit's zero-bet queue; betting queues for the same kit are not
            // included.
            String kit = params.substring(11);
            if (plugin.getKitManager().kitExists(kit)) {
                result = String.valueOf(plugin.getQueueManager().getQueueSize(kit, 0));
            } else {
                result = "0";
            }
        }
        else if (params.startsWith("in_match_")) {
            // Drops the 9-character in_match_ prefix and reports the duel manager's player count
            // for that kit, or 0 for an unknown kit.
            String kit = params.substring(9);
            if (plugin.getKitManager().kitExists(kit)) {
                result = String.valueOf(plugin.getDuelManager().getPlayersInMatchByKit(kit));
            } else {
                result = "0";
            }
        } else if (params.equals("queue_size")) {
            // Sums zero-bet queue sizes over every defined kit, so players in betting queues are
            // not counted.
            int totalInQueue = 0;
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalInQueue += plugin.getQueueManager().getQueueSize(kit, 0);
            }
            result = String.valueOf(totalInQueue);
        } else if (params.equals("in_match")) {
            int totalInMatch = 0;
            for (String kit : plugin.getKitManager().getKitNames()) {
                totalInMatch += plugin.getDuelManager().getPlayersInMatchByKit(kit);
            }
            result = String.valueOf(totalInMatch);
        }

        // Null when nothing matched params; each recognised branch sets a string, possibly an
        // empty one.
        return result;
    }
}
