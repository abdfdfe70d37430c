/*
 * Matches queued players into duels. Each player waits either in one arena's list or in a single
 * general list, and playerQueues indexes every entry by UUID. Every add and remove has to update
 * both the list and that index together. Joining tries a match straight away, and a repeating
 * scheduler task drops offline players and retries matching for every arena queue and the general
 * queue. A match needs two entries with exactly equal wagers. The two are removed from the queues,
 * and a duel is started through DuelManager as a challenge followed by an accept, with the wager
 * then moved into a bet.
 */
package org.prideza.AzDuels.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.QueueEntry;
import org.prideza.AzDuels.utils.MessageUtils;

public class QueueManager {

    private final AzDuels plugin;
    private final ArenaManager arenaManager;
    private final DuelManager duelManager;
    /**
     * Maps each arena name to its waiting entries in join order. A list is created on the first
     * join and stays in the map even once it is empty.
     */
    private final Map<String, List<QueueEntry>> arenaQueues;
    /**
     * Gives the one entry for each queued player, which is how isPlayerInQueue and leaveQueue find
     * the list that holds it.
     */
    private final Map<UUID, QueueEntry> playerQueues;
    /**
     * Holds entries with a null arena name. These players accept any arena that is free.
     */
    private final List<QueueEntry> generalQueue;

    public QueueManager(AzDuels plugin) {
        this.plugin = plugin;
        // Both managers are read from the plugin once, here, so the plugin must have created them
        // before this constructor runs.
        this.arenaManager = plugin.getArenaManager();
        this.duelManager = plugin.getDuelManager();
        this.arenaQueues = new ConcurrentHashMap<>();
        this.playerQueues = new ConcurrentHashMap<>();
        this.generalQueue = new ArrayList<>();

        startQueueMatchingTask();
    }

    public boolean joinQueue(Player player, String arenaName, double money) {
        if (isPlayerInQueue(player)) {
            MessageUtils.sendError(player, "You are already in a queue!");
            return false;
        }

        if (duelManager.isInDuel(player)) {
            MessageUtils.sendError(player, "You cannot join queue while in a duel!");
            return false;
        }

        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            MessageUtils.sendError(player, "Arena '" + arenaName + "' not found!");
            return false;
        }

        if (!arena.isReady()) {
            MessageUtils.sendError(player, "Arena '" + arenaName + "' is not ready!");
            return false;
        }

        QueueEntry entry = new QueueEntry(
            player.getUniqueId(),
            player.getName(),
            arenaName,
            null,
            money,
            System.currentTimeMillis()
        );

        // The entry goes into both the arena list and the index, so that removing it later through
        // either path finds it in both.
        arenaQueues.computeIfAbsent(arenaName, k -> new ArrayList<>()).add(entry);
        playerQueues.put(player.getUniqueId(), entry);

        MessageUtils.sendSuccess(player, "Joined queue for arena '" + arenaName +
            "'" + (money > 0 ? " with $" + money + " wager" : "") + "!");

        plugin.getScoreboardManager().setQueueScoreboard(player);
        plugin.getTabManager().setQueueTab(player);

        // Tries a match at once, so a player who fits an existing entry does not wait for the next
        // timer run.
        tryMatchPlayers(arenaName);

        return true;
    }

    public boolean joinGeneralQueue(Player player, double money) {
        if (isPlayerInQueue(player)) {
            MessageUtils.sendError(player, "You are already in a queue!");
            return false;
        }

        if (duelManager.isInDuel(player)) {
            MessageUtils.sendError(player, "You cannot join queue while in a duel!");
            return false;
        }

        QueueEntry entry = new QueueEntry(
            player.getUniqueId(),
            player.getName(),
            null,
            null,
            money,
            System.currentTimeMillis()
        );

        generalQueue.add(entry);
        playerQueues.put(player.getUniqueId(), entry);

        MessageUtils.sendSuccess(player, "Joined general queue" +
            (money > 0 ? " with $" + money + " wager" : "") + "!");

        plugin.getScoreboardManager().setQueueScoreboard(player);
        plugin.getTabManager().setQueueTab(player);

        tryMatchGeneralQueue();

        return true;
    }

    public boolean leaveQueue(Player player) {
        // Removing the entry from the index returns it, and a null result means the player was not
        // queued. The entry's arena name then decides which list it is taken out of.
        QueueEntry entry = playerQueues.remove(player.getUniqueId());
        if (entry == null) {
            MessageUtils.sendError(player, "You are not in any queue!");
            return false;
        }

        if (entry.getArenaName() != null) {
            List<QueueEntry> arenaQueue = arenaQueues.get(entry.getArenaName());
            if (arenaQueue != null) {
                arenaQueue.remove(entry);
            }
        } else {
            generalQueue.remove(entry);
        }

        MessageUtils.sendSuccess(player, "Left the queue!");

        plugin.getScoreboardManager().setLobbyScoreboard(player);
        plugin.getTabManager().setLobbyTab(player);

        return true;
    }

    public boolean isPlayerInQueue(Player player) {
        return playerQueues.containsKey(player.getUniqueId());
    }

    public QueueEntry getPlayerQueueEntry(Player player) {
        return playerQueues.get(player.getUniqueId());
    }

    public int getArenaQueueSize(String arenaName) {
        List<QueueEntry> queue = arenaQueues.get(arenaName);
        return queue != null ? queue.size() : 0;
    }

    public int getGeneralQueueSize() {
        return generalQueue.size();
    }

    public Set<String> getActiveArenaQueues() {
        Set<String> active = new HashSet<>();
        for (Map.Entry<String, List<QueueEntry>> entry : arenaQueues.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    private void tryMatchPlayers(String arenaName) {
        List<QueueEntry> queue = arenaQueues.get(arenaName);
        // With fewer than two in this arena's own list, a partner may still come from other arenas
        // that share its kit, or from the general queue.
        if (queue == null || queue.size() < 2) {
            tryMatchCrossQueue(arenaName);
            return;
        }

        // Pairs are checked in join order. Given entries A($10), B($5) and C($10), A is tried
        // against B and then C, and A and C are matched.
        for (int i = 0; i < queue.size(); i++) {
            QueueEntry entry1 = queue.get(i);
            Player player1 = Bukkit.getPlayer(entry1.getPlayerId());
            if (player1 == null || !player1.isOnline()) {
                queue.remove(i);
                playerQueues.remove(entry1.getPlayerId());
                // Stepping the index back after a removal stops the loop from skipping the entry
                // that moved into slot i.
                i--;
                continue;
            }

            for (int j = i + 1; j < queue.size(); j++) {
                QueueEntry entry2 = queue.get(j);
                Player player2 = Bukkit.getPlayer(entry2.getPlayerId());
                if (player2 == null || !player2.isOnline()) {
                    queue.remove(j);
                    playerQueues.remove(entry2.getPlayerId());
                    j--;
                    continue;
                }

                // Wagers must be exactly equal as doubles. For example, $10.0 matches $10.0 but
                // not $10.5, and $0 matches only $0.
                if (entry1.getMoney() == entry2.getMoney()) {
                    queue.remove(entry2);
                    queue.remove(entry1);
                    playerQueues.remove(entry1.getPlayerId());
                    playerQueues.remove(entry2.getPlayerId());

                    // Only one pair is started per call. Anyone left over is tried again on the
                    // next join or timer run.
                    startQueueDuel(player1, player2, arenaName, entry1.getMoney());
                    return;
                }
            }
        }

        tryMatchCrossQueue(arenaName);
    }

    private void tryMatchGeneralQueue() {
        // Unlike tryMatchPlayers, this method never falls back to the cross-queue search.
        if (generalQueue.size() < 2) {
            return;
        }

        for (int i = 0; i < generalQueue.size(); i++) {
            QueueEntry entry1 = generalQueue.get(i);
            Player player1 = Bukkit.getPlayer(entry1.getPlayerId());
            if (player1 == null || !player1.isOnline()) {
                generalQueue.remove(i);
                playerQueues.remove(entry1.getPlayerId());
                i--;
                continue;
            }

            for (int j = i + 1; j < generalQueue.size(); j++) {
                QueueEntry entry2 = generalQueue.get(j);
                Player player2 = Bukkit.getPlayer(entry2.getPlayerId());
                if (player2 == null || !player2.isOnline()) {
                    generalQueue.remove(j);
                    playerQueues.remove(entry2.getPlayerId());
                    j--;
                    continue;
                }

                if (entry1.getMoney() == entry2.getMoney()) {
                    // If no arena is free, the pair keeps its place in the general queue. Matching
                    // then stops until the next call.
                    Arena arena = arenaManager.getAvailableArena();
                    if (arena != null && !arena.isOccupied()) {
                        generalQueue.remove(entry2);
                        generalQueue.remove(entry1);
                        playerQueues.remove(entry1.getPlayerId());
                        playerQueues.remove(entry2.getPlayerId());
                        startQueueDuel(player1, player2, arena.getName(), entry1.getMoney());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Switches both players back to the lobby scoreboard and tab before the duel starts. The duel
     * itself is then created as player1 challenging player2, which player2 accepts at once.
     */
    private void startQueueDuel(Player player1, Player player2, String arenaName, double money) {
        plugin.getScoreboardManager().setLobbyScoreboard(player1);
        plugin.getScoreboardManager().setLobbyScoreboard(player2);
        plugin.getTabManager().setLobbyTab(player1);
        plugin.getTabManager().setLobbyTab(player2);

        MessageUtils.sendSuccess(player1, "Match found! Starting duel against " +
            player2.getName() + (money > 0 ? " for $" + money : "") + "!");
        MessageUtils.sendSuccess(player2, "Match found! Starting duel against " +
            player1.getName() + (money > 0 ? " for $" + money : "") + "!");

        Arena arena = arenaManager.getArena(arenaName);
        if (arena != null && arena.getBoundKit() != null) {
            duelManager.challengePlayer(player1, player2.getName(), 1, arenaName);
            duelManager.acceptDuel(player2);
        } else {
            duelManager.challengePlayer(player1, player2.getName(), 1, arenaName);
            duelManager.acceptDuel(player2);
        }

        if (money > 0) {
            // Both players stake the wager: the duel's bet holds the pot, which the winner is paid at the end.
            // When either cannot pay, the duel has no bet and player2 gets the stake back.
            Duel duel = duelManager.getDuelByPlayer(player1.getUniqueId());
            // The duel is looked up through player1, so it has to exist once acceptDuel returns.
            // If player2 cannot pay, nothing is withdrawn and no bet is made.
            if (duel != null && plugin.getEconomyManager().withdrawMoney(player2, money)) {
                if (plugin.getBettingManager().createBet(duel, player1, money)) {
                    duel.setBetAmount(money * 2);
                } else {
                    plugin.getEconomyManager().depositMoney(player2, money);
                }
            }
            // This line is logged whenever a wager was requested, even if no bet ended up being
            // set.
            plugin.getLogger().info("Queue duel started with $" + money +
                " wager between " + player1.getName() + " and " + player2.getName());
        }
    }

    /**
     * Searches for a pair across every arena bound to the same kit as arenaName, and across the
     * general queue. Arenas with no bound kit, or a kit bound to only one arena, are skipped.
     */
    private void tryMatchCrossQueue(String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            return;
        }

        String boundKit = arena.getBoundKit();
        if (boundKit == null) {
            return;
        }

        List<Arena> compatibleArenas = arenaManager.getArenasWithKit(boundKit);
        if (compatibleArenas.size() <= 1) {
            return;
        }

        // This is a snapshot. Removing entries below changes the real queues, not this list.
        List<QueueEntry> allCompatibleEntries = new ArrayList<>();
        for (Arena compatibleArena : compatibleArenas) {
            List<QueueEntry> queue = arenaQueues.get(compatibleArena.getName());
            if (queue != null) {
                allCompatibleEntries.addAll(queue);
            }
        }

        // General-queue entries go at the end of the snapshot, so entries from arena queues get
        // the first chance to be entry1.
        allCompatibleEntries.addAll(generalQueue);

        for (int i = 0; i < allCompatibleEntries.size(); i++) {
            QueueEntry entry1 = allCompatibleEntries.get(i);
            Player player1 = Bukkit.getPlayer(entry1.getPlayerId());
            if (player1 == null || !player1.isOnline()) {
                // Offline players are only skipped here. cleanupOfflinePlayers on the timer
                // removes them from the real queues.
                continue;
            }

            for (int j = i + 1; j < allCompatibleEntries.size(); j++) {
                QueueEntry entry2 = allCompatibleEntries.get(j);
                Player player2 = Bukkit.getPlayer(entry2.getPlayerId());
                if (player2 == null || !player2.isOnline()) {
                    continue;
                }

                if (entry1.getMoney() == entry2.getMoney()) {
                    // With no free arena for the kit, every entry keeps its place until the next call.
                    Arena bestArena = arenaManager.getAvailableArenaWithKit(boundKit);
                    if (bestArena != null && !bestArena.isOccupied()) {
                        // The index tells which real list each entry is in, whether that is an
                        // arena queue or the general queue.
                        removePlayerFromQueues(entry1.getPlayerId());
                        removePlayerFromQueues(entry2.getPlayerId());
                        // The chosen arena can differ from the one either player queued for, as
                        // long as it has the same kit.
                        startQueueDuel(player1, player2, bestArena.getName(), entry1.getMoney());
                    }
                    return;
                }
            }
        }
    }

    private void startQueueMatchingTask() {
        // Waits 20 ticks before the first run and then repeats every 20 ticks, which is about once
        // a second at the normal tick rate.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            cleanupOfflinePlayers();

            // Iterates a copy of the arena names, so any change to the queue map during matching
            // does not affect this loop.
            for (String arenaName : new HashSet<>(arenaQueues.keySet())) {
                tryMatchPlayers(arenaName);
            }

            tryMatchGeneralQueue();
        }, 20L, 20L);
    }

    /**
     * Drops offline players from every arena list and from the general queue, and removes each one
     * from the index as well. Emptied lists stay in the map.
     */
    private void cleanupOfflinePlayers() {
        Iterator<Map.Entry<String, List<QueueEntry>>> arenaIterator = arenaQueues.entrySet().iterator();
        while (arenaIterator.hasNext()) {
            Map.Entry<String, List<QueueEntry>> entry = arenaIterator.next();
            List<QueueEntry> queue = entry.getValue();

            queue.removeIf(queueEntry -> {
                Player player = Bukkit.getPlayer(queueEntry.getPlayerId());
                if (player == null || !player.isOnline()) {
                    playerQueues.remove(queueEntry.getPlayerId());
                    return true;
                }
                return false;
            });
        }

        generalQueue.removeIf(entry -> {
            Player player = Bukkit.getPlayer(entry.getPlayerId());
            if (player == null || !player.isOnline()) {
                playerQueues.remove(entry.getPlayerId());
                return true;
            }
            return false;
        });
    }

    /**
     * Does nothing if the player is not queued. Unlike leaveQueue, it sends no message and does
     * not change the scoreboard or tab.
     */
    public void removePlayerFromQueues(UUID playerId) {
        QueueEntry entry = playerQueues.remove(playerId);
        if (entry != null) {
            if (entry.getArenaName() != null) {
                List<QueueEntry> arenaQueue = arenaQueues.get(entry.getArenaName());
                if (arenaQueue != null) {
                    arenaQueue.remove(entry);
                }
            } else {
                generalQueue.remove(entry);
            }
        }
    }

    public QueueEntry getQueueEntry(UUID playerId) {
        return playerQueues.get(playerId);
    }

    /**
     * Returns a position that starts at 1, or 0 when the player is not queued. An entry missing
     * from its list also gives -1 + 1 = 0.
     */
    public int getQueuePosition(UUID playerId) {
        QueueEntry entry = playerQueues.get(playerId);
        if (entry == null) {
            return 0;
        }

        if (entry.getArenaName() != null) {
            List<QueueEntry> arenaQueue = arenaQueues.get(entry.getArenaName());
            if (arenaQueue != null) {
                return arenaQueue.indexOf(entry) + 1;
            }
        } else {
            return generalQueue.indexOf(entry) + 1;
        }

        return 0;
    }

    /**
     * Keys are the names of arenas with at least one waiting player, plus "General Queue" when it
     * is non-empty. Each value lists names in join order, with the wager in the form "Name
     * ($10.0)".
     */
    public Map<String, List<String>> getAllQueueInfo() {
        Map<String, List<String>> info = new HashMap<>();

        for (Map.Entry<String, List<QueueEntry>> entry : arenaQueues.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                List<String> players = new ArrayList<>();
                for (QueueEntry queueEntry : entry.getValue()) {
                    players.add(queueEntry.getPlayerName() + " ($" + queueEntry.getMoney() + ")");
                }
                info.put(entry.getKey(), players);
            }
        }

        if (!generalQueue.isEmpty()) {
            List<String> players = new ArrayList<>();
            for (QueueEntry entry : generalQueue) {
                players.add(entry.getPlayerName() + " ($" + entry.getMoney() + ")");
            }
            info.put("General Queue", players);
        }

        return info;
    }
}
