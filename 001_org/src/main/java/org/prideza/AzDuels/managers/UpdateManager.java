package org.prideza.AzDuels.managers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;

/**
 * Reads the newest released version from the update source named by config.yml
 * (updater.url: any URL whose first line is the version, such as the store's version check
 * for the resource page, or a file: URL) and compares it with this plug-in's version.
 */
public class UpdateManager {

    /**
     * The store's plain-text version check for https://www.spigotmc.org/resources/azduels.118234/
     */
    private static final String DEFAULT_URL = "https://api.spigotmc.org/legacy/update.php?resource=118234";

    private final AzDuels plugin;
    /** The newer version the last check found, told to admins who join; null when none. */
    private String newerVersion;

    public UpdateManager(AzDuels plugin) {
        this.plugin = plugin;
    }

    /**
     * The source is read off the main thread; the answer reaches the sender on the main thread.
     */
    public void checkForUpdates(CommandSender sender) {
        String source = plugin.getConfig().getString("updater.url", DEFAULT_URL);
        String currentVersion = plugin.getDescription().getVersion();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String latestVersion;
            try {
                latestVersion = fetchLatestVersion(source);
            } catch (Exception e) {
                plugin.getLogger().warning("Update check against " + source + " failed: " + e);
                latestVersion = null;
            }

            String result = latestVersion;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (result == null) {
                    sender.sendMessage("§cCould not check for updates. Try again later.");
                } else if (compareVersions(result, currentVersion) > 0) {
                    newerVersion = result;
                    sender.sendMessage(newVersionMessage());
                } else {
                    sender.sendMessage("§aAzDuels is up to date (version " + currentVersion + ").");
                }
            });
        });
    }

    /**
     * Tells a player with azduels.admin of the newer version found, while updater.enabled is on.
     */
    public void notifyAdmin(Player player) {
        if (newerVersion != null && player.hasPermission("azduels.admin")
                && plugin.getConfig().getBoolean("updater.enabled", true)) {
            player.sendMessage(newVersionMessage());
        }
    }

    private String newVersionMessage() {
        return "§eA new version of AzDuels is available: §a" + newerVersion
                + " §7(you have " + plugin.getDescription().getVersion() + ")";
    }

    /**
     * Returns the first line of the source when it reads as a version ("1.2", "v1.2.3"), else null.
     */
    private String fetchLatestVersion(String source) throws Exception {
        URLConnection connection = URI.create(source).toURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
            if (line.startsWith("v") || line.startsWith("V")) {
                line = line.substring(1);
            }
            return line.matches("\\d+(\\.\\d+)*.*") ? line : null;
        }
    }

    /**
     * Compares the numeric parts in order; a missing part counts as 0, so "1.0" equals "1.0.0".
     */
    private int compareVersions(String a, String b) {
        String[] partsA = a.split("[^0-9]+");
        String[] partsB = b.split("[^0-9]+");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            BigInteger numberA = i < partsA.length && !partsA[i].isEmpty() ? new BigInteger(partsA[i]) : BigInteger.ZERO;
            BigInteger numberB = i < partsB.length && !partsB[i].isEmpty() ? new BigInteger(partsB[i]) : BigInteger.ZERO;
            if (numberA.compareTo(numberB) != 0) {
                return numberA.compareTo(numberB);
            }
        }
        return 0;
    }
}
