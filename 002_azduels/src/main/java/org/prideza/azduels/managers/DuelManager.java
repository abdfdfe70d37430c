/*
 * Runs one-on-one duels, from a challenge through the end of the match. A challenge is stored
 * under its target's UUID, and accepting it, or a queue match through startQueuedDuel, goes to
 * startDuel. startDuel picks an arena, registers the duel and hands off to preparePlayersForDuel,
 * which teleports both fighters after two seconds and then starts the per-second countdown.
 * endDuel undoes all of this: it sends titles and a broadcast, settles the bet, updates stats,
 * teleports everyone and later frees the arena. While a duel runs, activeDuels holds the same Duel
 * under both fighters' UUIDs, and allDuels keeps it for spectator lookups until endDuel finishes.
 */
package org.prideza.azduels.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.events.MatchEndEvent;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Duel;
import org.prideza.azduels.models.DuelRequest;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.utils.CompatUtil;
import org.prideza.azduels.utils.TextComponentUtil;

public class DuelManager {
    private AzDuels plugin;
    /**
     * Keyed by the target's UUID, so each player holds at most one incoming challenge and a newer
     * challenge from anyone replaces the older one.
     */
    private Map<UUID, DuelRequest> pendingRequests;
    /**
     * Every running duel has exactly two entries here, one per participant, both pointing to the
     * same Duel object; endDuel removes both before the end countdown runs.
     */
    private Map<UUID, Duel> activeDuels;
    /**
     * Holds every started duel until the end of endDuel, so the spectator lookups below scan this
     * list rather than activeDuels.
     */
    private List<Duel> allDuels;
    /**
     * UUIDs of participants who were dead when their duel ended; each entry is used up by the
     * first shouldTeleportToLobby call for that player.
     */
    private Set<UUID> playersToTeleportToLobby;
    /**
     * What each spectator held before spectating, given back when they stop.
     */
    private Map<UUID, org.bukkit.inventory.ItemStack[]> spectatorInventories;

    public DuelManager(AzDuels plugin) {
        this.plugin = plugin;
        this.pendingRequests = new HashMap<>();
        this.activeDuels = new HashMap<>();
        this.allDuels = new ArrayList<>();
        this.playersToTeleportToLobby = new HashSet<>();
        this.spectatorInventories = new HashMap<>();
        // The expiry sweep is scheduled as soon as the manager is built, so the plugin must
        // already be able to run scheduler tasks at that point.
        startCleanupTask();
    }

    public void sendDuelRequest(Player sender, Player target, String kit, double bet) {
        UUID senderUUID = sender.getUniqueId();
        UUID targetUUID = target.getUniqueId();
        
        PlayerData targetData = plugin.getPlayerDataManager().getPlayerData(targetUUID);
        // Only an explicit opt-out blocks a challenge; a target with no loaded data is treated as
        // accepting requests.
        if (targetData != null && !targetData.isAllowDuelRequests()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("duel.requests-disabled"));
            return;
        }

        // Dropping the target's old entry first makes the rule plain: only the newest challenge to
        // a player can be accepted.
        pendingRequests.remove(targetUUID);

        // The kit and bet are kept on the request and read back unchanged on acceptance, so the
        // accepter fights on the sender's terms.
        DuelRequest request = new DuelRequest(senderUUID, targetUUID, kit, bet);
        pendingRequests.put(targetUUID, request);

        sender.sendMessage(plugin.getLanguageManager().getMessage("duel.request-sent", "player", target.getName()));
        TextComponentUtil.sendRichDuelRequest(plugin, target, sender, kit);
    }

    public boolean acceptDuel(Player accepter) {
        UUID accepterUUID = accepter.getUniqueId();
        DuelRequest request = pendingRequests.get(accepterUUID);

        // An expired request is removed here at once rather than waiting for the one-minute sweep,
        // and the accepter gets the same message as for no request at all.
        if (request == null || request.isExpired()) {
            if (request != null) {
                pendingRequests.remove(accepterUUID);
            }
            accepter.sendMessage(plugin.getLanguageManager().getMessage("duel.request-expired"));
            return false;
        }

        // The sender is looked up again by UUID because they may have logged off since sending; an
        // offline sender uses up the request.
        Player sender = Bukkit.getPlayer(request.getSender());
        if (sender == null || !sender.isOnline()) {
            pendingRequests.remove(accepterUUID);
            accepter.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return false;
        }

        // Both players leave every queue before the duel so the queue cannot pair either of them
        // into a second match while this one runs.
        plugin.getQueueManager().removePlayerFromAllQueues(sender.getUniqueId());
        plugin.getQueueManager().removePlayerFromAllQueues(accepter.getUniqueId());

        // The request is consumed after startDuel whether or not an arena was found; startDuel
        // itself tells both players when none is free.
        startDuel(sender, accepter, request.getKit(), request.getBet());
        pendingRequests.remove(accepterUUID);
        return true;
    }

    public boolean declineDuel(Player decliner) {
        UUID declinerUUID = decliner.getUniqueId();
        DuelRequest request = pendingRequests.get(declinerUUID);

        if (request == null) {
            return false;
        }

        // The sender is fetched before the request is removed and is told about the decline only
        // if they are still online.
        Player sender = Bukkit.getPlayer(request.getSender());

        pendingRequests.remove(declinerUUID);

        decliner.sendMessage(plugin.getLanguageManager().getMessage("duel.request-declined"));
        if (sender != null && sender.isOnline()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("duel.request-declined-by", "player", decliner.getName()));
        }
        
        return true;
    }

    public void startDuel(Player player1, Player player2, String kit, double bet) {
        // With no free arena nothing is registered and no player state changes; both players only
        // get a message.
        Arena arena = getAvailableArenaForKit(kit);
        if (arena == null) {
            player1.sendMessage(plugin.getLanguageManager().getMessage("arena.no-arenas-available"));
            player2.sendMessage(plugin.getLanguageManager().getMessage("arena.no-arenas-available"));
            return;
        }

        // The kit name is stored in lower case, so later lookups with duel.getKit() all see one
        // form; a null kit stays null and later falls back to the default kit.
        Duel duel = new Duel(player1.getUniqueId(), player2.getUniqueId(), kit != null ? kit.toLowerCase() : null, arena, bet);
        // The arena stays marked in use until endDuel releases it, either at once or when the end
        // countdown reaches zero.
        arena.setInUse(true);

        activeDuels.put(player1.getUniqueId(), duel);
        activeDuels.put(player2.getUniqueId(), duel);
        allDuels.add(duel);

        // getOrCreate makes sure both fighters have a data record, because endDuel only reads
        // existing records and skips stats for a player who has none.
        PlayerData data1 = plugin.getPlayerDataManager().getOrCreatePlayerData(player1.getUniqueId(), player1.getName());
        PlayerData data2 = plugin.getPlayerDataManager().getOrCreatePlayerData(player2.getUniqueId(), player2.getName());
        
        data1.setInDuel(true);
        data1.setDuelOpponent(player2.getUniqueId());
        data2.setInDuel(true);
        data2.setDuelOpponent(player1.getUniqueId());

        // startDuel returns before the teleport; everything after this point runs two seconds
        // later on the scheduler.
        preparePlayersForDuel(player1, player2, duel);
    }

    public void startQueuedDuel(UUID player1UUID, UUID player2UUID, String kit, double bet) {
        Player player1 = Bukkit.getPlayer(player1UUID);
        Player player2 = Bukkit.getPlayer(player2UUID);

        if (player1 == null || player2 == null || !player1.isOnline() || !player2.isOnline()) {
            return;
        }

        startDuel(player1, player2, kit, bet);
    }

    private void preparePlayersForDuel(Player player1, Player player2, Duel duel) {
        // Both players are emptied and healed before any kit loads, so kit items go into a clean
        // inventory and no earlier effects carry into the fight.
        clearPlayer(player1);
        clearPlayer(player2);

        // A personal layout is chosen for each player on their own, so in one duel one fighter may
        // use their personal version of the kit and the other the standard one.
        if (duel.getKit() != null && !duel.getKit().isEmpty() && plugin.getKitManager().kitExists(duel.getKit())) {
            if (plugin.getPersonalKitManager().hasPersonalKit(player1.getUniqueId(), duel.getKit())) {
                plugin.getPersonalKitManager().loadPersonalKit(player1, duel.getKit());
                player1.sendMessage(plugin.getLanguageManager().getMessage("duel.using-personal-kit", "kit", duel.getKit()));
            } else {
                plugin.getKitManager().loadKit(player1, duel.getKit());
                player1.sendMessage(plugin.getLanguageManager().getMessage("duel.using-kit", "kit", duel.getKit()));
            }

            if (plugin.getPersonalKitManager().hasPersonalKit(player2.getUniqueId(), duel.getKit())) {
                plugin.getPersonalKitManager().loadPersonalKit(player2, duel.getKit());
                player2.sendMessage(plugin.getLanguageManager().getMessage("duel.using-personal-kit", "kit", duel.getKit()));
            } else {
                plugin.getKitManager().loadKit(player2, duel.getKit());
                player2.sendMessage(plugin.getLanguageManager().getMessage("duel.using-kit", "kit", duel.getKit()));
            }
        } else {
            // If the "nodebuff" kit does not exist either, both players fight with the inventories
            // cleared above and get no kit message.
            if (plugin.getKitManager().kitExists("nodebuff")) {
                plugin.getKitManager().loadKit(player1, "nodebuff");
                plugin.getKitManager().loadKit(player2, "nodebuff");
                player1.sendMessage(plugin.getLanguageManager().getMessage("duel.using-default-kit", "kit", "nodebuff"));
                player2.sendMessage(plugin.getLanguageManager().getMessage("duel.using-default-kit", "kit", "nodebuff"));
            }
        }

        String foundTitle = ChatColor.translateAlternateColorCodes('&', "&6&l⚔️ MATCH FOUND ⚔️");
        String foundSubtitle = ChatColor.translateAlternateColorCodes('&', "&7&lTeleporting To Arena...");
        player1.sendTitle(foundTitle, foundSubtitle);
        player2.sendTitle(foundTitle, foundSubtitle);

        // Sound errors are swallowed so that a failure here cannot stop the teleport task below
        // from being scheduled.
        try {
            if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                CompatUtil.playSoundSafely(player1, 1.0f, 1.0f, "ENTITY_ENDER_DRAGON_GROWL", "ENDERDRAGON_GROWL");
                CompatUtil.playSoundSafely(player2, 1.0f, 1.0f, "ENTITY_ENDER_DRAGON_GROWL", "ENDERDRAGON_GROWL");
            }
        } catch (Exception e) {
        }

        // Blindness lasts 40 ticks, the same length as the teleport delay below, so each player's
        // screen stays dark until they arrive; it is also removed right after the teleport.
        player1.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 40, 0));
        player2.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 40, 0));

        // The delay is 40 ticks, which is two seconds at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A quit before the teleport has already ended the duel.
            if (duel.isFinished()) return;
            // Each player is teleported only if still online, but the countdown starts either way;
            // startDuelCountdown ends the duel without a winner if either player cannot be found.
            if (player1.isOnline()) {
                player1.teleport(duel.getArena().getSpawn1());
                player1.removePotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS);
                try {
                    if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    CompatUtil.playSoundSafely(player1, 1.0f, 1.0f, "ENTITY_ENDERMAN_TELEPORT", "ENDERMAN_TELEPORT");
                    }
                } catch (Exception e) {
                }
                player1.sendMessage(plugin.getLanguageManager().getMessage("duel.request-accepted"));
            }
            if (player2.isOnline()) {
                player2.teleport(duel.getArena().getSpawn2());
                player2.removePotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS);
                try {
                    if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                    CompatUtil.playSoundSafely(player2, 1.0f, 1.0f, "ENTITY_ENDERMAN_TELEPORT", "ENDERMAN_TELEPORT");
                    }
                } catch (Exception e) {
                }
                player2.sendMessage(plugin.getLanguageManager().getMessage("duel.request-accepted"));
            }

            // The countdown starts in the same tick as the teleports, so its first title appears
            // as the players arrive.
            startDuelCountdown(duel);
        }, 40L);
    }

    private void clearPlayer(Player player) {
        player.getInventory().clear();
        // Passing null to setArmorContents empties all four armor slots.
        player.getInventory().setArmorContents(null);
        try {
            // The off-hand is cleared through reflection so the same code runs on server versions
            // whose inventory has no setItemInOffHand; there the lookup throws and the step is
            // skipped.
            java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
            setOffHandMethod.invoke(player.getInventory(), (org.bukkit.inventory.ItemStack) null);
        } catch (Exception e) {
        }
        // Health 20.0 is the default maximum, and food 20 with saturation 20 leaves the player
        // fully fed.
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        // Each active effect is removed by its type, which clears every effect whatever its
        // strength or remaining time.
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
    }

    private void startDuelCountdown(Duel duel) {
        Player player1 = Bukkit.getPlayer(duel.getPlayer1());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2());

        // A missing participant ends the duel with a null winner, so endDuel changes no stats and
        // settles no bet.
        if (player1 == null || player2 == null) {
            endDuel(duel, null);
            return;
        }

        // Any earlier countdown for this duel is cancelled so only one task ever counts down a
        // given duel.
        if (duel.getCountdownTask() != null) {
            duel.getCountdownTask().cancel();
        }

        BukkitTask countdownTask = new BukkitRunnable() {
            // The length is read once when the task is built. The task runs at once and then every
            // 20 ticks, so a value of 3 shows 3, 2 and 1 at ticks 0, 20 and 40, and GO at tick 60.
            int countdown = plugin.getConfigManager().getDuelCountdown();

            @Override
            public void run() {
                // Stopping here does not end the duel; a quit during the countdown ends it in
                // DuelListener.
                if (duel.isFinished() || player1 == null || player2 == null || !player1.isOnline() || !player2.isOnline()) {
                    this.cancel();
                    return;
                }

                if (countdown > 0) {
                    // The title for the current number comes from getCountdownTitle, and the
                    // shared subtitle comes from the language file.
                    String titleText = getCountdownTitle(countdown);
                    String subtitle = plugin.getLanguageManager().getMessage("hardcoded.duel-starting-subtitle");

                    player1.sendTitle(titleText, subtitle);
                    player2.sendTitle(titleText, subtitle);

                    playCountdownSound(player1);
                    playCountdownSound(player2);

                    countdown--;
                } else {
                    player1.sendTitle(plugin.getLanguageManager().getMessage("hardcoded.duel-go-title"), plugin.getLanguageManager().getMessage("hardcoded.duel-go-subtitle"));
                    player2.sendTitle(plugin.getLanguageManager().getMessage("hardcoded.duel-go-title"), plugin.getLanguageManager().getMessage("hardcoded.duel-go-subtitle"));

                    playDuelStartSound(player1);
                    playDuelStartSound(player2);

                    // The duel counts as started only from the GO tick onward; during the
                    // countdown the flag stays false.
                    duel.setStarted(true);

                    try {
                        // Setting no-damage ticks to zero removes any remaining hit immunity, so
                        // the first blow after GO lands at once.
                        player1.setNoDamageTicks(0);
                        player2.setNoDamageTicks(0);
                    } catch (Throwable ignored) {
                        // Some platforms do not support setNoDamageTicks
                    }

                    // Ensure both players are on the same fight team so friendly-fire is allowed
                    try {
                        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
                        // One team name is shared by all duels on the main scoreboard; endDuel
                        // removes the two names but leaves the team itself in place for the next
                        // duel.
                        org.bukkit.scoreboard.Team team = sb.getTeam("azduels_fight");
                        if (team == null) {
                            team = sb.registerNewTeam("azduels_fight");
                            team.setAllowFriendlyFire(true);
                        } else {
                            team.setAllowFriendlyFire(true);
                        }
                        if (!team.hasEntry(player1.getName())) team.addEntry(player1.getName());
                        if (!team.hasEntry(player2.getName())) team.addEntry(player2.getName());
                    } catch (Throwable ignored) {
                        // Scoreboard team operations may fail on limited platforms — ignore
                    }

                    // The task stops itself right after GO, so each countdown ends after exactly
                    // one GO tick.
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);

        duel.setCountdownTask(countdownTask);
    }

    private String getCountdownTitle(int number) {
        // Numbers 1 to 5 each get their own color; any larger number uses the shared white bold
        // format, so a countdown of 7 shows 7 and 6 in white.
        switch (number) {
            case 1: return "§2§l1";
            case 2: return "§a§l2";
            case 3: return "§e§l3";
            case 4: return "§6§l4";
            case 5: return "§c§l5";
            default: return "§f§l" + number;
        }
    }

    private void playCountdownSound(Player player) {
        if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
            // The configured sound name is passed first, followed by two fixed names; pitch 1.5
            // makes this tick higher than the start sound, which uses 1.0.
            String configured = plugin.getConfig().getString("sounds.countdown", "NOTE_PIANO");
            CompatUtil.playSoundSafely(player, 1.0f, 1.5f, configured, "NOTE_PIANO", "BLOCK_NOTE_BLOCK_PLING");
        }
    }

    private void playDuelStartSound(Player player) {
        if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
            String configured = plugin.getConfig().getString("sounds.duel-start", "ENTITY_EXPERIENCE_ORB_PICKUP");
            CompatUtil.playSoundSafely(player, 1.0f, 1.0f, configured, "ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP");
        }
    }

    public void endDuel(Duel duel, UUID winner) {
        // The finished flag is set first so a countdown task still ticking sees it and cancels
        // itself. The arena is released when it is reset below, so while the end countdown keeps
        // the players in it no other duel is given it.
        duel.setFinished(true);
        // A null winner means nobody won: no victory or defeat titles, no broadcast, no bet and no
        // stats change follow.
        duel.setWinner(winner);

        if (duel.getCountdownTask() != null) {
            duel.getCountdownTask().cancel();
        }

        // The event fires before any cleanup, so listeners see the finished flag and winner set
        // while both players are still in the arena and still in activeDuels.
        MatchEndEvent matchEndEvent = new MatchEndEvent(duel, winner, duel.getArena());
        Bukkit.getPluginManager().callEvent(matchEndEvent);

        Player player1 = Bukkit.getPlayer(duel.getPlayer1());
        Player player2 = Bukkit.getPlayer(duel.getPlayer2());
        
        if (player1 != null && player1.isOnline()) {
            // Sending empty strings clears any countdown or GO title still on screen.
            player1.sendTitle("", "");
        }
        if (player2 != null && player2.isOnline()) {
            player2.sendTitle("", "");
        }

        try {
            org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            org.bukkit.scoreboard.Team team = sb.getTeam("azduels_fight");
            if (team != null) {
                // Only these two names leave the shared fight team; other duels' entries stay.
                if (player1 != null) team.removeEntry(player1.getName());
                if (player2 != null) team.removeEntry(player2.getName());
            }
        } catch (Throwable ignored) {}

        // Determine winner and loser player objects
        Player winnerPlayer = null;
        Player loserPlayer = null;
        if (winner != null) {
            winnerPlayer = Bukkit.getPlayer(winner);
            // The loser is whichever participant is not the winner: a player2 winner makes player1
            // the loser, and a player1 winner makes player2 the loser.
            UUID loserUUID = winner.equals(duel.getPlayer1()) ? duel.getPlayer2() : duel.getPlayer1();
            loserPlayer = Bukkit.getPlayer(loserUUID);
        }

        // Check if end-countdown is enabled (controls behavior for both winner and loser)
        boolean endCountdownEnabled = plugin.getConfig().getBoolean("victory-defeat-titles.end-countdown.enabled", true);
        
        // Handle victory/defeat titles separately if enabled
        if (winnerPlayer != null && winnerPlayer.isOnline() && plugin.getConfig().getBoolean("victory-defeat-titles.winner-titles-enabled", true)) {
            String vTitle = ChatColor.translateAlternateColorCodes('&', "&6&l🏆 VICTORY 🏆");
            // The subtitle always shows a 1 to 0 score because a duel here is a single round.
            String vSubtitle = ChatColor.translateAlternateColorCodes('&', "&7&lSCORE &9&l1 &7- &c&l0");
            winnerPlayer.sendTitle(vTitle, vSubtitle);
            try { 
                if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
                CompatUtil.playSoundSafely(winnerPlayer, 1.0f, 1.0f, "UI_TOAST_CHALLENGE_COMPLETE", "LEVEL_UP"); 
                }
            } catch (Exception ignored) {}
        }

        // The defeat subtitle gets the loser's name under both the "player" and "playername"
        // placeholders, so either form works in the language file.
        if (loserPlayer != null && loserPlayer.isOnline() && plugin.getConfig().getBoolean("victory-defeat-titles.loser-titles-enabled", true)) {
            String defeatTitle = plugin.getLanguageManager().getMessage("duel.defeat-title");
            Map<String, String> losePlaceholders = new HashMap<>();
            losePlaceholders.put("player", loserPlayer.getName());
            losePlaceholders.put("playername", loserPlayer.getName());
            String defeatSubtitle = plugin.getLanguageManager().getMessage("duel.defeat-subtitle", losePlaceholders);
            loserPlayer.sendTitle(defeatTitle, defeatSubtitle);
        }

        // Broadcast and summary
    if (winner != null) {
            String winnerName;
            // The name comes from the online player first, then from stored data, and is "Unknown"
            // when neither exists; the same order is used for the loser.
            if (winnerPlayer != null) winnerName = winnerPlayer.getName(); else {
                PlayerData wData = plugin.getPlayerDataManager().getPlayerData(winner);
                winnerName = wData != null ? wData.getName() : "Unknown";
            }

            UUID loserUUID = winner.equals(duel.getPlayer1()) ? duel.getPlayer2() : duel.getPlayer1();
            String loserName;
            if (loserPlayer != null) loserName = loserPlayer.getName(); else {
                PlayerData lData = plugin.getPlayerDataManager().getPlayerData(loserUUID);
                loserName = lData != null ? lData.getName() : "Unknown";
            }

            // Fixed at one to zero, the same single-round score as the victory subtitle.
            int winnerWins = 1;
            int loserWins = 0;

            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&8-----------------------------"));
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&e⚔️ &6Match Complete &e⚔️"));
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&c" + winnerName + " &7won the round (&9" + winnerWins + " &7- &c" + loserWins + "&7)"));
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&8-----------------------------"));

            // Settle the bet through Vault: the loser pays the stake to the winner
            if (duel.getBet() > 0 && plugin.getEconomy() != null
                    && plugin.getEconomy().withdrawPlayer(Bukkit.getOfflinePlayer(loserUUID), duel.getBet()).transactionSuccess()) {
                // The deposit happens only after the loser's withdrawal reports success, so the
                // money only moves between the two players: with a bet of 50, the loser pays 50
                // and the winner gets 50, and nothing moves if the withdrawal fails.
                plugin.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(winner), duel.getBet());
            }
        }

        // Instant or delayed teleports
        if (!endCountdownEnabled) {
            // A duel with no winner has no loser or winner to send back below, so both
            // participants leave at once.
            if (winner == null) {
                // In this case loserPlayer is null, so the loser teleport below does nothing
                // because teleportToLobby returns at once for null.
                teleportPlayerToLobby(player1);
                teleportPlayerToLobby(player2);
            }
            // The delay is in ticks; zero or less teleports the loser right away, while the
            // winner's teleport is handled further down after the stats.
            int loserDelay = plugin.getConfig().getInt("victory-defeat-titles.loser-teleport-delay", 0);
            if (loserDelay <= 0) {
                teleportPlayerToLobby(loserPlayer);
            } else {
                Player finalLoserPlayer = loserPlayer;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (finalLoserPlayer != null && finalLoserPlayer.isOnline()) {
                        teleportPlayerToLobby(finalLoserPlayer);
                    }
                }, loserDelay);
            }
        }

        // A participant who died in the duel respawns at the lobby (see shouldTeleportToLobby)
        for (Player p : new Player[]{player1, player2}) {
            // Only dead participants are flagged; living ones are moved by the teleports in this
            // method or by the end countdown.
            if (p != null && p.isDead()) playersToTeleportToLobby.add(p.getUniqueId());
        }

        if (player1 != null) {
            PlayerData data1 = plugin.getPlayerDataManager().getPlayerData(player1.getUniqueId());
            if (data1 != null) {
                data1.setInDuel(false);
                data1.setDuelOpponent(null);
                // A duel ended without a winner changes no stats. Participants with no Player
                // object or no loaded data get no stats change at all.
                if (winner != null && winner.equals(player1.getUniqueId())) {
                    data1.addWin();
                    data1.addKitWin(duel.getKit());
                    int currentElo = data1.getKitElo(duel.getKit());
                    // The win change is added without a cap; with a change of 16, an Elo of 1200
                    // becomes 1216.
                    int newElo = currentElo + plugin.getConfigManager().getEloWinChange();
                    data1.setKitElo(duel.getKit(), newElo);
                } else if (winner != null) {
                    data1.addLoss();
                    data1.addKitLoss(duel.getKit());
                    int currentElo = data1.getKitElo(duel.getKit());
                    // Elo never drops below zero: with a loss change of 16, an Elo of 10 becomes
                    // max(0, -6) = 0.
                    int newElo = Math.max(0, currentElo - plugin.getConfigManager().getEloLossChange());
                    data1.setKitElo(duel.getKit(), newElo);
                }
                // Data is saved even when there is no winner, so the cleared in-duel flag and
                // opponent are stored as well.
                plugin.getPlayerDataManager().savePlayerData(player1.getUniqueId());
            }
        }

        if (player2 != null) {
            PlayerData data2 = plugin.getPlayerDataManager().getPlayerData(player2.getUniqueId());
            if (data2 != null) {
                data2.setInDuel(false);
                data2.setDuelOpponent(null);
                if (winner != null && winner.equals(player2.getUniqueId())) {
                    data2.addWin();
                    data2.addKitWin(duel.getKit());
                    int currentElo = data2.getKitElo(duel.getKit());
                    int newElo = currentElo + plugin.getConfigManager().getEloWinChange();
                    data2.setKitElo(duel.getKit(), newElo);
                } else if (winner != null) {
                    data2.addLoss();
                    data2.addKitLoss(duel.getKit());
                    int currentElo = data2.getKitElo(duel.getKit());
                    int newElo = Math.max(0, currentElo - plugin.getConfigManager().getEloLossChange());
                    data2.setKitElo(duel.getKit(), newElo);
                }
                plugin.getPlayerDataManager().savePlayerData(player2.getUniqueId());
            }
        }

        // Both entries are removed here, so isInDuel and getDuel report nothing for either player
        // during the end countdown, although the arena is still held.
        activeDuels.remove(duel.getPlayer1());
        activeDuels.remove(duel.getPlayer2());

        // Reset arena instantly; otherwise reset happens when countdown ends
        if (!endCountdownEnabled) {
            // Without the end countdown the arena is freed and reset straight away. Otherwise
            // both happen when the countdown reaches zero.
            duel.getArena().setInUse(false);
            // resetArena only sends a reset command when the reset plugin is enabled; the arena is
            // freed either way.
            resetArena(duel.getArena().getName());
        }

        // If end countdown enabled, start a repeating countdown showing seconds for both players and teleport at 0
        if (endCountdownEnabled) {
            // Snapshot config values for the runnable
            final Player p1 = player1;
            final Player p2 = player2;
            final Player winnerRef = winnerPlayer;
            final boolean playSounds = plugin.getConfig().getBoolean("victory-defeat-titles.end-countdown.play-sounds", true);
            final boolean useActionbar = plugin.getConfig().getBoolean("victory-defeat-titles.end-countdown.use-actionbar", true);
            // The action-bar format falls back first to the subtitle-format key and then to a
            // fixed text; {seconds} is the only placeholder filled in.
            final String actionbarFormatRaw = plugin.getConfig().getString("victory-defeat-titles.end-countdown.actionbar-format", plugin.getConfig().getString("victory-defeat-titles.end-countdown.subtitle-format", "&6&lArena Closing in &e{seconds}"));
            // The length is at least one second, so a configured 0 or a negative value becomes 1.
            final int seconds = Math.max(1, plugin.getConfig().getInt("victory-defeat-titles.end-countdown.seconds", 5));

            new BukkitRunnable() {
                // With 5 seconds, the action bar shows 5 to 1 at ticks 0, 20, 40, 60 and 80, and
                // the teleport and arena release happen at tick 100.
                int remaining = seconds;
                // The flag makes sure the winner's kit is wiped only once, on the first tick, and
                // not again each second.
                boolean clearedWinnerInv = false;

                @Override
                public void run() {
                    if (remaining > 0) {
                        // immediately clear winner inventory once when countdown begins
                        if (!clearedWinnerInv && winnerRef != null && winnerRef.isOnline()) {
                            try {
                                // The winner's inventory is emptied as soon as the countdown
                                // begins, so the kit cannot be used while the players wait in the
                                // arena.
                                winnerRef.getInventory().clear();
                                winnerRef.getInventory().setArmorContents(null);
                                java.lang.reflect.Method setOffHandMethod = winnerRef.getInventory().getClass().getMethod("setItemInOffHand", org.bukkit.inventory.ItemStack.class);
                                setOffHandMethod.invoke(winnerRef.getInventory(), (org.bukkit.inventory.ItemStack) null);
                            } catch (Exception ignored) {}
                            clearedWinnerInv = true;
                        }

                        // Action bar if enabled (use action-bar only; title/subtitle not shown here)
                        // Build action bar with seconds placeholder and translate hex colors
                        String actionBarText = actionbarFormatRaw.replace("{seconds}", String.valueOf(remaining));
                        // Hex colors are translated after the seconds are inserted, so a color
                        // code placed next to {seconds} is still matched.
                        actionBarText = translateHexColorCodes(actionBarText);
                        if (useActionbar) {
                            if (p1 != null && p1.isOnline()) {
                                TextComponentUtil.sendActionBar(plugin, p1, actionBarText);
                            }
                            if (p2 != null && p2.isOnline()) {
                                TextComponentUtil.sendActionBar(plugin, p2, actionBarText);
                            }
                        }

                        if (playSounds) {
                            // The duel-start countdown tick sound is reused here, one tick sound
                            // per remaining second.
                            if (p1 != null && p1.isOnline()) playCountdownSound(p1);
                            if (p2 != null && p2.isOnline()) playCountdownSound(p2);
                        }

                        remaining--;
                    } else {
                        // Teleport players to lobby at the moment countdown reaches zero
                        if (p1 != null && p1.isOnline()) {
                            // Teleporting to the lobby also clears the inventory, health and
                            // effects through clearPlayer.
                            teleportPlayerToLobby(p1);
                        }
                        if (p2 != null && p2.isOnline()) {
                            teleportPlayerToLobby(p2);
                        }
                        // The arena is freed and reset when the count reaches zero even if both
                        // players have already left.
                        duel.getArena().setInUse(false);
                        resetArena(duel.getArena().getName());
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 20L);
        } else {
            // Otherwise teleport winner after configured delay (0 = instant, >0 = delayed)
            if (winnerPlayer != null && winnerPlayer.isOnline()) {
                final Player finalWinnerPlayer = winnerPlayer;
                // The default delay is 40 ticks, two seconds; zero or less sends the winner at
                // once.
                int winnerDelay = plugin.getConfig().getInt("victory-defeat-titles.winner-teleport-delay", 40);
                if (winnerDelay <= 0) {
                    teleportPlayerToLobby(finalWinnerPlayer);
                } else {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (finalWinnerPlayer.isOnline()) {
                            teleportPlayerToLobby(finalWinnerPlayer);
                        }
                    }, winnerDelay);
                }
            }
        }

        // spectators cleanup — always clear potion effects, set survival, and teleport to lobby
        for (UUID spectatorUUID : duel.getSpectators()) {
            // Each online spectator has invisibility removed, is set to survival and teleported,
            // which clears their inventory, and only then gets the saved inventory back; restoring
            // before the teleport would let clearPlayer wipe it.
            Player spectator = Bukkit.getPlayer(spectatorUUID);
            if (spectator != null && spectator.isOnline()) {
                spectator.removePotionEffect(org.bukkit.potion.PotionEffectType.INVISIBILITY);
                spectator.setGameMode(org.bukkit.GameMode.SURVIVAL);
                teleportPlayerToLobby(spectator);
                restoreSpectatorInventory(spectator);
                spectator.sendMessage(plugin.getLanguageManager().getMessage("duel.ended"));
            }
        }
        // The spectators are gone, so the duel leaves the spectator lookups
        allDuels.remove(duel);
    }

    private void resetArena(String arenaName) {
        try {
            // The reset is handed to the console as the command "ar reset <arena name>" only when
            // the plugin named in this check is enabled; otherwise the arena is not reset.
            if (plugin.getServer().getPluginManager().isPluginEnabled("AzCustomArenaReset")) {
                String command = "ar reset " + arenaName;
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
            }
        } catch (Exception e) {
            // AzCustomArenaReset not available, skip
        }
    }

    /**
     * Answers true once: the respawn that asks uses the entry up.
     */
    public boolean shouldTeleportToLobby(UUID playerUUID) {
        // Set.remove returns true only when the UUID was present, so a second respawn gets false.
        return playersToTeleportToLobby.remove(playerUUID);
    }

    public void teleportPlayerToLobby(Player player) {
        teleportToLobby(player);
    }
    
    private void teleportToLobby(Player player) {
        // Null and offline players are ignored, so callers may pass a loser or winner reference
        // that is null.
        if (player == null || !player.isOnline()) {
            return;
        }

        // Every trip to the lobby also empties the inventory, heals the player and removes all
        // effects.
        clearPlayer(player);

        String worldName = plugin.getConfig().getString("lobby.world", "world");
        double x = plugin.getConfig().getDouble("lobby.x", 0);
        double y = plugin.getConfig().getDouble("lobby.y", 64);
        double z = plugin.getConfig().getDouble("lobby.z", 0);
        float yaw = (float) plugin.getConfig().getDouble("lobby.yaw", 0);
        float pitch = (float) plugin.getConfig().getDouble("lobby.pitch", 0);
        
        // If the configured world is not loaded, the player goes to the spawn point of the world
        // they are in now.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            Location lobbyLocation = new Location(world, x, y, z, yaw, pitch);
            player.teleport(lobbyLocation);
            player.sendMessage(plugin.getLanguageManager().getMessage("lobby.teleported"));
        } else {
            player.teleport(player.getWorld().getSpawnLocation());
            player.sendMessage(plugin.getLanguageManager().getMessage("hardcoded.teleported-to-spawn-fallback"));
        }
    }

    private Arena getAvailableArenaForKit(String kit) {
        List<Arena> availableArenas = plugin.getArenaManager().getAvailableArenas();
        
        if (kit == null || kit.isEmpty()) {
            // Without a kit, the first available arena is used, in the order the arena manager
            // lists them.
            return availableArenas.stream().findFirst().orElse(null);
        }

        if (!plugin.getKitManager().kitExists(kit)) {
            return availableArenas.stream().findFirst().orElse(null);
        }

        Kit kitObj = plugin.getKitManager().getKit(kit);
        if (kitObj == null) {
            return availableArenas.stream().findFirst().orElse(null);
        }

        // The first arena the kit allows is chosen. If none is allowed, the first available arena
        // is still used, so the kit's list is a preference, not a hard limit.
        for (Arena arena : availableArenas) {
            if (kitObj.isArenaAllowed(arena.getName())) {
                return arena;
            }
        }

        return availableArenas.stream().findFirst().orElse(null);
    }

    public Duel getDuel(UUID player) {
        return activeDuels.get(player);
    }

    public boolean isInDuel(UUID player) {
        return activeDuels.containsKey(player);
    }

    public int getPlayersInMatchByKit(String kit) {
        int count = 0;
        Set<Duel> countedDuels = new HashSet<>();
        
        for (Duel duel : activeDuels.values()) {
            // The same Duel object appears under both fighters' UUIDs; the set counts it once and
            // adds two players, so one running duel in a kit gives 2.
            if (!countedDuels.contains(duel) && duel.getKit().equalsIgnoreCase(kit)) {
                count += 2;
                countedDuels.add(duel);
            }
        }
        return count;
    }

    public DuelRequest getPendingRequest(UUID target) {
        return pendingRequests.get(target);
    }

    public boolean isSpectating(UUID player) {
        // This is a linear scan over every duel that is running or still ending; the first duel
        // listing the player as a spectator wins.
        for (Duel duel : allDuels) {
            if (duel.getSpectators().contains(player)) {
                return true;
            }
        }
        return false;
    }

    public Duel getSpectatingDuel(UUID player) {
        for (Duel duel : allDuels) {
            if (duel.getSpectators().contains(player)) {
                return duel;
            }
        }
        return null;
    }

    public void saveSpectatorInventory(Player player) {
        // The array returned by getContents is stored as it is and written back in
        // restoreSpectatorInventory.
        spectatorInventories.put(player.getUniqueId(), player.getInventory().getContents());
    }

    public void restoreSpectatorInventory(Player player) {
        // The entry is removed when read, so an inventory is restored at most once; without a
        // saved entry the current inventory stays unchanged.
        org.bukkit.inventory.ItemStack[] contents = spectatorInventories.remove(player.getUniqueId());
        if (contents != null) {
            player.getInventory().setContents(contents);
        }
    }

    private void startCleanupTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Expired requests are swept every 1200 ticks, about once a minute, starting at
                // once; acceptDuel also drops an expired request when it is used.
                pendingRequests.entrySet().removeIf(entry -> entry.getValue().isExpired());
            }
        }.runTaskTimer(plugin, 0L, 1200L);
    }

    // Translates hex color codes like &#RRGGBB into the section-sign hex format
    private String translateHexColorCodes(String message) {
        // A null message is returned as null without matching.
        if (message == null) return null;
        Pattern hexPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");
        Matcher matcher = hexPattern.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hexColor = matcher.group(1);
            // Each hex digit is prefixed with a section sign after a leading "§x", so "&#FFAA00"
            // becomes "§x§F§F§A§A§0§0"; hex digits contain no "$" or "\", so appendReplacement
            // copies the text unchanged.
            StringBuilder replacement = new StringBuilder("§x");
            for (char ch : hexColor.toCharArray()) {
                replacement.append("§").append(ch);
            }
            matcher.appendReplacement(sb, replacement.toString());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
