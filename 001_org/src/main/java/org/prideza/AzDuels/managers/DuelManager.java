package org.prideza.AzDuels.managers;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.models.DuelRequest;
import org.prideza.AzDuels.utils.ClickableMessageUtils;
import org.prideza.AzDuels.utils.MessageUtils;

/**
 * Runs 1v1 duels: challenges kept as requests until they expire, the start in an arena with a
 * countdown, rounds, and the end of the match with stats, bet, restore and results screen.
 * endDuel is called for every end of a round: a death in a running round scores that round; any
 * other end (a quit, /duel leave, /leavefight) is a forfeit that gives the match to the winner.
 */
public class DuelManager {

    // The request text tells the target it expires in 30 seconds.
    private static final long REQUEST_TIMEOUT_MS = 30000L;
    private static final long ROUND_BREAK_TICKS = 60L;

    private final AzDuels plugin;
    private final Map<UUID, Duel> activeDuels;
    private final Map<UUID, UUID> playerDuels; // player -> duelId
    /**
     * Keyed by the challenged player; one incoming request per player.
     */
    private final Map<UUID, DuelRequest> pendingRequests;
    /**
     * Duels whose current round is decided and whose next round has not started yet.
     */
    private final Set<UUID> betweenRounds;

    // Store original player states for restoration
    private final Map<UUID, ItemStack[]> originalInventories;
    private final Map<UUID, ItemStack[]> originalArmor;
    /**
     * Players in a round's countdown, who may neither move nor fight: filled only during the
     * countdown and cleared on FIGHT or on restore.
     */
    private final Set<UUID> countdownPlayers;

    public DuelManager(AzDuels plugin) {
        this.plugin = plugin;
        this.activeDuels = new ConcurrentHashMap<>();
        this.playerDuels = new ConcurrentHashMap<>();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.betweenRounds = ConcurrentHashMap.newKeySet();
        this.originalInventories = new ConcurrentHashMap<>();
        this.originalArmor = new ConcurrentHashMap<>();
        this.countdownPlayers = ConcurrentHashMap.newKeySet();
    }

    public boolean isPlayerInDuel(UUID playerId) {
        return playerDuels.containsKey(playerId);
    }

    public boolean isInDuel(Player player) {
        return isPlayerInDuel(player.getUniqueId());
    }

    /**
     * True for a player who has sent or received a request that is still open.
     */
    public boolean hasPendingRequest(UUID playerId) {
        if (pendingRequests.containsKey(playerId)) {
            return true;
        }
        for (DuelRequest request : pendingRequests.values()) {
            if (request.getChallengerId().equals(playerId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingRequest(Player player) {
        return hasPendingRequest(player.getUniqueId());
    }

    public Duel getDuelByPlayer(UUID playerId) {
        UUID duelId = playerDuels.get(playerId);
        return duelId != null ? activeDuels.get(duelId) : null;
    }

    public int getActiveDuelsCount() {
        return activeDuels.size();
    }

    // One round in any free arena
    public boolean challengePlayer(Player challenger, String targetName) {
        return challengePlayer(challenger, targetName, 1, null);
    }

    /**
     * A null arena name lets the duel take any free arena when it is accepted.
     */
    public boolean challengePlayer(Player challenger, String targetName, int rounds, String arenaName) {
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            MessageUtils.sendError(challenger, "Player not found!");
            return false;
        }

        if (target.equals(challenger)) {
            MessageUtils.sendError(challenger, "You cannot duel yourself!");
            return false;
        }

        if (!checkNotBanned(challenger, target)) {
            return false;
        }

        if (isInDuel(challenger) || isInDuel(target)) {
            MessageUtils.sendError(challenger, "You or " + target.getName() + " are already in a duel!");
            return false;
        }

        if (pendingRequests.containsKey(target.getUniqueId())) {
            MessageUtils.sendError(challenger, target.getName() + " already has a pending duel request!");
            return false;
        }

        if (arenaName != null && plugin.getArenaManager().getArena(arenaName) == null) {
            MessageUtils.sendError(challenger, "Arena '" + arenaName + "' does not exist!");
            return false;
        }

        DuelRequest request = new DuelRequest(challenger.getUniqueId(), target.getUniqueId(),
                System.currentTimeMillis(), rounds, arenaName);
        pendingRequests.put(target.getUniqueId(), request);

        ClickableMessageUtils.sendDuelRequestMessage(target, challenger.getName(),
                arenaName != null ? arenaName : "Random", rounds);

        // The request is dropped after the timeout unless it was answered before.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingRequests.remove(request.getTargetId(), request)) {
                notifyExpired(request);
            }
        }, REQUEST_TIMEOUT_MS / 50);

        return true;
    }

    public boolean acceptDuel(Player player) {
        DuelRequest request = pendingRequests.remove(player.getUniqueId());
        if (request == null) {
            MessageUtils.sendError(player, "You don't have any pending duel requests!");
            return false;
        }

        if (request.isExpired(System.currentTimeMillis(), REQUEST_TIMEOUT_MS)) {
            notifyExpired(request);
            return false;
        }

        Player challenger = Bukkit.getPlayer(request.getChallengerId());
        if (challenger == null || !challenger.isOnline()) {
            MessageUtils.sendError(player, "The challenger is no longer online!");
            return false;
        }

        if (!checkNotBanned(player, challenger)) {
            return false;
        }

        if (isInDuel(player) || isInDuel(challenger)) {
            MessageUtils.sendError(player, "You or " + challenger.getName() + " are already in a duel!");
            return false;
        }

        // A player who has just died is restored from the last duel only once respawned.
        if (player.isDead() || challenger.isDead()) {
            MessageUtils.sendError(player, "A duel cannot start while you or " + challenger.getName() + " are dead!");
            return false;
        }

        // With no chosen arena any free one is taken; getAvailableArena may return an occupied one.
        Arena arena = request.getArenaName() != null
                ? plugin.getArenaManager().getArena(request.getArenaName())
                : plugin.getArenaManager().getAvailableArena();
        if (arena == null || !arena.isReady() || !arena.isEnabled() || arena.isOccupied()) {
            String reason = request.getArenaName() != null
                    ? "Arena '" + request.getArenaName() + "' is not available right now!"
                    : "No arenas are available right now!";
            MessageUtils.sendError(player, reason);
            MessageUtils.sendError(challenger, reason);
            return false;
        }

        startDuel(challenger, player, request.getRounds(), arena);
        return true;
    }

    public boolean denyDuel(Player player) {
        DuelRequest request = pendingRequests.remove(player.getUniqueId());
        if (request == null) {
            return false;
        }

        Player challenger = Bukkit.getPlayer(request.getChallengerId());
        if (challenger != null) {
            MessageUtils.sendError(challenger, player.getName() + " denied your duel request.");
        }
        return true;
    }

    private boolean checkNotBanned(Player player, Player other) {
        PunishmentManager punishmentManager = plugin.getPunishmentManager();
        if (punishmentManager.isBanned(player)) {
            MessageUtils.sendError(player, "You are banned from duels for " +
                    punishmentManager.getRemainingBanTime(player.getUniqueId()) + " more minute(s)!");
            return false;
        }
        if (punishmentManager.isBanned(other)) {
            MessageUtils.sendError(player, other.getName() + " is banned from duels!");
            return false;
        }
        return true;
    }

    private void notifyExpired(DuelRequest request) {
        Player challenger = Bukkit.getPlayer(request.getChallengerId());
        Player target = Bukkit.getPlayer(request.getTargetId());
        if (challenger != null) {
            MessageUtils.sendNeutral(challenger, "Your duel request" +
                    (target != null ? " to " + target.getName() : "") + " has expired.");
        }
        if (target != null) {
            MessageUtils.sendNeutral(target, "The duel request" +
                    (challenger != null ? " from " + challenger.getName() : "") + " has expired.");
        }
    }

    private void startDuel(Player player1, Player player2, int rounds, Arena arena) {
        // The arena is marked occupied before players are moved; finishDuel frees it again.
        plugin.getArenaManager().occupyArena(arena);

        Duel duel = new Duel(player1.getUniqueId(), player2.getUniqueId(), rounds);
        duel.setArena(arena.getName());
        duel.setKit(arena.getBoundKit());

        activeDuels.put(duel.getDuelId(), duel);
        playerDuels.put(player1.getUniqueId(), duel.getDuelId());
        playerDuels.put(player2.getUniqueId(), duel.getDuelId());
        // Other requests to or from either player are void now.
        pendingRequests.values().removeIf(request ->
                duel.hasPlayer(request.getChallengerId()) || duel.hasPlayer(request.getTargetId()));

        savePlayerState(player1);
        savePlayerState(player2);
        preparePlayers(duel, player1, player2, arena);

        String format = rounds == 1 ? "Single Round" : "Best of " + rounds;
        for (Player player : new Player[] {player1, player2}) {
            Player opponent = player == player1 ? player2 : player1;
            player.sendMessage(ChatColor.GREEN + "⚔ Duel Started! ⚔");
            player.sendMessage(ChatColor.YELLOW + player.getName() + " vs " + opponent.getName());
            player.sendMessage(ChatColor.GRAY + "Arena: " + ChatColor.WHITE + arena.getName() +
                    ChatColor.GRAY + " | Format: " + ChatColor.WHITE + format);
            if (duel.getKit() != null) {
                player.sendMessage(ChatColor.GRAY + "Kit: " + ChatColor.WHITE + duel.getKit());
            }
        }

        startCountdown(duel);
    }

    /**
     * Puts both players on their spawns with a fresh kit; used at the start and for every round.
     */
    private void preparePlayers(Duel duel, Player player1, Player player2, Arena arena) {
        preparePlayer(player1, duel.getKit());
        preparePlayer(player2, duel.getKit());
        player1.teleport(arena.getSpawn1());
        player2.teleport(arena.getSpawn2());
        for (Player player : new Player[] {player1, player2}) {
            plugin.getScoreboardManager().setDuelScoreboard(player);
            plugin.getTabManager().setDuelTab(player);
            if (arena.getType() == Arena.ArenaType.KNOCKBACK || arena.getType() == Arena.ArenaType.SPLEEF
                    || arena.getType() == Arena.ArenaType.SUMO) {
                plugin.getGamemodeEventListener().setupGamemodeInventory(player, arena.getType());
            }
        }
    }

    private void preparePlayer(Player player, String kitName) {
        // A player still dead from the last round comes back first.
        if (player.isDead()) {
            player.spigot().respawn();
        }

        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        if (kitName != null) {
            plugin.getKitManager().applyKit(player, kitName);
        }

        resetCondition(player);
    }

    /**
     * Survival mode, full health and food, no potion effects.
     */
    private void resetCondition(Player player) {
        player.setGameMode(GameMode.SURVIVAL);
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.getActivePotionEffects().forEach(effect ->
            player.removePotionEffect(effect.getType()));
    }

    private void startCountdown(Duel duel) {
        int round = duel.getCurrentRound();
        countdownPlayers.add(duel.getPlayer1Id());
        countdownPlayers.add(duel.getPlayer2Id());

        // One message per second, starting after one second
        String[] steps = {"5", "4", "3", "2", "1"};
        ChatColor[] colors = {ChatColor.RED, ChatColor.RED, ChatColor.YELLOW, ChatColor.YELLOW, ChatColor.GREEN};
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            ChatColor color = colors[i];
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isRoundRunning(duel, round)) {
                    sendCountdownMessage(duel, step, color);
                }
            }, 20L * (i + 1));
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (isRoundRunning(duel, round)) {
                sendCountdownMessage(duel, "FIGHT!", ChatColor.GREEN);
                countdownPlayers.remove(duel.getPlayer1Id());
                countdownPlayers.remove(duel.getPlayer2Id());
            }
        }, 120L);
    }

    private boolean isRoundRunning(Duel duel, int round) {
        return activeDuels.get(duel.getDuelId()) == duel && duel.getCurrentRound() == round;
    }

    private void sendCountdownMessage(Duel duel, String message, ChatColor color) {
        String formattedMessage = color + "" + ChatColor.BOLD + message;
        for (UUID playerId : new UUID[] {duel.getPlayer1Id(), duel.getPlayer2Id()}) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(formattedMessage);
                player.sendTitle(formattedMessage, "", 0, 20, 10);
            }
        }
    }

    public boolean isMovementRestricted(UUID playerId) {
        return countdownPlayers.contains(playerId);
    }

    public boolean isPvpRestricted(UUID playerId) {
        return countdownPlayers.contains(playerId);
    }

    /**
     * Called for every end of a round. A death in a running round scores it, and the match goes
     * on to the next round or ends. Any other call (the loser alive: quit, /duel leave,
     * /leavefight, a Sumo/Spleef/Knockback rule loss; or the round already decided) ends the
     * match: the winner takes it. The leave paths count the leave themselves.
     */
    public void endDuel(UUID duelId, Player winner, Player loser) {
        Duel duel = activeDuels.get(duelId);
        if (duel == null || !duel.hasPlayer(winner.getUniqueId()) || !duel.hasPlayer(loser.getUniqueId())) {
            return;
        }
        // A death in the round break, beside the player still dead from the last round, decides
        // nothing.
        if (winner.isDead() && loser.isDead()) {
            return;
        }

        if (loser.isDead() && !betweenRounds.contains(duelId)) {
            duel.addScoreToPlayer(winner.getUniqueId());
            if (!duel.isMatchComplete()) {
                endRound(duel, winner, loser);
                return;
            }
        } else {
            // A forfeit gives the winner the rounds still needed, so the score names the winner.
            do {
                duel.addScoreToPlayer(winner.getUniqueId());
            } while (!duel.isMatchComplete());
        }

        plugin.getStatsManager().addWin(winner);
        plugin.getStatsManager().addLoss(loser);
        plugin.getDeathMessageManager().handleMatchWin(winner, loser, duel);
        // The bet is settled once; a later payout call finds no bet left.
        plugin.getBettingManager().processPayout(duel);
        duel.setBetAmount(0);

        plugin.getInventoryViewerGUI().keepEndState(winner);
        plugin.getInventoryViewerGUI().keepEndState(loser);
        finishDuel(duel);

        String score = duel.getPlayerScore(winner.getUniqueId()) + "-" + duel.getPlayerScore(loser.getUniqueId());
        MessageUtils.sendSuccess(winner, "You won the duel against " + loser.getName() + " (" + score + ")!");
        MessageUtils.sendError(loser, "You lost the duel against " + winner.getName() + " (" + score + ")!");
        for (Player player : new Player[] {winner, loser}) {
            afterRespawn(player, () -> plugin.getInventoryViewerGUI().openInventoryViewer(player, winner, loser, duel));
        }
    }

    private void endRound(Duel duel, Player winner, Player loser) {
        int round = duel.getCurrentRound();
        betweenRounds.add(duel.getDuelId());
        plugin.getDeathMessageManager().handleRoundWin(winner, loser, duel, round);
        plugin.getScoreboardManager().setSpectatingScoreboard(loser);
        plugin.getTabManager().setSpectatingTab(loser);

        String scoreMessage = ChatColor.YELLOW + "Round " + round + " to " + winner.getName() + " - Score: " +
                winner.getName() + " " + duel.getPlayerScore(winner.getUniqueId()) + ":" +
                duel.getPlayerScore(loser.getUniqueId()) + " " + loser.getName();
        winner.sendMessage(scoreMessage);
        loser.sendMessage(scoreMessage);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isRoundRunning(duel, round)) {
                return;
            }
            Player player1 = Bukkit.getPlayer(duel.getPlayer1Id());
            Player player2 = Bukkit.getPlayer(duel.getPlayer2Id());
            Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
            if (player1 == null || player2 == null || arena == null) {
                return;
            }
            duel.nextRound();
            betweenRounds.remove(duel.getDuelId());
            preparePlayers(duel, player1, player2, arena);
            String roundMessage = ChatColor.GOLD + "Round " + duel.getCurrentRound() + " - Score: " +
                    player1.getName() + " " + duel.getPlayer1Score() + ":" + duel.getPlayer2Score() + " " + player2.getName();
            player1.sendMessage(roundMessage);
            player2.sendMessage(roundMessage);
            startCountdown(duel);
        }, ROUND_BREAK_TICKS);
    }

    /**
     * The player leaves their duel while the opponent is away: it counts as their forfeit, with
     * no winner to credit, and the bet is given back.
     */
    public void forceStopDuel(Player player, String stoppedBy) {
        Duel duel = getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        plugin.getLogger().info("Duel " + duel.getDuelId() + " stopped by " + stoppedBy);
        plugin.getPunishmentManager().handleDuelLeave(player);
        plugin.getStatsManager().addLoss(player);
        plugin.getBettingManager().cancelBet(duel);
        finishDuel(duel);
    }

    /**
     * Closes the duel: spectators out, players restored to the lobby, the arena freed and reset.
     */
    private void finishDuel(Duel duel) {
        activeDuels.remove(duel.getDuelId());
        betweenRounds.remove(duel.getDuelId());
        playerDuels.remove(duel.getPlayer1Id());
        playerDuels.remove(duel.getPlayer2Id());

        plugin.getSpectatorManager().removeSpectatorsFromDuel(duel.getDuelId());

        for (UUID playerId : new UUID[] {duel.getPlayer1Id(), duel.getPlayer2Id()}) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                afterRespawn(player, () -> restorePlayerState(player));
            } else {
                clearPlayerState(playerId);
            }
        }

        Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
        if (arena != null) {
            plugin.getArenaManager().freeArena(arena);
            if (plugin.getArenaResetManager().hasSnapshot(arena.getName())) {
                plugin.getArenaResetManager().resetArenaInstantly(arena.getName());
            }
        }
    }

    /**
     * A player who just died still has the death to go through (the server empties the
     * inventory after the death event), so the task waits one tick and respawns them first.
     */
    private void afterRespawn(Player player, Runnable task) {
        if (!player.isDead()) {
            task.run();
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (player.isDead()) {
                player.spigot().respawn();
            }
            task.run();
        }, 1L);
    }

    private void savePlayerState(Player player) {
        originalInventories.put(player.getUniqueId(), player.getInventory().getContents().clone());
        originalArmor.put(player.getUniqueId(), player.getInventory().getArmorContents().clone());
    }

    private void restorePlayerState(Player player) {
        UUID playerId = player.getUniqueId();
        player.getInventory().clear();
        ItemStack[] originalInventory = originalInventories.get(playerId);
        if (originalInventory != null) {
            player.getInventory().setContents(originalInventory);
        }
        ItemStack[] originalArmorContents = originalArmor.get(playerId);
        if (originalArmorContents != null) {
            player.getInventory().setArmorContents(originalArmorContents);
        }
        clearPlayerState(playerId);
        resetCondition(player);

        Location lobby = plugin.getLobbyManager().getLobbyLocation();
        player.teleport(lobby != null ? lobby : player.getWorld().getSpawnLocation());
        plugin.getScoreboardManager().setLobbyScoreboard(player);
        plugin.getTabManager().setLobbyTab(player);
    }

    private void clearPlayerState(UUID playerId) {
        originalInventories.remove(playerId);
        originalArmor.remove(playerId);
        countdownPlayers.remove(playerId);
    }

    /**
     * On shutdown every running duel stops without a result: bets are given back and players
     * restored.
     */
    public void cleanup() {
        for (Duel duel : new ArrayList<>(activeDuels.values())) {
            plugin.getBettingManager().cancelBet(duel);
            finishDuel(duel);
        }
        pendingRequests.clear();
    }
}
