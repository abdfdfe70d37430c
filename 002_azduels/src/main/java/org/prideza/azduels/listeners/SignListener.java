/*
 * Turns specially headed signs into duel queue and arena signs, lets players right-click them to
 * join or leave a kit queue, and stops protected signs from being broken. The constructor loads
 * stored sign records from the storage manager and derives a set of block locations from them.
 * addProtectedSign and removeProtectedSign change both collections together and save the whole map
 * each time. On a sign edit, a "[queue]" or "[arena]" first line is checked for admin permission
 * and a real kit or arena on line two before the lines are rewritten from config templates. On
 * right-click, a queue sign toggles the player's membership in the queue for its stored bet, or
 * zero, and redraws the sign at once.
 */
package org.prideza.azduels.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.SignData;
import org.prideza.azduels.utils.CompatUtil;

public class SignListener implements Listener {

    private AzDuels plugin;
    /**
     * Holds block-aligned locations taken from getBlock().getLocation(), so any point inside the
     * same block matches; isProtectedSign aligns its argument the same way.
     */
    private Set<Location> protectedSigns = new HashSet<>();
    /** The protected signs as storage keeps them, keyed by signId. */
    private Map<String, SignData> signData = new HashMap<>();

    public SignListener(AzDuels plugin) {
        this.plugin = plugin;
        // Records whose location is null stay in signData but are not added to protectedSigns, so
        // they block no breaking.
        signData.putAll(plugin.getStorageManager().loadSignData());
        for (SignData sign : signData.values()) {
            if (sign.getLocation() != null) {
                protectedSigns.add(sign.getLocation().getBlock().getLocation());
            }
        }
    }

    /**
     * The key is the signId, so a second call for the same block replaces the earlier kit and bet
     * rather than adding a record; the full map is saved on every call.
     */
    public void addProtectedSign(Location location, String kit, double bet) {
        protectedSigns.add(location.getBlock().getLocation());
        signData.put(signId(location), new SignData(signId(location), kit, bet, location.getBlock().getLocation()));
        plugin.getStorageManager().saveSignData(signData);
    }

    /**
     * Removing a block that was never protected leaves both collections as they were, but still
     * saves the map.
     */
    public void removeProtectedSign(Location location) {
        protectedSigns.remove(location.getBlock().getLocation());
        signData.remove(signId(location));
        plugin.getStorageManager().saveSignData(signData);
    }

    /**
     * Uses the world name and integer block coordinates, so every point in one block gives the
     * same id; e.g. world "world" at x 10.7, y 64, z -3.2 gives "world_10_64_-4", since the block
     * coordinate is floored. The location must have a world.
     */
    private String signId(Location location) {
        return location.getWorld().getName() + "_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ();
    }

    public boolean isProtectedSign(Location location) {
        return protectedSigns.contains(location.getBlock().getLocation());
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        String[] lines = event.getLines();

        // When signs are disabled every edit passes through unchanged, including "[queue]" and
        // "[arena]" headings.
        if (!plugin.getConfig().getBoolean("signs.enabled", true)) {
            return;
        }

        // The heading match ignores case; any other first line leaves the sign as typed. Signs
        // made here are not put in protectedSigns or signData, so a click on them queues with a
        // zero bet.
        if (lines[0].equalsIgnoreCase("[queue]")) {
            if (!player.hasPermission("azduels.admin")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to create queue signs!");
                // Cancelling the change keeps the typed text from being applied to the sign.
                event.setCancelled(true);
                return;
            }

            String kitName = lines[1];
            if (kitName == null || kitName.trim().isEmpty()) {
                player.sendMessage(ChatColor.RED + "Please specify a kit on line 2!");
                event.setCancelled(true);
                return;
            }

            if (!plugin.getKitManager().kitExists(kitName)) {
                player.sendMessage(ChatColor.RED + "Kit '" + kitName + "' doesn't exist!");
                event.setCancelled(true);
                return;
            }

            // The typed lines are overwritten with the queue template, whose first line must still
            // contain "QUEUE" after colour stripping for onPlayerInteract to treat clicks on the
            // sign as queue clicks.
            updateQueueSign(event, kitName);
            player.sendMessage(ChatColor.GREEN + "Queue sign created for kit: " + kitName);

        } else if (lines[0].equalsIgnoreCase("[arena]")) {
            if (!player.hasPermission("azduels.admin")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to create arena signs!");
                event.setCancelled(true);
                return;
            }

            String arenaName = lines[1];
            if (arenaName == null || arenaName.trim().isEmpty()) {
                player.sendMessage(ChatColor.RED + "Please specify an arena on line 2!");
                event.setCancelled(true);
                return;
            }

            Arena arena = plugin.getArenaManager().getArena(arenaName);
            if (arena == null) {
                player.sendMessage(ChatColor.RED + "Arena '" + arenaName + "' doesn't exist!");
                event.setCancelled(true);
                return;
            }

            updateArenaSign(event, arena);
            player.sendMessage(ChatColor.GREEN + "Arena sign created for arena: " + arenaName);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; left-clicks and clicks in the air return at
        // once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        if (!plugin.getConfig().getBoolean("signs.enabled", true)) {
            return;
        }

        if (CompatUtil.isSign(block.getType())) {
            // The cast relies on CompatUtil.isSign having accepted the block type; getState gives
            // a snapshot that updateQueueSignInstantly writes back.
            Sign sign = (Sign) block.getState();
            String[] lines = sign.getLines();

            Player player = event.getPlayer();

            // Colour codes are stripped and the text upper-cased, so "&6&lQUEUE" matches, as does
            // any heading holding "queue" in any case; the arena check below is case-sensitive on
            // "Arena".
            if (ChatColor.stripColor(lines[0]).toUpperCase().contains("QUEUE")) {
                String kitName = extractFromLine(lines[1], "kit");
                // Line two must be exactly a kit name once colours are stripped and it is trimmed;
                // if not, the click is ignored and not cancelled.
                if (kitName != null && plugin.getKitManager().kitExists(kitName)) {
                    // A sign made by /ds addsign queues for the bet it was made with, other signs
                    // for a zero bet; the same bet is used for the size shown, so the count
                    // matches the queue joined.
                    SignData data = signData.get(signId(block.getLocation()));
                    double bet = data != null ? data.getBet() : 0.0;

                    // Membership is checked for this kit only, but removal takes just the player
                    // id; joining first creates the queue for this kit and bet, then adds the
                    // player to it.
                    if (plugin.getQueueManager().isPlayerInKitQueue(player.getUniqueId(), kitName)) {
                        plugin.getQueueManager().removePlayerFromQueue(player.getUniqueId());
                        player.sendMessage(ChatColor.RED + "Left queue for kit: " + kitName);
                    } else {
                        plugin.getQueueManager().createQueue(kitName, bet);
                        plugin.getQueueManager().addPlayerToQueue(player.getUniqueId(), kitName, bet);
                        player.sendMessage(ChatColor.GREEN + "Joined queue for kit: " + kitName);
                    }

                    updateQueueSignInstantly(sign, kitName, bet);
                    // The interaction is cancelled only after a valid queue sign was handled, so
                    // clicks on other signs behave as normal.
                    event.setCancelled(true);
                }
            } else if (ChatColor.stripColor(lines[0]).contains("Arena")) {
                String arenaName = extractFromLine(lines[1], "arena");
                // Arena clicks only send a message; the sign itself is not redrawn, so its status
                // text stays as it was when the sign was created.
                Arena arena = plugin.getArenaManager().getArena(arenaName);
                if (arena != null) {
                    if (arena.isAvailable()) {
                        player.sendMessage(ChatColor.GREEN + "Arena " + arenaName + " is available for duels!");
                    } else {
                        player.sendMessage(ChatColor.RED + "Arena " + arenaName + " is currently in use!");
                    }
                }
            }
        }
    }

    /**
     * Fills the four lines from config templates; e.g. "{queue_size} in queue" with 3 queued
     * becomes "3 in queue".
     */
    private void updateQueueSign(SignChangeEvent event, String kitName) {
        String line1 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line1", "&6&lQUEUE"));
        String line2 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line2", "&f{kit}"));
        String line3 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line3", "&f{queue_size} in queue"));
        String line4 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line4", "{in_match} in match"));

        // The bet is fixed at zero here, so a new sign first shows the size of the zero-bet queue
        // for its kit.
        double bet = 0.0;

        int queueSize = plugin.getQueueManager().getQueueSize(kitName, bet);
        int totalInMatch = plugin.getArenaManager().getTotalPlayersInMatch();

        line2 = line2.replace("{kit}", kitName);
        line3 = line3.replace("{queue_size}", String.valueOf(queueSize));
        line4 = line4.replace("{in_match}", String.valueOf(totalInMatch));

        event.setLine(0, line1);
        event.setLine(1, line2);
        event.setLine(2, line3);
        event.setLine(3, line4);
    }

    private void updateArenaSign(SignChangeEvent event, Arena arena) {
        String line1 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.arena-sign.line1", "&e&lArena"));
        String line2 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.arena-sign.line2", "&f{arena}"));
        String line3 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.arena-sign.line3", "&f{status}"));
        String line4 = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.arena-sign.line4", "&7{players}"));

        String status;
        // A disabled arena shows the disabled status even when it is also in use.
        if (!arena.isEnabled()) {
            status = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.arena-status.disabled", "&7Disabled"));
        } else if (arena.isInUse()) {
            status = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.arena-status.in-use", "&cIn Use"));
        } else {
            status = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("signs.arena-status.available", "&aAvailable"));
        }

        line2 = line2.replace("{arena}", arena.getName());
        line3 = line3.replace("{status}", status);
        // The player count assumes two players: "2/2" while in use, otherwise "0/2".
        line4 = line4.replace("{players}", arena.isInUse() ? "2/2" : "0/2");

        event.setLine(0, line1);
        event.setLine(1, line2);
        event.setLine(2, line3);
        event.setLine(3, line4);
    }

    /**
     * For "kit" and "arena" the line comes back without colour codes and trimmed; any other type
     * gives null.
     */
    private String extractFromLine(String line, String type) {
        String stripped = ChatColor.stripColor(line);

        if (type.equals("kit") || type.equals("arena")) {
            return stripped.trim();
        }

        return null;
    }

    /**
     * Rewrites a placed sign after a join or leave.
     */
    private void updateQueueSignInstantly(Sign sign, String kitName, double bet) {
        // The size is read after the join or leave, so the sign shows the new count for the same
        // kit and bet.
        int queueSize = plugin.getQueueManager().getQueueSize(kitName, bet);
        int totalInMatch = plugin.getArenaManager().getTotalPlayersInMatch();

        sign.setLine(0, ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line1", "&6&lQUEUE")));
        sign.setLine(1, ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line2", "&f{kit}")
            .replace("{kit}", kitName)));
        sign.setLine(2, ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line3", "&f{queue_size} in queue")
            .replace("{queue_size}", String.valueOf(queueSize))));
        sign.setLine(3, ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("signs.queue-sign.line4", "&f{in_match} in match")
            .replace("{in_match}", String.valueOf(totalInMatch))));

        // Writes the changed snapshot back to the block; without it the new lines would not appear
        // in the world.
        sign.update();
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();

        if (CompatUtil.isSign(block.getType())) {
            Location signLocation = block.getLocation();

            // Only signs in protectedSigns are guarded; every player, admins included, is refused
            // here, and removal has to go through removeProtectedSign.
            if (isProtectedSign(signLocation)) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + "You cannot break queue signs! Use /ds delsign to remove them.");
            }
        }
    }
}
