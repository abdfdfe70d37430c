/*
 * Keeps duel announcements for kills, natural deaths, round wins and match wins, with matching
 * sounds, driven by messages.yml (the text templates) and settings.yml (switches, audience and
 * sounds). Each handle method first checks the enabled switch. It then fills a template's
 * placeholders and hands the text to sendDeathMessage. That method runs the broadcast and sound a
 * few ticks later. Who receives the text depends on the broadcast flags and on an in-memory set of
 * players who have switched messages off; sounds go to the same audience but ignore that set.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Duel;

public class DeathMessageManager {

    private final AzDuels plugin;
    private FileConfiguration messagesConfig;
    private File messagesFile;
    private FileConfiguration settingsConfig;
    private File settingsFile;
    /**
     * UUIDs of players who switched messages off through togglePlayerMessages; it lives only in
     * memory, so reloadConfig leaves it as it is and a server restart empties it.
     */
    private final Set<UUID> playersWithMessagesDisabled ;

    public DeathMessageManager(AzDuels plugin) {
        // The set is created before loadConfig runs, so the object is complete even if loading the
        // files throws.
        this.playersWithMessagesDisabled = new HashSet<>();
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // saveResource with false copies the bundled default only when the file is absent and
            // never overwrites edits on disk.
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        settingsFile = new File(plugin.getDataFolder(), "settings.yml");
        if (!settingsFile.exists()) {
            plugin.saveResource("settings.yml", false);
        }
        // Both configurations are replaced wholesale on each load, so a reload picks up edits to
        // either file without touching the toggle set.
        settingsConfig = YamlConfiguration.loadConfiguration(settingsFile);
        
        plugin.getLogger().info("Loaded death messages configuration!");
    }

    public void reloadConfig() {
        loadConfig();
    }

    /**
     * Handle death during a duel where one player killed another
     */
    public void handlePvPDeath(Player victim, Player attacker, Duel duel) {
        if (!isEnabled()) return;

        // The fallback template applies only when the key is missing from messages.yml; an
        // explicitly empty value is used as is.
        String message = messagesConfig.getString("messages.killed", "&c{victim} &7was slain by &b{attacker}");
        message = replacePlaceholders(message, victim, attacker, duel);

        sendDeathMessage(message, duel);
    }

    /**
     * Handle natural deaths (fall damage, mobs, etc.) during duel
     */
    public void handleNaturalDeath(Player victim, Duel duel) {
        if (!isEnabled()) return;

        String message = messagesConfig.getString("messages.died", "&c{victim} &7has perished");
        // No attacker is passed, so any {attacker} or {winner} left in a custom template stays as
        // literal text.
        message = replacePlaceholders(message, victim, null, duel);

        sendDeathMessage(message, duel, "natural_death");
    }

    /**
     * Handle round win messages
     */
    public void handleRoundWin(Player winner, Player loser, Duel duel, int round) {
        if (!isEnabled()) return;

        String message = messagesConfig.getString("messages.round_win", "&b{winner} &7won round &e{round}&7!");
        // The loser goes in as victim and the winner as attacker, so {victim} becomes the loser's
        // name and both {attacker} and {winner} become the winner's. For example, the default
        // template with winner "A" in round 2 becomes "&bA &7won round &e2&7!" before colour codes
        // are translated.
        message = replacePlaceholders(message, loser, winner, duel);
        message = message.replace("{round}", String.valueOf(round));
        // Scores are read from the duel when the message is built, so they already include
        // whatever the caller recorded for this round.
        message = message.replace("{winner_rounds}", String.valueOf(duel.getPlayerScore(winner.getUniqueId())));
        message = message.replace("{loser_rounds}", String.valueOf(duel.getPlayerScore(loser.getUniqueId())));

        sendDeathMessage(message, duel, "round_win");
    }

    /**
     * Handle match win messages
     */
    public void handleMatchWin(Player winner, Player loser, Duel duel) {
        if (!isEnabled()) return;

        String message = messagesConfig.getString("messages.match_win", "&b{winner} &7won the duel!");
        message = replacePlaceholders(message, loser, winner, duel);
        message = message.replace("{winner_rounds}", String.valueOf(duel.getPlayerScore(winner.getUniqueId())));
        message = message.replace("{loser_rounds}", String.valueOf(duel.getPlayerScore(loser.getUniqueId())));

        sendDeathMessage(message, duel, "match_win");
    }

    private void sendDeathMessage(String message, Duel duel) {
        // Kill messages go through the pvp_death sound, which is also the fallback for any unknown
        // sound type.
        sendDeathMessage(message, duel, "pvp_death");
    }

    private void sendDeathMessage(String message, Duel duel, String soundType) {
        // The lambda runs 5 ticks later on the main thread and reads messages.empty and the sound
        // switch at that moment, not when the death happened.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Send empty line above message if configured
            String emptyLine = messagesConfig.getString("messages.empty", " ");
            // The default value is a single space, which trims to empty, so the blank line is sent
            // only when messages.empty is set to visible text.
            if (!emptyLine.trim().isEmpty()) {
                broadcastMessage(ChatColor.translateAlternateColorCodes('&', emptyLine), duel);
            }

            // Send the main death message
            broadcastMessage(ChatColor.translateAlternateColorCodes('&', message), duel);

            // Play specific sound based on message type
            if (areSoundsEnabled()) {
                playSpecificSound(soundType, duel);
            }
        }, 5L);
    }

    private void playSpecificSound(String soundType, Duel duel) {
        String soundName;
        // Each message type reads its own sound key with its own default, while volume and pitch
        // are shared by all types.
        switch (soundType) {
            case "round_win":
                soundName = settingsConfig.getString("death_messages.sounds.round_win", "ENTITY_PLAYER_LEVELUP");
                break;
            case "match_win":
                soundName = settingsConfig.getString("death_messages.sounds.match_win", "UI_TOAST_CHALLENGE_COMPLETE");
                break;
            case "natural_death":
                soundName = settingsConfig.getString("death_messages.sounds.natural_death", "ENTITY_GENERIC_DEATH");
                break;
            case "pvp_death":
            default:
                soundName = settingsConfig.getString("death_messages.sounds.pvp_death", "ENTITY_PLAYER_HURT");
                break;
        }
        
        // Volume and pitch are stored as doubles in YAML and narrowed to float for the Bukkit
        // call.
        float volume = (float) settingsConfig.getDouble("death_messages.sounds.volume", 0.5);
        float pitch = (float) settingsConfig.getDouble("death_messages.sounds.pitch", 1.0);
        
        playSound(soundName, volume, pitch, duel);
    }

    private void broadcastMessage(String message, Duel duel) {
        // When to_all is true it overrides the participant and spectator flags, and every online
        // player without the toggle gets the text.
        if (shouldBroadcastToAll()) {
            // Broadcast to entire server
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!playersWithMessagesDisabled.contains(player.getUniqueId())) {
                    player.sendMessage(message);
                }
            }
        } else {
            // Broadcast to participants and spectators only
            if (shouldBroadcastToParticipants()) {
                sendToParticipants(message, duel);
            }
            if (shouldBroadcastToSpectators()) {
                sendToSpectators(message, duel);
            }
        }
    }

    private void sendToParticipants(String message, Duel duel) {
        // getPlayer returns null for a player who is offline, and such a player is skipped.
        Player player1 = Bukkit.getPlayer(duel.getPlayer1Id());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2Id());

        if (player1 != null && !playersWithMessagesDisabled.contains(player1.getUniqueId())) {
            player1.sendMessage(message);
        }
        if (player2 != null && !playersWithMessagesDisabled.contains(player2.getUniqueId())) {
            player2.sendMessage(message);
        }
    }

    private void sendToSpectators(String message, Duel duel) {
        SpectatorManager spectatorManager = plugin.getSpectatorManager();
        // The spectator list comes from SpectatorManager at send time, so players who started or
        // stopped spectating during the delay are counted as they are then.
        for (Player spectator : spectatorManager.getSpectators(duel)) {
            if (!playersWithMessagesDisabled.contains(spectator.getUniqueId())) {
                spectator.sendMessage(message);
            }
        }
    }

    private void playDeathSound(Duel duel) {
        if (!areSoundsEnabled()) return;

        String soundName = settingsConfig.getString("death_messages.sounds.pvp_death", "ENTITY_PLAYER_HURT");
        float volume = (float) settingsConfig.getDouble("death_messages.sounds.volume", 0.5);
        float pitch = (float) settingsConfig.getDouble("death_messages.sounds.pitch", 1.0);

        playSound(soundName, volume, pitch, duel);
    }

    private void playSound(String soundName, float volume, float pitch, Duel duel) {
        try {
            // An unknown name makes valueOf throw IllegalArgumentException. That is caught below,
            // so a typo in settings.yml logs a warning and plays nothing instead of breaking the
            // message task.
            Sound sound = Sound.valueOf(soundName);
            
            if (shouldBroadcastToAll()) {
                // Play sound to all players
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.playSound(player.getLocation(), sound, volume, pitch);
                }
            } else {
                // Play sound to participants and spectators only
                if (shouldBroadcastToParticipants()) {
                    Player player1 = Bukkit.getPlayer(duel.getPlayer1Id());
                    Player player2 = Bukkit.getPlayer(duel.getPlayer2Id());
                    
                    // Each listener hears the sound at their own location, so distance from the
                    // arena does not change how loud it is.
                    if (player1 != null) player1.playSound(player1.getLocation(), sound, volume, pitch);
                    if (player2 != null) player2.playSound(player2.getLocation(), sound, volume, pitch);
                }
                
                if (shouldBroadcastToSpectators()) {
                    SpectatorManager spectatorManager = plugin.getSpectatorManager();
                    for (Player spectator : spectatorManager.getSpectators(duel)) {
                        spectator.playSound(spectator.getLocation(), sound, volume, pitch);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound name in settings.yml: " + soundName);
        }
    }

    private String replacePlaceholders(String message, Player victim, Player attacker, Duel duel) {
        if (victim != null) {
            // String.replace swaps every occurrence, so a template may repeat a placeholder; null
            // players leave their placeholders untouched.
            message = message.replace("{victim}", victim.getName());
        }
        if (attacker != null) {
            message = message.replace("{attacker}", attacker.getName());
            message = message.replace("{winner}", attacker.getName()); // For round wins, attacker is winner
        }
        return message;
    }

    // Configuration methods
    public boolean isEnabled() {
        return settingsConfig.getBoolean("death_messages.enabled", true);
    }

    public boolean isPlayerToggleAllowed() {
        // This switch is checked only when a player toggles; entries already in the set still
        // filter messages after it is turned off.
        return settingsConfig.getBoolean("death_messages.allow_player_toggle", true);
    }

    private boolean shouldBroadcastToAll() {
        return settingsConfig.getBoolean("death_messages.broadcast.to_all", false);
    }

    private boolean shouldBroadcastToParticipants() {
        return settingsConfig.getBoolean("death_messages.broadcast.to_participants", true);
    }

    private boolean shouldBroadcastToSpectators() {
        return settingsConfig.getBoolean("death_messages.broadcast.to_spectators", true);
    }

    private boolean areSoundsEnabled() {
        return settingsConfig.getBoolean("death_messages.sounds.enabled", true);
    }

    // Player toggle methods
    public void togglePlayerMessages(Player player) {
        if (!isPlayerToggleAllowed()) {
            player.sendMessage(ChatColor.RED + "Death message toggling is disabled!");
            return;
        }

        UUID playerId = player.getUniqueId();
        // Each call flips the player's state, so two calls in a row bring them back to where they
        // started.
        if (playersWithMessagesDisabled.contains(playerId)) {
            playersWithMessagesDisabled.remove(playerId);
            player.sendMessage(ChatColor.GREEN + "Death messages enabled!");
        } else {
            playersWithMessagesDisabled.add(playerId);
            player.sendMessage(ChatColor.RED + "Death messages disabled!");
        }
    }

    public boolean hasMessagesDisabled(Player player) {
        return playersWithMessagesDisabled.contains(player.getUniqueId());
    }
}
