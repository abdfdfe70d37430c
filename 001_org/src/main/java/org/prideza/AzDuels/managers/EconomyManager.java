/*
 * Wraps the Vault economy service for balance checks, withdrawals, deposits and money formatting.
 * Each method first tests the single economy field, so with no provider, checks and transfers
 * answer false or 0.0 rather than throwing, and formatting falls back to a fixed pattern.
 */
package org.prideza.AzDuels.managers;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.prideza.AzDuels.AzDuels;

import net.milkbowl.vault.economy.Economy;

/**
 * Money through Vault. The economy is looked up once from the services manager; without Vault or
 * an economy provider every method reports no money and the manager stays disabled.
 */
public class EconomyManager {

    private final AzDuels plugin;
    /**
     * Null until setupEconomy finds a provider; isEnabled and every money method depend on this
     * field alone.
     */
    private Economy economy;

    public EconomyManager(AzDuels plugin) {
        this.plugin = plugin;
        setupEconomy();
    }

    /**
     * The constructor ignores the returned boolean; what matters afterwards is whether economy was
     * set.
     */
    private boolean setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("Vault not found! Betting and money rewards are disabled.");
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            plugin.getLogger().warning("No economy plugin found! Betting and money rewards are disabled.");
            return false;
        }

        economy = rsp.getProvider();
        return economy != null;
    }

    public boolean isEnabled() {
        return economy != null;
    }

    public boolean hasEnoughMoney(Player player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    public double getBalance(Player player) {
        return economy != null ? economy.getBalance(player) : 0.0;
    }

    public String formatMoney(double amount) {
        // Without a provider, 12.5 becomes "$12.50": two decimals, using the default locale's
        // number format.
        return economy != null ? economy.format(amount) : String.format("$%.2f", amount);
    }

    public boolean withdrawMoney(Player player, double amount) {
        // The result comes from the provider's transaction response, so a refused withdrawal
        // returns false instead of throwing.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * Unlike withdrawMoney, this takes an OfflinePlayer, so a deposit does not need the player to
     * be online.
     */
    public boolean depositMoney(OfflinePlayer player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }
}
