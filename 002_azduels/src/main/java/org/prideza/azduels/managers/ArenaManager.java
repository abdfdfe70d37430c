package org.prideza.azduels.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Arena;

/**
 * Arenas are keyed by lower-cased name, so every lookup ignores case, while the Arena keeps the
 * name exactly as given.
 */
public class ArenaManager {

    private AzDuels plugin;
    private Map<String, Arena> arenas;

    public ArenaManager(AzDuels plugin) {
        this.plugin = plugin;
        this.arenas = new HashMap<>();
        loadArenas();
    }

    /**
     * Reads the arenas from storage. Arenas already held are kept (a duel may be using them); only
     * the spawns and corners they lack are filled from storage, e.g. once their world has loaded.
     */
    public void loadArenas() {
        for (Map.Entry<String, Arena> entry : plugin.getStorageManager().loadArenas().entrySet()) {
            Arena current = arenas.get(entry.getKey());
            if (current == null) {
                arenas.put(entry.getKey(), entry.getValue());
                continue;
            }
            if (current.getSpawn1() == null) {
                current.setSpawn1(entry.getValue().getSpawn1());
            }
            if (current.getSpawn2() == null) {
                current.setSpawn2(entry.getValue().getSpawn2());
            }
            if (current.getCorner1() == null) {
                current.setCorner1(entry.getValue().getCorner1());
            }
            if (current.getCorner2() == null) {
                current.setCorner2(entry.getValue().getCorner2());
            }
        }
    }

    public void saveArenas() {
        plugin.getStorageManager().saveArenas(arenas);
    }

    public Arena getArena(String name) {
        return arenas.get(name.toLowerCase());
    }

    public boolean arenaExists(String name) {
        return arenas.containsKey(name.toLowerCase());
    }

    public Arena createArena(String name) {
        Arena arena = new Arena(name);
        arenas.put(name.toLowerCase(), arena);
        return arena;
    }

    /**
     * This only removes the arena from memory; saveArenas() is what writes to storage.
     */
    public boolean deleteArena(String name) {
        return arenas.remove(name.toLowerCase()) != null;
    }

    public List<String> getArenaNames() {
        List<String> names = new ArrayList<>();
        for (Arena arena : arenas.values()) {
            names.add(arena.getName());
        }
        return names;
    }

    /**
     * Enabled arenas with both spawns set that no duel is using.
     */
    public List<Arena> getAvailableArenas() {
        List<Arena> available = new ArrayList<>();
        for (Arena arena : arenas.values()) {
            if (arena.isAvailable()) {
                available.add(arena);
            }
        }
        return available;
    }

    /**
     * Total across all arenas: two players for each arena in use.
     */
    public int getTotalPlayersInMatch() {
        int total = 0;
        for (Arena arena : arenas.values()) {
            if (arena.isInUse()) {
                total += 2;
            }
        }
        return total;
    }
}
