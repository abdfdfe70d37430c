/*
 * Persists the plugin's arenas, kits, queues, player records, lobby and signs in one SQLite
 * database file, with one table per kind of data, created on construction if missing. Every save
 * method except the lobby one opens a connection, turns off auto-commit, deletes all rows of its
 * table and inserts one row per map value, committing only after the last insert, so a table
 * mirrors the latest map passed in. Load methods read every row back into a fresh map keyed the
 * same way YamlStorage keys it, and after a failed query they log the error and return whatever
 * was read so far. Values that are not plain numbers or text go through the helpers at the bottom:
 * locations become semicolon-separated text, and item stacks, lists and effect strings are wrapped
 * in a one-key YAML document, reusing YamlStorage's static item and effect converters.
 */
package org.prideza.azduels.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.LobbyData;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.models.SignData;

/**
 * SQLite implementation of StorageInterface.
 * Keeps the same content as YamlStorage in azduels.db in the data folder. Locations are kept as
 * "world;x;y;z;yaw;pitch", item stacks as their YAML text, lists as YAML text too.
 */
public class SqliteStorage implements StorageInterface {
    /**
     * Used only for its data folder and its logger.
     */
    private final AzDuels plugin;
    /**
     * Its absolute path forms the JDBC URL in connect, so every call reaches the same database
     * file.
     */
    private final File databaseFile;
    
    public SqliteStorage(AzDuels plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "azduels.db");
        
        // The folder must exist before SQLite can create azduels.db inside it.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        // Loading the driver class registers it with DriverManager; a failure is only logged, and
        // construction still goes on to createTables.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("SQLite driver not found: " + e.getMessage());
        }
        // Runs once per instance, before any save or load, so the tables that later queries name
        // are in place.
        createTables();
    }
    
    /**
     * An SQLException anywhere in the loop is logged and skips the commit, so none of the partial
     * DELETE and INSERT work is committed. Name is the primary key, so two arenas with the same
     * name in the map make the second insert fail and the whole save is dropped.
     */
    @Override
    public void saveArenas(Map<String, Arena> arenas) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO arenas (name, enabled, spawn1, spawn2, corner1, corner2) VALUES (?, ?, ?, ?, ?, ?)")) {
                // Clearing first is what removes arenas that are no longer in the map; the one
                // prepared insert is reused for every row.
                clear.executeUpdate("DELETE FROM arenas");
                for (Arena arena : arenas.values()) {
                    insert.setString(1, arena.getName());
                    insert.setBoolean(2, arena.isEnabled());
                    // A null location comes back from saveLocation as null, which is stored as SQL
                    // NULL.
                    insert.setString(3, saveLocation(arena.getSpawn1()));
                    insert.setString(4, saveLocation(arena.getSpawn2()));
                    insert.setString(5, saveLocation(arena.getCorner1()));
                    insert.setString(6, saveLocation(arena.getCorner2()));
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save arenas: " + e.getMessage());
        }
    }
    
    /**
     * Keys arenas by lower-cased name, as YamlStorage does, so lookups ignore case while the
     * stored name keeps its case.
     */
    @Override
    public Map<String, Arena> loadArenas() {
        Map<String, Arena> arenas = new HashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name, enabled, spawn1, spawn2, corner1, corner2 FROM arenas")) {
            while (rs.next()) {
                Arena arena = new Arena(rs.getString("name"));
                arena.setEnabled(rs.getBoolean("enabled"));
                
                // Spawns are applied only when they parse and their world is loaded, so a missing
                // one keeps whatever the Arena constructor set; the corners below are set even
                // when null.
                Location spawn1 = loadLocation(rs.getString("spawn1"));
                if (spawn1 != null) arena.setSpawn1(spawn1);
                
                Location spawn2 = loadLocation(rs.getString("spawn2"));
                if (spawn2 != null) arena.setSpawn2(spawn2);
                
                arena.setCorner1(loadLocation(rs.getString("corner1")));
                arena.setCorner2(loadLocation(rs.getString("corner2")));
                
                arenas.put(arena.getName().toLowerCase(), arena);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load arenas: " + e.getMessage());
        }
        return arenas;
    }
    
    /**
     * Uses the same clear-and-insert transaction as saveArenas. The allowed-arena list and single
     * items become YAML text through toYaml; contents and armor go through saveItemArray, and
     * effects are turned into YamlStorage's string form and then into YAML.
     */
    @Override
    public void saveKits(Map<String, Kit> kits) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO kits (name, enabled, allowed_arenas, display_item, contents, armor, off_hand, effects)"
                     + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                clear.executeUpdate("DELETE FROM kits");
                for (Kit kit : kits.values()) {
                    insert.setString(1, kit.getName());
                    insert.setBoolean(2, kit.isEnabled());
                    insert.setString(3, toYaml(kit.getAllowedArenas()));
                    // A missing display item or off-hand item is stored as SQL NULL, which
                    // loadKits checks before parsing.
                    insert.setString(4, kit.getDisplayItem() != null ? toYaml(kit.getDisplayItem()) : null);
                    insert.setString(5, saveItemArray(kit.getContents()));
                    insert.setString(6, saveItemArray(kit.getArmor()));
                    insert.setString(7, kit.getOffHand() != null ? toYaml(kit.getOffHand()) : null);
                    insert.setString(8, toYaml(YamlStorage.toEffectStrings(kit.getEffects())));
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save kits: " + e.getMessage());
        }
    }
    
    /**
     * fromYaml turns a NULL column into an empty configuration, so a missing list reads as empty
     * and a missing item array as all-null slots of the given size.
     */
    @Override
    public Map<String, Kit> loadKits() {
        Map<String, Kit> kits = new HashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                 "SELECT name, enabled, allowed_arenas, display_item, contents, armor, off_hand, effects FROM kits")) {
            while (rs.next()) {
                Kit kit = new Kit(rs.getString("name"));
                kit.setEnabled(rs.getBoolean("enabled"));
                kit.setAllowedArenas(fromYaml(rs.getString("allowed_arenas")).getStringList("value"));
                
                if (rs.getString("display_item") != null) {
                    kit.setDisplayItem(fromYaml(rs.getString("display_item")).getItemStack("value"));
                }
                
                // The sizes 36 and 4 match YamlStorage; slot keys at or above the size are dropped
                // on load.
                kit.setContents(loadItemArray(rs.getString("contents"), 36));
                kit.setArmor(loadItemArray(rs.getString("armor"), 4));
                
                if (rs.getString("off_hand") != null) {
                    kit.setOffHand(fromYaml(rs.getString("off_hand")).getItemStack("value"));
                }
                
                // fromEffectStrings skips effect strings whose type is unknown or whose numbers
                // fail to parse, so one bad entry does not lose the rest.
                kit.setEffects(YamlStorage.fromEffectStrings(fromYaml(rs.getString("effects")).getStringList("value")));
                
                kits.put(kit.getName().toLowerCase(), kit);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load kits: " + e.getMessage());
        }
        return kits;
    }
    
    /**
     * Players are stored as UUID strings joined by commas; the text of a UUID holds no comma, so
     * loadQueues can split them back. The identifier column is the primary key.
     */
    @Override
    public void saveQueues(Map<String, Queue> queues) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO queues (identifier, kit, bet, players) VALUES (?, ?, ?, ?)")) {
                clear.executeUpdate("DELETE FROM queues");
                for (Queue queue : queues.values()) {
                    List<String> players = new ArrayList<>();
                    for (UUID uuid : queue.getPlayers()) {
                        players.add(uuid.toString());
                    }
                    
                    insert.setString(1, queue.getIdentifier());
                    insert.setString(2, queue.getKit());
                    insert.setDouble(3, queue.getBet());
                    // A queue with no players writes an empty string, which loadQueues treats the
                    // same as NULL.
                    insert.setString(4, String.join(",", players));
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save queues: " + e.getMessage());
        }
    }
    
    /**
     * The identifier column is not read: each Queue is rebuilt from kit and bet and then keyed by
     * its own getIdentifier().
     */
    @Override
    public Map<String, Queue> loadQueues() {
        Map<String, Queue> queues = new HashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT kit, bet, players FROM queues")) {
            while (rs.next()) {
                Queue queue = new Queue(rs.getString("kit"), rs.getDouble("bet"));
                String players = rs.getString("players");
                if (players != null && !players.isEmpty()) {
                    // Each comma-separated part is parsed on its own, so one malformed UUID drops
                    // only that player.
                    for (String player : players.split(",")) {
                        try {
                            queue.addPlayer(UUID.fromString(player));
                        } catch (IllegalArgumentException e) {
                            // Invalid UUID, skip
                        }
                    }
                }
                queues.put(queue.getIdentifier(), queue);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load queues: " + e.getMessage());
        }
        return queues;
    }
    
    /**
     * Rows are keyed by the map's UUID key, not by anything read from PlayerData, and are written
     * in the same clear-and-insert transaction as the other map saves.
     */
    @Override
    public void savePlayerData(Map<UUID, PlayerData> playerData) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO players (uuid, name, total_wins, total_losses, balance, last_seen,"
                     + " allow_duel_requests, allow_spectators) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                clear.executeUpdate("DELETE FROM players");
                for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
                    PlayerData data = entry.getValue();
                    insert.setString(1, entry.getKey().toString());
                    insert.setString(2, data.getName());
                    insert.setInt(3, data.getTotalWins());
                    insert.setInt(4, data.getTotalLosses());
                    insert.setDouble(5, data.getBalance());
                    // Last-seen is a long and goes into an INTEGER column, which SQLite stores as
                    // up to 64 bits, so it is not truncated.
                    insert.setLong(6, data.getLastSeen());
                    insert.setBoolean(7, data.isAllowDuelRequests());
                    insert.setBoolean(8, data.isAllowSpectators());
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save player data: " + e.getMessage());
        }
    }
    
    @Override
    public Map<UUID, PlayerData> loadPlayerData() {
        Map<UUID, PlayerData> playerData = new HashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT uuid, name, total_wins, total_losses, balance, last_seen,"
                 + " allow_duel_requests, allow_spectators FROM players")) {
            while (rs.next()) {
                // The try covers one row, so a row whose uuid text does not parse is skipped and
                // loading goes on with the next row.
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    PlayerData data = new PlayerData(uuid, rs.getString("name"));
                    data.setTotalWins(rs.getInt("total_wins"));
                    data.setTotalLosses(rs.getInt("total_losses"));
                    data.setBalance(rs.getDouble("balance"));
                    data.setLastSeen(rs.getLong("last_seen"));
                    data.setAllowDuelRequests(rs.getBoolean("allow_duel_requests"));
                    data.setAllowSpectators(rs.getBoolean("allow_spectators"));
                    playerData.put(uuid, data);
                } catch (IllegalArgumentException e) {
                    // Invalid UUID, skip
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load player data: " + e.getMessage());
        }
        return playerData;
    }
    
    /**
     * The lobby is one row with id 1: the first save inserts it and later saves hit the
     * primary-key conflict and update it in place, so the table never holds a second row.
     */
    @Override
    public void saveLobbyData(LobbyData lobbyData) {
        // As in YamlStorage, a null location keeps the spawn saved before
        try (Connection connection = connect();
             PreparedStatement upsert = connection.prepareStatement(
                 "INSERT INTO lobby (id, enabled, spawn) VALUES (1, ?, ?)"
                 + " ON CONFLICT(id) DO UPDATE SET enabled = excluded.enabled,"
                 + " spawn = COALESCE(excluded.spawn, lobby.spawn)")) {
            upsert.setBoolean(1, lobbyData.isEnabled());
            upsert.setString(2, saveLocation(lobbyData.getLocation()));
            upsert.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save lobby: " + e.getMessage());
        }
    }
    
    /**
     * With no saved row or a failed query, the default LobbyData is returned untouched; a spawn
     * that does not load leaves its default location.
     */
    @Override
    public LobbyData loadLobbyData() {
        LobbyData lobbyData = new LobbyData();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT enabled, spawn FROM lobby WHERE id = 1")) {
            if (rs.next()) {
                lobbyData.setEnabled(rs.getBoolean("enabled"));
                Location spawn = loadLocation(rs.getString("spawn"));
                if (spawn != null) {
                    lobbyData.setLocation(spawn);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load lobby: " + e.getMessage());
        }
        return lobbyData;
    }
    
    /**
     * Uses the same clear-and-insert transaction as saveArenas, with the sign id as the primary
     * key.
     */
    @Override
    public void saveSignData(Map<String, SignData> signs) {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO signs (id, kit, bet, enabled, location) VALUES (?, ?, ?, ?, ?)")) {
                clear.executeUpdate("DELETE FROM signs");
                for (SignData sign : signs.values()) {
                    insert.setString(1, sign.getId());
                    insert.setString(2, sign.getKit());
                    insert.setDouble(3, sign.getBet());
                    insert.setBoolean(4, sign.isEnabled());
                    insert.setString(5, saveLocation(sign.getLocation()));
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save signs: " + e.getMessage());
        }
    }
    
    @Override
    public Map<String, SignData> loadSignData() {
        Map<String, SignData> signs = new HashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, kit, bet, enabled, location FROM signs")) {
            while (rs.next()) {
                // The location may be null here, when none was saved or its world is not loaded.
                SignData sign = new SignData(rs.getString("id"), rs.getString("kit"), rs.getDouble("bet"),
                    loadLocation(rs.getString("location")));
                sign.setEnabled(rs.getBoolean("enabled"));
                // Keyed by id with its case kept, matching YamlStorage.
                signs.put(sign.getId(), sign);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not load signs: " + e.getMessage());
        }
        return signs;
    }
    
    /**
     * Every load queries the database afresh, so there is no cached state to drop.
     */
    @Override
    public void reload() {
        // Nothing to reload for SQLite
    }
    
    /**
     * No connection is held between calls, so there is nothing to close.
     */
    @Override
    public void close() {
    }
    
    // Helper methods
    /**
     * A connection is opened for each call and closed after it, so none stays open between calls.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }
    
    /**
     * IF NOT EXISTS makes this a no-op on later start-ups, so existing rows are kept; the column
     * names must match those used by the save and load queries. Booleans live in INTEGER columns,
     * and bets and balances in REAL columns.
     */
    private void createTables() {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS arenas (name TEXT PRIMARY KEY, enabled INTEGER,"
                + " spawn1 TEXT, spawn2 TEXT, corner1 TEXT, corner2 TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS kits (name TEXT PRIMARY KEY, enabled INTEGER,"
                + " allowed_arenas TEXT, display_item TEXT, contents TEXT, armor TEXT, off_hand TEXT, effects TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS queues (identifier TEXT PRIMARY KEY, kit TEXT,"
                + " bet REAL, players TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT,"
                + " total_wins INTEGER, total_losses INTEGER, balance REAL, last_seen INTEGER,"
                + " allow_duel_requests INTEGER, allow_spectators INTEGER)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS lobby (id INTEGER PRIMARY KEY, enabled INTEGER,"
                + " spawn TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS signs (id TEXT PRIMARY KEY, kit TEXT, bet REAL,"
                + " enabled INTEGER, location TEXT)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not create SQLite tables: " + e.getMessage());
        }
    }
    
    /**
     * Joins world name, x, y, z, yaw and pitch with ';': a location in world "world" at 10.5,
     * 64.0, -3.0 with yaw 90 and pitch 0 becomes "world;10.5;64.0;-3.0;90.0;0.0". A null location
     * gives null.
     */
    private String saveLocation(Location loc) {
        if (loc == null) return null;
        return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ() + ";"
            + loc.getYaw() + ";" + loc.getPitch();
    }
    
    /**
     * Null when nothing was saved or the world is not loaded, as in YamlStorage.
     */
    private Location loadLocation(String text) {
        if (text == null) return null;
        // Any text that does not split into exactly six parts is rejected; the text saveLocation
        // writes always splits into six.
        String[] parts = text.split(";");
        if (parts.length != 6) return null;
        // Bukkit.getWorld returns null for a world that is not loaded, and that makes the whole
        // location null.
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Wraps the value under the single key "value" so Bukkit's YAML serializer can write lists and
     * ItemStacks; readers fetch it back with the same key.
     */
    private String toYaml(Object value) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("value", value);
        return config.saveToString();
    }
    
    /**
     * A null column yields an empty configuration, whose getters return their defaults. A parse
     * error is logged as a warning and the configuration is returned as far as it loaded, so
     * callers never see the exception.
     */
    private YamlConfiguration fromYaml(String text) {
        YamlConfiguration config = new YamlConfiguration();
        if (text != null) {
            try {
                config.loadFromString(text);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read stored value: " + e.getMessage());
            }
        }
        return config;
    }
    
    /**
     * Slot i is kept under key "value.i"; empty slots are left out, as in YamlStorage.
     */
    private String saveItemArray(ItemStack[] items) {
        // Reuses YamlStorage's slot layout under the key "value"; a null array writes nothing, so
        // it loads back as all-null slots.
        YamlConfiguration config = new YamlConfiguration();
        YamlStorage.saveItemArray(config, "value", items);
        return config.saveToString();
    }
    
    /**
     * size fixes the length of the result; YamlStorage.loadItemArray skips slot keys that are out
     * of range or not numeric.
     */
    private ItemStack[] loadItemArray(String text, int size) {
        return YamlStorage.loadItemArray(fromYaml(text), "value", size);
    }
}
