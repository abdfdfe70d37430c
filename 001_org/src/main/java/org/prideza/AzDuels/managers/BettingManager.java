package org.prideza.AzDuels.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Duel;

/**
 * Holds the bet amount and the bettor per duel id while a bet is open. Entries are removed on
 * payout, draw refund or cancel.
 */
public class BettingManager {

    private final AzDuels plugin;
    private final EconomyManager economyManager;
    private final Map<UUID, Double> pendingBets; // duelId -> betAmount
    private final Map<UUID, UUID> bettors; // duelId -> bettorId

    public BettingManager(AzDuels plugin) {
        this.plugin = plugin;
        this.economyManager = plugin.getEconomyManager();
        this.pendingBets = new HashMap<>();
        this.bettors = new HashMap<>();
    }

    /**
     * Create a new bet on a duel
     */
    public boolean createBet(Duel duel, Player bettor, double amount) {
        // Check if economy is available
        if (!economyManager.isEnabled()) {
            bettor.sendMessage(ChatColor.RED + "Economy system is not available!");
            return false;
        }

        // Check if amount is valid
        if (amount <= 0) {
            bettor.sendMessage(ChatColor.RED + "Bet amount must be positive!");
            return false;
        }

        // Check if duel already has a bet
        if (duel.hasBet()) {
            bettor.sendMessage(ChatColor.RED + "This duel already has a bet!");
            return false;
        }

        // Check if player has enough money
        if (!economyManager.hasEnoughMoney(bettor, amount)) {
            bettor.sendMessage(ChatColor.RED + "You don't have enough money! You need " + 
                economyManager.formatMoney(amount) + " but only have " + 
                economyManager.formatMoney(economyManager.getBalance(bettor)));
            return false;
        }

        // Check if bettor is part of the duel
        UUID bettorId = bettor.getUniqueId();
        // This is the last rejection check. The withdrawal comes after every refusal path, so a
        // refused bet never takes money.
        if (!duel.hasPlayer(bettorId)) {
            bettor.sendMessage(ChatColor.RED + "You can only bet on your own duels!");
            return false;
        }

        // Withdraw the bet amount
        if (!economyManager.withdrawMoney(bettor, amount)) {
            bettor.sendMessage(ChatColor.RED + "Failed to withdraw bet amount!");
            return false;
        }

        // Set the bet
        duel.setBetAmount(amount);
        // The duel and the map are updated only after the withdrawal succeeds, so a failed
        // withdrawal leaves no bet recorded.
        pendingBets.put(duel.getDuelId(), amount);
        bettors.put(duel.getDuelId(), bettorId);

        bettor.sendMessage(ChatColor.GREEN + "Bet of " + economyManager.formatMoney(amount) + 
            " placed successfully!");

        // Notify opponent if they're online
        UUID opponentId = duel.getOpponent(bettorId);
        // getPlayer returns null for an offline player, so the opponent is told only when online.
        Player opponent = plugin.getServer().getPlayer(opponentId);
        if (opponent != null && opponent.isOnline()) {
            opponent.sendMessage(ChatColor.YELLOW + bettor.getName() + " has placed a bet of " + 
                economyManager.formatMoney(amount) + " on your duel!");
        }

        return true;
    }

    /**
     * Process payout when a duel is completed
     */
    public void processPayout(Duel duel) {
        if (!duel.hasBet()) {
            return; // No bet to process
        }

        UUID winnerId = duel.getMatchWinner();
        // A null winner counts as a draw and is handled by refundBet.
        if (winnerId == null) {
            // Draw - refund both players
            refundBet(duel);
            return;
        }

        double betAmount = duel.getBetAmount();
        // Only the held amount is paid out. For example, a bet of 100 pays the winner 100.
        double winnings = betAmount; // Winner receives the amount held for the bet

        // Get the winner player; an offline winner is paid all the same
        Player winner = plugin.getServer().getPlayer(winnerId);
        economyManager.depositMoney(plugin.getServer().getOfflinePlayer(winnerId), winnings);
        if (winner != null && winner.isOnline()) {
            winner.sendMessage(ChatColor.GREEN + "You won the duel and earned " + 
                economyManager.formatMoney(winnings) + "!");
        } else {
            plugin.getLogger().info("Player " + winnerId + " won " + winnings + 
                " while offline");
        }

        // Notify loser
        UUID loserId = duel.getOpponent(winnerId);
        // The loser is the other player in the duel. Nothing is deducted here because the stake
        // was withdrawn when the bet was created.
        Player loser = plugin.getServer().getPlayer(loserId);
        if (loser != null && loser.isOnline()) {
            loser.sendMessage(ChatColor.RED + "You lost the duel and your bet of " + 
                economyManager.formatMoney(betAmount) + "!");
        }

        // Clean up
        pendingBets.remove(duel.getDuelId());
        bettors.remove(duel.getDuelId());
    }

    /**
     * Refund bets when duel ends in a draw
     */
    public void refundBet(Duel duel) {
        if (!duel.hasBet()) {
            return;
        }

        // Each player gets back what they staked, online or not. For example, when only the
        // bettor paid a bet of 100, the bettor gets 100 and the opponent nothing.
        double stake1 = getStake(duel, duel.getPlayer1Id());
        double stake2 = getStake(duel, duel.getPlayer2Id());
        Player player1 = plugin.getServer().getPlayer(duel.getPlayer1Id());
        Player player2 = plugin.getServer().getPlayer(duel.getPlayer2Id());
        economyManager.depositMoney(plugin.getServer().getOfflinePlayer(duel.getPlayer1Id()), stake1);
        economyManager.depositMoney(plugin.getServer().getOfflinePlayer(duel.getPlayer2Id()), stake2);

        if (player1 != null && player1.isOnline()) {
            player1.sendMessage(ChatColor.YELLOW + "Duel ended in a draw. Your bet of " + 
                economyManager.formatMoney(stake1) + " has been refunded.");
        }

        if (player2 != null && player2.isOnline()) {
            player2.sendMessage(ChatColor.YELLOW + "Duel ended in a draw. Your bet of " + 
                economyManager.formatMoney(stake2) + " has been refunded.");
        }

        // Cleared so that a later cancel finds no bet left to give back.
        duel.setBetAmount(0);
        pendingBets.remove(duel.getDuelId());
        bettors.remove(duel.getDuelId());
    }

    /**
     * Cancel a bet and refund it
     */
    public void cancelBet(Duel duel) {
        if (!duel.hasBet()) {
            return;
        }

        // This gives back the same stakes as refundBet, to offline players too.
        Player player1 = plugin.getServer().getPlayer(duel.getPlayer1Id());
        Player player2 = plugin.getServer().getPlayer(duel.getPlayer2Id());

        // Refund both players
        economyManager.depositMoney(plugin.getServer().getOfflinePlayer(duel.getPlayer1Id()), getStake(duel, duel.getPlayer1Id()));
        economyManager.depositMoney(plugin.getServer().getOfflinePlayer(duel.getPlayer2Id()), getStake(duel, duel.getPlayer2Id()));
        if (player1 != null && player1.isOnline()) {
            player1.sendMessage(ChatColor.YELLOW + "Duel was cancelled. Your bet has been refunded.");
        }

        if (player2 != null && player2.isOnline()) {
            player2.sendMessage(ChatColor.YELLOW + "Duel was cancelled. Your bet has been refunded.");
        }

        // Clean up
        duel.setBetAmount(0);
        duel.setHasBet(false);
        pendingBets.remove(duel.getDuelId());
        bettors.remove(duel.getDuelId());
    }

    /**
     * What the player put into the duel's bet: the bettor the amount withdrawn when the bet was
     * created, the opponent the rest of the pot.
     */
    private double getStake(Duel duel, UUID playerId) {
        Double bettorStake = pendingBets.get(duel.getDuelId());
        if (bettorStake == null) {
            return duel.getBetAmount() / 2;
        }
        return playerId.equals(bettors.get(duel.getDuelId())) ? bettorStake : duel.getBetAmount() - bettorStake;
    }

    /**
     * Get minimum bet amount from config
     */
    public double getMinBetAmount() {
        // These defaults apply when the key is missing: minimum 10, maximum 10000, betting
        // enabled.
        return plugin.getConfig().getDouble("betting.min-amount", 10);
    }

    /**
     * Get maximum bet amount from config
     */
    public double getMaxBetAmount() {
        return plugin.getConfig().getDouble("betting.max-amount", 10000);
    }

    /**
     * Check if betting is enabled
     */
    public boolean isBettingEnabled() {
        return plugin.getConfig().getBoolean("betting.enabled", true);
    }

    /**
     * Validate bet amount against config limits
     */
    public boolean isValidBetAmount(double amount) {
        // Both bounds are inclusive. With the defaults, 10 and 10000 are accepted and 9.99 is not.
        return amount >= getMinBetAmount() && amount <= getMaxBetAmount();
    }
}
