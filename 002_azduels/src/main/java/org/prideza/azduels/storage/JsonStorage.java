/*
 * Persists arenas, kits, queues, player data, the lobby and signs, one JSON file for each, in the
 * plugin's data folder. Every save builds a whole JsonObject and overwrites its file through
 * write, and every load parses its file through read, which yields an empty object for a missing
 * or unreadable file, so the load then returns an empty map or a default object. Locations are
 * stored as a world name plus coordinates and come back only if that world is loaded. Loaded
 * arenas and kits are keyed by lower-cased name, queues by identifier, players by UUID and signs
 * by id.
 */
package org.prideza.azduels.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON implementation of StorageInterface.
 * Keeps the same content as YamlStorage in arenas.json, kits.json, queues.json, playerdata.json,
 * lobby.json and signs.json in the data folder. Item stacks are kept as their YAML text, so they
 * carry everything the server serializes.
 */
public class JsonStorage implements StorageInterface {
    private final AzDuels plugin;
    private final File dataFolder;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    
    public JsonStorage(AzDuels plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        
        // The folder must exist before write opens a file in it, or newBufferedWriter fails for
        // the missing parent directory.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }
    
    @Override
    public void saveArenas(Map<String, Arena> arenas) {
        // The file is rebuilt from the map alone, so an arena removed from the map disappears from
        // arenas.json on the next save.
        JsonObject root = new JsonObject();
        for (Arena arena : arenas.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", arena.getName());
            json.addProperty("enabled", arena.isEnabled());
            // Unset positions are left out; loadLocation turns a missing key back into null.
            if (arena.getSpawn1() != null) {
                json.add("spawn1", saveLocation(arena.getSpawn1()));
            }
            if (arena.getSpawn2() != null) {
                json.add("spawn2", saveLocation(arena.getSpawn2()));
            }
            if (arena.getCorner1() != null) {
                json.add("corner1", saveLocation(arena.getCorner1()));
            }
            if (arena.getCorner2() != null) {
                json.add("corner2", saveLocation(arena.getCorner2()));
            }
            // The key is the arena's own name in its stored case, e.g. "Desert" even when the map
            // files it under "desert"; two arenas with the same name would overwrite each other,
            // as JsonObject.add replaces a property.
            root.add(arena.getName(), json);
        }
        write("arenas.json", root);
    }
    
    @Override
    public Map<String, Arena> loadArenas() {
        Map<String, Arena> arenas = new HashMap<>();
        JsonObject root = read("arenas.json");
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            // The stored "name" wins over the object's key, which is used only when "name" is
            // missing.
            String arenaName = json.has("name") ? json.get("name").getAsString() : entry.getKey();
            
            Arena arena = new Arena(arenaName);
            // A missing "enabled" counts as enabled.
            arena.setEnabled(!json.has("enabled") || json.get("enabled").getAsBoolean());
            
            // Spawns are set only when they resolve, so an unresolved one keeps whatever Arena
            // starts with; the corners below are set unconditionally, null included.
            Location spawn1 = loadLocation(json.get("spawn1"));
            if (spawn1 != null) arena.setSpawn1(spawn1);
            
            Location spawn2 = loadLocation(json.get("spawn2"));
            if (spawn2 != null) arena.setSpawn2(spawn2);
            
            arena.setCorner1(loadLocation(json.get("corner1")));
            arena.setCorner2(loadLocation(json.get("corner2")));
            
            // Example: "Desert" is filed as "desert", so callers must lower-case names to look
            // them up; entries differing only in case collide and the later one iterated wins.
            arenas.put(arenaName.toLowerCase(), arena);
        }
        
        return arenas;
    }
    
    @Override
    public void saveKits(Map<String, Kit> kits) {
        JsonObject root = new JsonObject();
        for (Kit kit : kits.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", kit.getName());
            json.addProperty("enabled", kit.isEnabled());
            
            // The array is always written; an empty array means the kit is bound to no arena and
            // so allowed in all of them.
            JsonArray allowed = new JsonArray();
            for (String arena : kit.getAllowedArenas()) {
                allowed.add(arena);
            }
            json.add("allowedArenas", allowed);
            
            if (kit.getDisplayItem() != null) {
                json.addProperty("displayItem", saveItem(kit.getDisplayItem()));
            }
            
            // saveItemArray copes with a null array by writing an empty object.
            json.add("contents", saveItemArray(kit.getContents()));
            json.add("armor", saveItemArray(kit.getArmor()));
            
            if (kit.getOffHand() != null) {
                json.addProperty("offHand", saveItem(kit.getOffHand()));
            }
            
            JsonArray effects = new JsonArray();
            // Effect text is built by YamlStorage's static helpers, so both storages use one
            // format and loadKits parses it back with fromEffectStrings.
            YamlStorage.toEffectStrings(kit.getEffects()).forEach(effects::add);
            json.add("effects", effects);
            
            root.add(kit.getName(), json);
        }
        write("kits.json", root);
    }
    
    @Override
    public Map<String, Kit> loadKits() {
        Map<String, Kit> kits = new HashMap<>();
        JsonObject root = read("kits.json");
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            // As in loadArenas, the stored "name" wins over the key.
            String kitName = json.has("name") ? json.get("name").getAsString() : entry.getKey();
            
            Kit kit = new Kit(kitName);
            kit.setEnabled(!json.has("enabled") || json.get("enabled").getAsBoolean());
            
            List<String> allowed = new ArrayList<>();
            if (json.has("allowedArenas")) {
                for (JsonElement arena : json.getAsJsonArray("allowedArenas")) {
                    allowed.add(arena.getAsString());
                }
            }
            // A fresh list is set even when the key is missing, which leaves the kit allowed in
            // every arena.
            kit.setAllowedArenas(allowed);
            
            if (json.has("displayItem")) {
                kit.setDisplayItem(loadItem(json.get("displayItem").getAsString()));
            }
            
            // Contents come back as 36 slots and armor as 4; a saved slot outside that range, such
            // as "40" for contents or "5" for armor, is dropped.
            kit.setContents(loadItemArray(json.get("contents"), 36));
            kit.setArmor(loadItemArray(json.get("armor"), 4));
            
            if (json.has("offHand")) {
                kit.setOffHand(loadItem(json.get("offHand").getAsString()));
            }
            
            List<String> effects = new ArrayList<>();
            if (json.has("effects")) {
                json.getAsJsonArray("effects").forEach(element -> effects.add(element.getAsString()));
            }
            kit.setEffects(YamlStorage.fromEffectStrings(effects));
            
            // Filed under the lower-cased name, as arenas are.
            kits.put(kitName.toLowerCase(), kit);
        }
        
        return kits;
    }
    
    @Override
    public void saveQueues(Map<String, Queue> queues) {
        JsonObject root = new JsonObject();
        for (Queue queue : queues.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("kit", queue.getKit());
            json.addProperty("bet", queue.getBet());
            
            JsonArray players = new JsonArray();
            for (UUID uuid : queue.getPlayers()) {
                players.add(uuid.toString());
            }
            json.add("players", players);
            
            // Keyed by the identifier, e.g. "nodebuff:100.0".
            root.add(queue.getIdentifier(), json);
        }
        write("queues.json", root);
    }
    
    @Override
    public Map<String, Queue> loadQueues() {
        Map<String, Queue> queues = new HashMap<>();
        JsonObject root = read("queues.json");
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            // A missing kit gives a null kit and a missing bet gives 0.0, so such a queue is filed
            // as "null:0.0".
            String kit = json.has("kit") ? json.get("kit").getAsString() : null;
            double bet = json.has("bet") ? json.get("bet").getAsDouble() : 0.0;
            
            Queue queue = new Queue(kit, bet);
            if (json.has("players")) {
                for (JsonElement player : json.getAsJsonArray("players")) {
                    // Each entry that is not a valid UUID is skipped alone; the other players keep
                    // their order.
                    try {
                        queue.addPlayer(UUID.fromString(player.getAsString()));
                    } catch (IllegalArgumentException e) {
                        // Invalid UUID, skip
                    }
                }
            }
            
            // The key is recomputed from kit and bet, so a hand-edited key in the file is ignored.
            queues.put(queue.getIdentifier(), queue);
        }
        
        return queues;
    }
    
    @Override
    public void savePlayerData(Map<UUID, PlayerData> playerData) {
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            PlayerData data = entry.getValue();
            JsonObject json = new JsonObject();
            json.addProperty("name", data.getName());
            json.addProperty("totalWins", data.getTotalWins());
            json.addProperty("totalLosses", data.getTotalLosses());
            json.addProperty("balance", data.getBalance());
            json.addProperty("lastSeen", data.getLastSeen());
            json.addProperty("allowDuelRequests", data.isAllowDuelRequests());
            json.addProperty("allowSpectators", data.isAllowSpectators());
            // The key comes from the map entry, not from the PlayerData object.
            root.add(entry.getKey().toString(), json);
        }
        write("playerdata.json", root);
    }
    
    @Override
    public Map<UUID, PlayerData> loadPlayerData() {
        Map<UUID, PlayerData> playerData = new HashMap<>();
        JsonObject root = read("playerdata.json");
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // The catch also covers NumberFormatException, a subclass of IllegalArgumentException,
            // so a bad UUID key or an unparsable number field drops that whole player entry.
            try {
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject json = entry.getValue().getAsJsonObject();
                
                // Defaults for missing fields: name "Unknown", zero wins, losses, balance and
                // lastSeen, and both allow flags true.
                PlayerData data = new PlayerData(uuid, json.has("name") ? json.get("name").getAsString() : "Unknown");
                data.setTotalWins(json.has("totalWins") ? json.get("totalWins").getAsInt() : 0);
                data.setTotalLosses(json.has("totalLosses") ? json.get("totalLosses").getAsInt() : 0);
                data.setBalance(json.has("balance") ? json.get("balance").getAsDouble() : 0.0);
                data.setLastSeen(json.has("lastSeen") ? json.get("lastSeen").getAsLong() : 0L);
                data.setAllowDuelRequests(!json.has("allowDuelRequests") || json.get("allowDuelRequests").getAsBoolean());
                data.setAllowSpectators(!json.has("allowSpectators") || json.get("allowSpectators").getAsBoolean());
                
                playerData.put(uuid, data);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
        
        return playerData;
    }
    
    @Override
    public void saveLobbyData(LobbyData lobbyData) {
        // As in YamlStorage, a null location keeps the spawn saved before
        JsonObject root = read("lobby.json");
        // Because the existing file is read first, keys other than "enabled" and "spawn" in
        // lobby.json survive the save.
        root.addProperty("enabled", lobbyData.isEnabled());
        if (lobbyData.getLocation() != null) {
            root.add("spawn", saveLocation(lobbyData.getLocation()));
        }
        write("lobby.json", root);
    }
    
    @Override
    public LobbyData loadLobbyData() {
        JsonObject root = read("lobby.json");
        LobbyData lobbyData = new LobbyData();
        
        // Unlike the other flags in this class, a missing "enabled" here means disabled.
        lobbyData.setEnabled(root.has("enabled") && root.get("enabled").getAsBoolean());
        Location spawn = loadLocation(root.get("spawn"));
        if (spawn != null) {
            lobbyData.setLocation(spawn);
        }
        
        return lobbyData;
    }
    
    @Override
    public void saveSignData(Map<String, SignData> signs) {
        JsonObject root = new JsonObject();
        for (SignData sign : signs.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("kit", sign.getKit());
            json.addProperty("bet", sign.getBet());
            json.addProperty("enabled", sign.isEnabled());
            if (sign.getLocation() != null) {
                json.add("location", saveLocation(sign.getLocation()));
            }
            root.add(sign.getId(), json);
        }
        write("signs.json", root);
    }
    
    @Override
    public Map<String, SignData> loadSignData() {
        Map<String, SignData> signs = new HashMap<>();
        JsonObject root = read("signs.json");
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            String kit = json.has("kit") ? json.get("kit").getAsString() : null;
            double bet = json.has("bet") ? json.get("bet").getAsDouble() : 0.0;
            
            // The location is null when none was saved or its world is not loaded.
            SignData sign = new SignData(entry.getKey(), kit, bet, loadLocation(json.get("location")));
            sign.setEnabled(!json.has("enabled") || json.get("enabled").getAsBoolean());
            
            // Signs are keyed by the file key exactly as stored, with no lower-casing.
            signs.put(entry.getKey(), sign);
        }
        
        return signs;
    }
    
    @Override
    public void reload() {
        // Every load reads the files again, so nothing is cached
    }
    
    @Override
    public void close() {
        // Nothing to close for JSON
    }
    
    // Helper methods
    private JsonObject read(String fileName) {
        File file = new File(dataFolder, fileName);
        // A missing file is the normal first-run case and is not logged.
        if (!file.exists()) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A valid document whose top level is not an object, such as an array, also reads as
            // empty.
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load " + fileName + ": " + e.getMessage());
            return new JsonObject();
        }
    }
    
    private void write(String fileName, JsonObject root) {
        File file = new File(dataFolder, fileName);
        // newBufferedWriter creates the file or truncates the old one; an IOException is only
        // logged, so the caller cannot tell the save failed.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(root, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + fileName + ": " + e.getMessage());
        }
    }
    
    private JsonObject saveLocation(Location loc) {
        JsonObject json = new JsonObject();
        // The location must carry a world; its name is what loadLocation resolves on the way back.
        json.addProperty("world", loc.getWorld().getName());
        json.addProperty("x", loc.getX());
        json.addProperty("y", loc.getY());
        json.addProperty("z", loc.getZ());
        json.addProperty("yaw", loc.getYaw());
        json.addProperty("pitch", loc.getPitch());
        return json;
    }
    
    /**
     * Null when nothing was saved or the world is not loaded, as in YamlStorage.
     */
    private Location loadLocation(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject json = element.getAsJsonObject();
        // Without a world the other keys are not read; with one, x, y, z, yaw and pitch must all
        // be present.
        if (!json.has("world")) return null;
        
        World world = Bukkit.getWorld(json.get("world").getAsString());
        if (world == null) return null;
        
        return new Location(world, json.get("x").getAsDouble(), json.get("y").getAsDouble(),
            json.get("z").getAsDouble(), json.get("yaw").getAsFloat(), json.get("pitch").getAsFloat());
    }
    
    private String saveItem(ItemStack item) {
        YamlConfiguration config = new YamlConfiguration();
        // The item goes under the key "item" of a fresh YamlConfiguration and the whole YAML
        // document text is returned; loadItem reads the same key back.
        config.set("item", item);
        return config.saveToString();
    }
    
    private ItemStack loadItem(String text) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Text that fails to parse becomes a null item, i.e. an empty slot.
            config.loadFromString(text);
        } catch (Exception e) {
            return null;
        }
        return config.getItemStack("item");
    }
    
    /**
     * Slot i is kept under key "i"; empty slots are left out.
     */
    private JsonObject saveItemArray(ItemStack[] items) {
        JsonObject json = new JsonObject();
        // Example: [sword, null, bow] becomes {"0": sword text, "2": bow text}.
        if (items == null) return json;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                json.addProperty(String.valueOf(i), saveItem(items[i]));
            }
        }
        return json;
    }
    
    private ItemStack[] loadItemArray(JsonElement element, int size) {
        // Always returns an array of the requested size, null in every slot not stored, even when
        // the element is missing.
        ItemStack[] items = new ItemStack[size];
        if (element == null || !element.isJsonObject()) return items;
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            try {
                int slot = Integer.parseInt(entry.getKey());
                if (slot >= 0 && slot < size) {
                    items[slot] = loadItem(entry.getValue().getAsString());
                }
            } catch (NumberFormatException e) {
                // Invalid slot number, skip
            }
        }
        return items;
    }
}
