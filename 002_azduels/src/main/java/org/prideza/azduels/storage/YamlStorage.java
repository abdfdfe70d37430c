/*
 * Persists the plugin's data as YAML under the plugin's data folder: one file per arena in arenas/
 * and per kit in kits/, and single files for queues, player data, the lobby and signs. Each save
 * builds a configuration and writes it through saveConfig, which logs I/O errors instead of
 * throwing. The queue, player and sign saves first load their file and clear their own section,
 * and the lobby save loads its file and overwrites only what it sets, so other keys in those files
 * survive. Loads return an empty map or a default LobbyData when a file or section is absent, and
 * fill missing values with defaults. The static item-array and potion-effect helpers define
 * formats that SqliteStorage also uses.
 */
package org.prideza.azduels.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;
import org.prideza.azduels.models.Kit;
import org.prideza.azduels.models.LobbyData;
import org.prideza.azduels.models.PlayerData;
import org.prideza.azduels.models.Queue;
import org.prideza.azduels.models.SignData;

/**
 * YAML implementation of StorageInterface.
 * Stores data in YAML files with human-readable formatting.
 */
public class YamlStorage implements StorageInterface {
    /**
     * Used for its data folder and, in saveConfig, for its logger.
     */
    private final AzDuels plugin;
    /**
     * Root of every file this class reads or writes; taken once at construction.
     */
    private final File dataFolder;
    
    public YamlStorage(AzDuels plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }
    
    /**
     * Writes one file per arena, named after the arena, after deleting the files of arenas no
     * longer in the map. Each file is written from a fresh configuration, so a field an arena no
     * longer has disappears from its file.
     */
    @Override
    public void saveArenas(Map<String, Arena> arenas) {
        File arenasDir = new File(dataFolder, "arenas");
        if (!arenasDir.exists()) {
            arenasDir.mkdirs();
        }
        
        // Files of arenas no longer in the map are removed, so a deleted arena does not load again
        deleteOtherFiles(arenasDir, arenas.values().stream().map(Arena::getName).toList());
        
        // Save each arena to its own file
        for (Arena arena : arenas.values()) {
            // The file is named by the arena's name with case kept, while load keys by lower-cased
            // name.
            File arenaFile = new File(arenasDir, arena.getName() + ".yml");
            FileConfiguration config = new YamlConfiguration();
            
            config.set("name", arena.getName());
            config.set("enabled", arena.isEnabled());
            
            // Null locations are left out; loadLocation treats a missing world key as no location.
            if (arena.getSpawn1() != null) {
                saveLocation(config, "spawn1", arena.getSpawn1());
            }
            if (arena.getSpawn2() != null) {
                saveLocation(config, "spawn2", arena.getSpawn2());
            }
            if (arena.getCorner1() != null) {
                saveLocation(config, "corner1", arena.getCorner1());
            }
            if (arena.getCorner2() != null) {
                saveLocation(config, "corner2", arena.getCorner2());
            }
            
            // A failed write is logged by saveConfig and the loop goes on with the next arena.
            saveConfig(config, arenaFile);
        }
    }
    
    /**
     * Returns an empty map if the folder is missing. Each .yml file becomes one arena, and enabled
     * defaults to true when absent.
     */
    @Override
    public Map<String, Arena> loadArenas() {
        Map<String, Arena> arenas = new HashMap<>();
        File arenasDir = new File(dataFolder, "arenas");
        
        if (!arenasDir.exists() || !arenasDir.isDirectory()) {
            return arenas;
        }
        
        File[] arenaFiles = arenasDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (arenaFiles == null) return arenas;
        
        for (File arenaFile : arenaFiles) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(arenaFile);
            
            // The stored name wins; the file name without ".yml" is only the fallback for a file
            // that has none.
            String arenaName = config.getString("name");
            if (arenaName == null) {
                arenaName = arenaFile.getName().replace(".yml", "");
            }
            
            Arena arena = new Arena(arenaName);
            arena.setEnabled(config.getBoolean("enabled", true));
            
            Location spawn1 = loadLocation(config, "spawn1");
            // Spawns are applied only when they load, so a missing one keeps the Arena default;
            // the corners below are set even to null.
            if (spawn1 != null) arena.setSpawn1(spawn1);
            
            Location spawn2 = loadLocation(config, "spawn2");
            if (spawn2 != null) arena.setSpawn2(spawn2);
            
            arena.setCorner1(loadLocation(config, "corner1"));
            arena.setCorner2(loadLocation(config, "corner2"));
            
            // Two files whose names differ only in case give the same key, so the one listed later
            // replaces the earlier one.
            arenas.put(arenaName.toLowerCase(), arena);
        }
        
        return arenas;
    }
    
    /**
     * Uses the same per-file scheme as saveArenas, including the removal of files for kits that
     * are gone.
     */
    @Override
    public void saveKits(Map<String, Kit> kits) {
        File kitsDir = new File(dataFolder, "kits");
        if (!kitsDir.exists()) {
            kitsDir.mkdirs();
        }
        
        // Files of kits no longer in the map are removed, so a deleted kit does not load again
        deleteOtherFiles(kitsDir, kits.values().stream().map(Kit::getName).toList());
        
        // Save each kit to its own file
        for (Kit kit : kits.values()) {
            File kitFile = new File(kitsDir, kit.getName() + ".yml");
            FileConfiguration config = new YamlConfiguration();
            
            config.set("name", kit.getName());
            config.set("enabled", kit.isEnabled());
            config.set("allowedArenas", kit.getAllowedArenas());
            
            if (kit.getDisplayItem() != null) {
                config.set("displayItem", kit.getDisplayItem());
            }
            
            // Contents and armor go under numbered slot keys such as contents.0, with empty slots
            // left out.
            saveItemArray(config, "contents", kit.getContents());
            saveItemArray(config, "armor", kit.getArmor());
            
            if (kit.getOffHand() != null) {
                config.set("offHand", kit.getOffHand());
            }
            
            // Nothing is written for a null or empty effect list; loadPotionEffects then reads
            // back an empty list.
            savePotionEffects(config, "effects", kit.getEffects());
            
            saveConfig(config, kitFile);
        }
    }
    
    /**
     * Optional items are read only when their key exists, otherwise the Kit keeps its own value.
     * Contents are read into 36 slots and armor into 4, as SqliteStorage does.
     */
    @Override
    public Map<String, Kit> loadKits() {
        Map<String, Kit> kits = new HashMap<>();
        File kitsDir = new File(dataFolder, "kits");
        
        if (!kitsDir.exists() || !kitsDir.isDirectory()) {
            return kits;
        }
        
        File[] kitFiles = kitsDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (kitFiles == null) return kits;
        
        for (File kitFile : kitFiles) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(kitFile);
            
            String kitName = config.getString("name");
            if (kitName == null) {
                kitName = kitFile.getName().replace(".yml", "");
            }
            
            Kit kit = new Kit(kitName);
            kit.setEnabled(config.getBoolean("enabled", true));
            kit.setAllowedArenas(config.getStringList("allowedArenas"));
            
            if (config.contains("displayItem")) {
                kit.setDisplayItem(config.getItemStack("displayItem"));
            }
            
            kit.setContents(loadItemArray(config, "contents", 36));
            kit.setArmor(loadItemArray(config, "armor", 4));
            
            if (config.contains("offHand")) {
                kit.setOffHand(config.getItemStack("offHand"));
            }
            
            kit.setEffects(loadPotionEffects(config, "effects"));
            
            kits.put(kitName.toLowerCase(), kit);
        }
        
        return kits;
    }
    
    /**
     * The file is loaded first and only the queues section is cleared, so any other top-level keys
     * in queue.yml are kept.
     */
    @Override
    public void saveQueues(Map<String, Queue> queues) {
        File file = new File(dataFolder, "queue.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        config.set("queues", null); // Clear existing data
        
        for (Queue queue : queues.values()) {
            // '.' is the path separator, so the '.' of the bet in the identifier is written as
            // '_' to keep one section per queue.
            String path = "queues." + queue.getIdentifier().replace('.', '_');
            
            config.set(path + ".kit", queue.getKit());
            config.set(path + ".bet", queue.getBet());
            
            // Save player UUIDs
            List<String> playerStrings = new ArrayList<>();
            for (UUID uuid : queue.getPlayers()) {
                playerStrings.add(uuid.toString());
            }
            config.set(path + ".players", playerStrings);
        }
        
        saveConfig(config, file);
    }
    
    /**
     * The section key is used only to find each entry; the returned map is keyed by
     * queue.getIdentifier(), not by the rewritten section name. A missing kit reads as null and a
     * missing bet as 0.
     */
    @Override
    public Map<String, Queue> loadQueues() {
        File file = new File(dataFolder, "queue.yml");
        if (!file.exists()) {
            return new HashMap<>();
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        Map<String, Queue> queues = new HashMap<>();
        
        ConfigurationSection queuesSection = config.getConfigurationSection("queues");
        if (queuesSection == null) {
            return queues;
        }
        
        for (String queueId : queuesSection.getKeys(false)) {
            String path = "queues." + queueId;
            
            String kit = config.getString(path + ".kit");
            double bet = config.getDouble(path + ".bet");
            
            Queue queue = new Queue(kit, bet);
            
            // Load player UUIDs
            List<String> playerStrings = config.getStringList(path + ".players");
            // Each entry is parsed on its own, so one malformed UUID drops only that player.
            for (String playerString : playerStrings) {
                try {
                    UUID uuid = UUID.fromString(playerString);
                    queue.addPlayer(uuid);
                } catch (IllegalArgumentException e) {
                    // Invalid UUID, skip
                }
            }
            
            // Keyed by the identifier QueueManager uses, with no lower-casing.
            queues.put(queue.getIdentifier(), queue);
        }
        
        return queues;
    }
    
    /**
     * Only the players section is cleared before every entry is rewritten, so players absent from
     * the map vanish from the file while other keys stay.
     */
    @Override
    public void savePlayerData(Map<UUID, PlayerData> playerData) {
        File file = new File(dataFolder, "playerdata.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        config.set("players", null); // Clear existing data
        
        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            String path = "players." + entry.getKey().toString();
            PlayerData data = entry.getValue();
            
            config.set(path + ".name", data.getName());
            config.set(path + ".totalWins", data.getTotalWins());
            config.set(path + ".totalLosses", data.getTotalLosses());
            config.set(path + ".balance", data.getBalance());
            config.set(path + ".lastSeen", data.getLastSeen());
            config.set(path + ".allowDuelRequests", data.isAllowDuelRequests());
            config.set(path + ".allowSpectators", data.isAllowSpectators());
        }
        
        saveConfig(config, file);
    }
    
    /**
     * Missing values fall back to defaults: name "Unknown", wins, losses, balance and last-seen 0,
     * and both allow flags true.
     */
    @Override
    public Map<UUID, PlayerData> loadPlayerData() {
        File file = new File(dataFolder, "playerdata.yml");
        if (!file.exists()) {
            return new HashMap<>();
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        Map<UUID, PlayerData> playerData = new HashMap<>();
        
        ConfigurationSection playersSection = config.getConfigurationSection("players");
        if (playersSection == null) {
            return playerData;
        }
        
        for (String uuidString : playersSection.getKeys(false)) {
            // A section key that is not a UUID is skipped without affecting the other players.
            try {
                UUID uuid = UUID.fromString(uuidString);
                String path = "players." + uuidString;
                
                String playerName = config.getString(path + ".name", "Unknown");
                PlayerData data = new PlayerData(uuid, playerName);
                
                data.setTotalWins(config.getInt(path + ".totalWins"));
                data.setTotalLosses(config.getInt(path + ".totalLosses"));
                data.setBalance(config.getDouble(path + ".balance"));
                data.setLastSeen(config.getLong(path + ".lastSeen"));
                data.setAllowDuelRequests(config.getBoolean(path + ".allowDuelRequests", true));
                data.setAllowSpectators(config.getBoolean(path + ".allowSpectators", true));
                
                playerData.put(uuid, data);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
        
        return playerData;
    }
    
    /**
     * Because the existing file is loaded and the spawn is written only when present, a null
     * location keeps the spawn saved before, the same rule SqliteStorage applies with COALESCE.
     */
    @Override
    public void saveLobbyData(LobbyData lobbyData) {
        File file = new File(dataFolder, "lobby.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        config.set("enabled", lobbyData.isEnabled());
        if (lobbyData.getLocation() != null) {
            saveLocation(config, "spawn", lobbyData.getLocation());
        }
        
        saveConfig(config, file);
    }
    
    /**
     * With no file a default LobbyData is returned; enabled defaults to false here, while arenas,
     * kits and signs default to true.
     */
    @Override
    public LobbyData loadLobbyData() {
        File file = new File(dataFolder, "lobby.yml");
        if (!file.exists()) {
            return new LobbyData();
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        LobbyData lobbyData = new LobbyData();
        
        lobbyData.setEnabled(config.getBoolean("enabled", false));
        Location spawn = loadLocation(config, "spawn");
        if (spawn != null) {
            lobbyData.setLocation(spawn);
        }
        
        return lobbyData;
    }
    
    /**
     * As in savePlayerData, the signs section is cleared and rewritten, with the sign id as the
     * section key that loadSignData reads back as the id.
     */
    @Override
    public void saveSignData(Map<String, SignData> signs) {
        File file = new File(dataFolder, "sign.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        config.set("signs", null); // Clear existing data
        
        for (SignData sign : signs.values()) {
            String path = "signs." + sign.getId();
            
            config.set(path + ".kit", sign.getKit());
            config.set(path + ".bet", sign.getBet());
            config.set(path + ".enabled", sign.isEnabled());
            if (sign.getLocation() != null) {
                saveLocation(config, path + ".location", sign.getLocation());
            }
        }
        
        saveConfig(config, file);
    }
    
    @Override
    public Map<String, SignData> loadSignData() {
        File file = new File(dataFolder, "sign.yml");
        if (!file.exists()) {
            return new HashMap<>();
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        Map<String, SignData> signs = new HashMap<>();
        
        ConfigurationSection signsSection = config.getConfigurationSection("signs");
        if (signsSection == null) {
            return signs;
        }
        
        for (String signId : signsSection.getKeys(false)) {
            String path = "signs." + signId;
            
            String kit = config.getString(path + ".kit");
            double bet = config.getDouble(path + ".bet");
            // Null when the sign has no saved location or its world is not loaded; SignData
            // receives it as is.
            Location location = loadLocation(config, path + ".location");
            
            SignData sign = new SignData(signId, kit, bet, location);
            // enabled defaults to true when the key is missing.
            sign.setEnabled(config.getBoolean(path + ".enabled", true));
            
            signs.put(signId, sign);
        }
        
        return signs;
    }
    
    /**
     * Every load reads its files again, so nothing is cached that would need refreshing.
     */
    @Override
    public void reload() {
        // Nothing to reload for YAML
    }
    
    @Override
    public void close() {
        // Nothing to close for YAML
    }
    
    // Helper methods
    private void saveLocation(FileConfiguration config, String path, Location loc) {
        // Callers must pass a non-null location; each part goes under its own key below path, such
        // as spawn1.world and spawn1.x, and the world key is what loadLocation looks for.
        config.set(path + ".world", loc.getWorld().getName());
        config.set(path + ".x", loc.getX());
        config.set(path + ".y", loc.getY());
        config.set(path + ".z", loc.getZ());
        config.set(path + ".yaw", loc.getYaw());
        config.set(path + ".pitch", loc.getPitch());
    }
    
    private Location loadLocation(FileConfiguration config, String path) {
        // The world key marks a saved location; without it the result is null.
        if (!config.contains(path + ".world")) return null;
        
        try {
            String worldName = config.getString(path + ".world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) return null;
            
            double x = config.getDouble(path + ".x");
            double y = config.getDouble(path + ".y");
            double z = config.getDouble(path + ".z");
            // Yaw and pitch are read as doubles and narrowed back to float, the type Location
            // keeps them in.
            float yaw = (float) config.getDouble(path + ".yaw");
            float pitch = (float) config.getDouble(path + ".pitch");
            
            return new Location(world, x, y, z, yaw, pitch);
        } catch (Exception e) {
            return null;
        }
    }
    
    /** Deletes the .yml files in the folder that are not named after one of the names. */
    private void deleteOtherFiles(File dir, List<String> names) {
        // Strips the four characters of ".yml" and compares the rest case-sensitively with the
        // names: for a map holding only an arena named Arena1, Arena2.yml is deleted and
        // Arena1.yml is kept to be overwritten.
        for (File file : dir.listFiles((d, name) -> name.endsWith(".yml"))) {
            if (!names.contains(file.getName().substring(0, file.getName().length() - 4))) {
                file.delete();
            }
        }
    }

    /**
     * Public and static so SqliteStorage can share the layout. The path is cleared first, then
     * slot i goes under path.i; setting a null item removes its key, so items {sword, null, apple}
     * leave keys 0 and 2. A null array returns at once without clearing.
     */
    public static void saveItemArray(FileConfiguration config, String path, ItemStack[] items) {
        if (items == null) return;
        
        // Clear existing items
        config.set(path, null);
        
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            config.set(path + "." + i, item);
        }
    }
    
    /**
     * Returns an array of exactly size slots, null wherever nothing was stored. Keys that are not
     * integers, or fall outside 0 to size - 1, are skipped, so any slots past size are lost.
     */
    public static ItemStack[] loadItemArray(FileConfiguration config, String path, int size) {
        ItemStack[] items = new ItemStack[size];
        
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section != null) {
            for (String slot : section.getKeys(false)) {
                try {
                    int slotIndex = Integer.parseInt(slot);
                    if (slotIndex >= 0 && slotIndex < size) {
                        items[slotIndex] = config.getItemStack(path + "." + slot);
                    }
                } catch (NumberFormatException e) {
                    // Invalid slot number, skip
                }
            }
        }
        
        return items;
    }
    
    /**
     * An empty list writes nothing rather than an empty list; loading either case gives an empty
     * list.
     */
    public static void savePotionEffects(FileConfiguration config, String path, List<PotionEffect> effects) {
        if (effects == null || effects.isEmpty()) return;
        config.set(path, toEffectStrings(effects));
    }
    
    /** The effects as the backends keep them; JsonStorage and SqliteStorage use the same form. */
    static List<String> toEffectStrings(List<PotionEffect> effects) {
        List<String> effectStrings = new ArrayList<>();
        for (PotionEffect effect : effects) {
            // Each effect becomes its type name, amplifier and duration joined by ':'; for example
            // type SPEED with amplifier 1 and duration 600 gives "SPEED:1:600".
            String effectString = effect.getType().getName() + ":" + 
                                effect.getAmplifier() + ":" + 
                                effect.getDuration();
            effectStrings.add(effectString);
        }
        return effectStrings;
    }
    
    public static List<PotionEffect> loadPotionEffects(FileConfiguration config, String path) {
        return fromEffectStrings(config.getStringList(path));
    }
    
    /**
     * Each string needs exactly three parts; the PotionEffect constructor takes duration before
     * amplifier, which is why the third part is passed ahead of the second.
     */
    static List<PotionEffect> fromEffectStrings(List<String> effectStrings) {
        List<PotionEffect> effects = new ArrayList<>();
        
        for (String effectString : effectStrings) {
            try {
                String[] parts = effectString.split(":");
                if (parts.length == 3) {
                    PotionEffectType type = 
                        PotionEffectType.getByName(parts[0]);
                    int amplifier = Integer.parseInt(parts[1]);
                    int duration = Integer.parseInt(parts[2]);
                    
                    // An unknown type name makes getByName return null and the effect is dropped;
                    // a bad number throws and is caught below.
                    if (type != null) {
                        effects.add(new PotionEffect(type, duration, amplifier));
                    }
                }
            } catch (Exception e) {
                // Invalid effect string, skip
            }
        }
        
        return effects;
    }
    
    /**
     * I/O failures are only logged, so no save method throws because a write failed.
     */
    private void saveConfig(FileConfiguration config, File file) {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
