/*
 * Applies the per-arena-type rules of duels for knockback, spleef and sumo arenas: move events end
 * a duel when a player falls, and block-break events limit what a dueling player may break. Each
 * event handler first resolves the player's duel through DuelManager and the duel's arena through
 * the plugin's arena manager, and returns quietly if either lookup fails. Fall checks compare the
 * player's Y, and for void falls the downward velocity, against a level taken from the arena. A
 * fall is then confirmed by scanning the blocks below (void) or above (snow), and a confirmed fall
 * messages both players and calls endDuel with the opponent as winner. The setup methods give each
 * mode its kit and scoreboard, and setupGamemodeInventory picks the right one by arena type.
 */
package org.prideza.AzDuels.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Duel;
import org.prideza.AzDuels.utils.MessageUtils;

public class GamemodeEventListener implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;
    /**
     * Epoch millis of the last confirmed void or sumo fall per player. Entries are added only when
     * such a fall is confirmed and removed only by cleanupPlayerData; spleef falls do not touch
     * this map.
     */
    private final Map<UUID, Long> voidDetectionCooldown = new HashMap<>();
    /**
     * With a value of 0, the elapsed-time checks below skip a player only if the system clock
     * moves backwards, so every qualifying move is evaluated.
     */
    private static final long VOID_DETECTION_COOLDOWN_MS = 0;

    public GamemodeEventListener(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // The cheap membership test runs first because this handler fires on every movement of
        // every online player.
        if (!duelManager.isPlayerInDuel(player.getUniqueId())) {
            return;
        }

        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
        if (arena == null) {
            return;
        }

        // While DuelManager restricts the player's movement, no fall rule runs, so a player held
        // in place cannot lose by position.
        if (duelManager.isMovementRestricted(player.getUniqueId())) {
            return;
        }

        // Arena types are mutually exclusive, so at most one fall handler runs per move; other
        // arena types get no fall rule at all.
        if (arena.getType() == Arena.ArenaType.KNOCKBACK) {
            handleKnockbackVoidDetection(player, duel, arena);
        }

        if (arena.getType() == Arena.ArenaType.SPLEEF) {
            handleSpleefFallDetection(player, duel, arena);
        }

        if (arena.getType() == Arena.ArenaType.SUMO) {
            handleSumoFallDetection(player, duel, arena);
        }
    }

    /**
     * Drops the player's cooldown entry; without a call here the map keeps one entry for each
     * player who has ever had a confirmed fall.
     */
    public void cleanupPlayerData(UUID playerId) {
        voidDetectionCooldown.remove(playerId);
    }

    private void handleSumoFallDetection(Player player, Duel duel, Arena arena) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        Long lastDetection = voidDetectionCooldown.get(playerId);
        if (lastDetection != null && (currentTime - lastDetection) < VOID_DETECTION_COOLDOWN_MS) {
            return;
        }

        Location playerLoc = player.getLocation();
        double floorLevel = getArenaFloorLevel(arena);
        // Example: corners at Y 60 and 64 give a floor of 60 and a threshold of 55, so a player at
        // Y 54.5 qualifies while one at Y 56 does not.
        double fallThreshold = floorLevel - 5;

        // Requiring a downward velocity beyond -0.3 means the player is actually dropping, not
        // standing, walking or jumping at that height.
        if (playerLoc.getY() < fallThreshold && player.getVelocity().getY() < -0.3) {
            if (isPlayerInVoid(playerLoc)) {
                // The time is recorded even when the opponent is offline, in which case no message
                // is sent and the duel is not ended here.
                voidDetectionCooldown.put(playerId, currentTime);

                UUID opponentId = duel.getOpponent(playerId);
                Player opponent = Bukkit.getPlayer(opponentId);

                if (opponent != null && opponent.isOnline()) {
                    player.sendMessage(org.bukkit.ChatColor.RED + "You fell off the platform! "
                            + opponent.getName() + " wins!");
                    opponent.sendMessage(org.bukkit.ChatColor.GREEN + player.getName() + " fell off the platform! "
                            + "You win!");

                    duelManager.endDuel(duel.getDuelId(), opponent, player);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        if (!duelManager.isPlayerInDuel(player.getUniqueId())) {
            return;
        }

        Duel duel = duelManager.getDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(duel.getArenaName());
        if (arena == null) {
            return;
        }

        // Spleef breaks are filtered by block type; knockback and sumo forbid every break; any
        // other arena type leaves the event untouched.
        if (arena.getType() == Arena.ArenaType.SPLEEF) {
            handleSpleefBlockBreak(event, player, duel, arena);
        }

        if (arena.getType() == Arena.ArenaType.KNOCKBACK) {
            event.setCancelled(true);
        }

        if (arena.getType() == Arena.ArenaType.SUMO) {
            event.setCancelled(true);
        }
    }

    private void handleKnockbackVoidDetection(Player player, Duel duel, Arena arena) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        Long lastDetection = voidDetectionCooldown.get(playerId);
        if (lastDetection != null && (currentTime - lastDetection) < VOID_DETECTION_COOLDOWN_MS) {
            return;
        }

        Location playerLoc = player.getLocation();
        // The knockback fall line is fixed at Y 0 instead of being derived from the arena's
        // corners or spawns.
        double voidLevel = 0;

        if (playerLoc.getY() <= voidLevel && player.getVelocity().getY() < -0.3) {
            if (isPlayerInVoid(playerLoc)) {
                voidDetectionCooldown.put(playerId, currentTime);

                UUID opponentId = duel.getOpponent(playerId);
                // The opponent's knockback tally is raised before the online check, so it counts
                // even when the duel does not end here.
                if (opponentId != null) {
                    duel.incrementKnockbackCount(opponentId);
                }

                Player opponent = Bukkit.getPlayer(opponentId);
                if (opponent != null && opponent.isOnline()) {
                    player.sendMessage(
                            org.bukkit.ChatColor.RED + "You fell into the void! " + opponent.getName() + " wins!");
                    opponent.sendMessage(
                            org.bukkit.ChatColor.GREEN + player.getName() + " fell into the void! You win!");

                    duelManager.endDuel(duel.getDuelId(), opponent, player);
                }
            }
        }
    }

    private boolean isPlayerInVoid(Location playerLoc) {
        // Looks at the 20 blocks directly beneath, starting one below the feet; any solid block
        // means there is ground to land on. Non-solid blocks such as water do not count, so a
        // player above them is still treated as in the void.
        for (int i = 1; i <= 20; i++) {
            Location checkLoc = playerLoc.clone().subtract(0, i, 0);
            Material blockType = checkLoc.getBlock().getType();

            if (blockType.isSolid() && blockType != Material.AIR) {
                return false;
            }
        }
        return true;
    }

    private void handleSpleefFallDetection(Player player, Duel duel, Arena arena) {
        Location playerLoc = player.getLocation();
        Location belowPlayer = playerLoc.clone().subtract(0, 1, 0);
        Material blockBelow = belowPlayer.getBlock().getType();

        double arenaFloorLevel = getArenaFloorLevel(arena);

        // Any block under the feet other than air or the two snow types counts as ground,
        // non-solid ones included.
        boolean touchedGround = (blockBelow != Material.AIR &&
                blockBelow != Material.SNOW_BLOCK &&
                blockBelow != Material.SNOW);

        // Example: a floor level of 60 makes any Y below 58 count as too far down, even with air
        // beneath the player.
        boolean wayTooFarDown = playerLoc.getY() < (arenaFloorLevel - 2);

        if (touchedGround || wayTooFarDown) {
            // Standing on non-snow ground with no snow overhead does not end the duel.
            if (hasSnowAbove(playerLoc)) {
                UUID opponentId = duel.getOpponent(player.getUniqueId());
                Player opponent = Bukkit.getPlayer(opponentId);

                if (opponent != null && opponent.isOnline()) {
                    String reason = touchedGround ? "You touched the ground!" : "You fell too far!";
                    player.sendMessage(
                            org.bukkit.ChatColor.RED + reason + " " + opponent.getName() + " wins!");
                    opponent.sendMessage(
                            org.bukkit.ChatColor.GREEN + player.getName() + " lost! You win!");

                    duelManager.endDuel(duel.getDuelId(), opponent, player);
                }
            }
        }
    }

    /**
     * Scanning up to 15 blocks above, in the player's column and the ones around it, confirms the
     * player came down through snow, also through a hole broken in it.
     */
    private boolean hasSnowAbove(Location playerLoc) {
        Location checkLoc = playerLoc.clone();
        for (int i = 1; i <= 15; i++) {
            // checkLoc is moved up one block per pass, so pass i tests the layer i blocks above
            // the player; the sideways offsets work on clones so the column never drifts.
            checkLoc.add(0, 1, 0);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material blockType = checkLoc.clone().add(dx, 0, dz).getBlock().getType();
                    if (blockType == Material.SNOW_BLOCK || blockType == Material.SNOW) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void handleSpleefBlockBreak(BlockBreakEvent event, Player player, Duel duel, Arena arena) {
        Block block = event.getBlock();
        Material blockType = block.getType();

        // Any block other than snow is refused with a message, and the handler returns before
        // anything is counted or given.
        if (blockType != Material.SNOW_BLOCK && blockType != Material.SNOW) {
            event.setCancelled(true);
            MessageUtils.sendError(player, "You can only break snow blocks in Spleef mode!");
            return;
        }

        // Normal drops are switched off and exactly one snowball is added per broken snow block,
        // whatever tool was used.
        event.setDropItems(false);

        duel.incrementBlocksBroken(player.getUniqueId());

        ItemStack snowball = new ItemStack(Material.SNOWBALL, 1);
        player.getInventory().addItem(snowball);
    }

    /**
     * Prefers the lower corner Y; without both corners it falls back to 10 below the lower spawn,
     * e.g. spawns at Y 70 and 72 give 60, and without both spawns to a fixed 50.
     */
    private double getArenaFloorLevel(Arena arena) {
        Location corner1 = arena.getCorner1();
        Location corner2 = arena.getCorner2();

        if (corner1 == null || corner2 == null) {
            Location spawn1 = arena.getSpawn1();
            Location spawn2 = arena.getSpawn2();

            if (spawn1 != null && spawn2 != null) {
                double lowerSpawnY = Math.min(spawn1.getY(), spawn2.getY());
                return lowerSpawnY - 10;
            }
            return 50;
        }

        return Math.min(corner1.getY(), corner2.getY());
    }

    public void setupSpleefInventory(Player player) {
        player.getInventory().clear();

        ItemStack shovel = new ItemStack(Material.DIAMOND_SHOVEL);

        ItemMeta shovelMeta = shovel.getItemMeta();
        if (shovelMeta != null) {
            shovelMeta.setDisplayName(org.bukkit.ChatColor.AQUA + "Spleef Shovel");
            shovel.setItemMeta(shovelMeta);
        }

        // addUnsafeEnchantment skips Bukkit's level and item-type checks on the enchantment.
        shovel.addUnsafeEnchantment(org.bukkit.enchantments.Enchantment.DIG_SPEED, 3);

        player.getInventory().addItem(shovel);
    }

    public void setupKnockbackInventory(Player player) {
        player.getInventory().clear();

        ItemStack knockbackStick = new ItemStack(Material.STICK);
        ItemMeta stickMeta = knockbackStick.getItemMeta();
        if (stickMeta != null) {
            stickMeta.setDisplayName(org.bukkit.ChatColor.GOLD + "Knockback Stick");
            knockbackStick.setItemMeta(stickMeta);
        }
        // Knockback level 3 is above the vanilla maximum of 2, which the unsafe variant permits.
        knockbackStick.addUnsafeEnchantment(org.bukkit.enchantments.Enchantment.KNOCKBACK, 3);
        player.getInventory().addItem(knockbackStick);

        ItemStack whiteWool = new ItemStack(Material.WHITE_WOOL, 16);
        player.getInventory().addItem(whiteWool);

        ItemStack enderPearls = new ItemStack(Material.ENDER_PEARL, 6);
        player.getInventory().addItem(enderPearls);

        player.getInventory().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        player.getInventory().setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
        player.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
    }

    public void setupSumoInventory(Player player) {
        player.getInventory().clear();

        // Armor slots are set to null separately after clear().
        player.getInventory().setHelmet(null);
        player.getInventory().setChestplate(null);
        player.getInventory().setLeggings(null);
        player.getInventory().setBoots(null);
    }

    public void setupGamemodeInventory(Player player, Arena.ArenaType arenaType) {
        // Each mode's setup method clears again; for arena types with no case the player keeps an
        // empty inventory and only gets the duel scoreboard.
        player.getInventory().clear();

        switch (arenaType) {
            case SPLEEF:
                setupSpleefInventory(player);
                plugin.getScoreboardManager().setSpleefScoreboard(player);
                break;
            case KNOCKBACK:
                setupKnockbackInventory(player);
                plugin.getScoreboardManager().setDuelScoreboard(player);
                break;
            case SUMO:
                setupSumoInventory(player);
                plugin.getScoreboardManager().setSumoScoreboard(player);
                break;
            default:
                plugin.getScoreboardManager().setDuelScoreboard(player);
                break;
        }

        // Sends the rebuilt inventory to the client so the new kit shows at once.
        player.updateInventory();
    }

}
