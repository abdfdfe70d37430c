/*
 * Keeps arenas in memory by name, loads them at construction from an "Arenas" folder inside the
 * plugin data folder, and writes them back as "<name>/arena.yml". Loading reads flat .yml files
 * first and then each subfolder's arena.yml, so when both give the same arena name the folder copy
 * replaces the flat one. Matchmaking calls getAvailableArena or getAvailableArenaWithKit, which
 * pick among ready, enabled arenas and stamp a last-used time per name. occupyArena and freeArena
 * only flip the arena's own flag, so callers must pair them; addArena and the protection setters
 * save to disk at once.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;

public class ArenaManager {

    private final AzDuels plugin;
    /**
     * Keyed by the name stored inside each arena's file, not by the file or folder name.
     * ConcurrentHashMap rejects null keys, which is why every put is guarded by a null-name check.
     */
    private final Map<String, Arena> arenas;
    /**
     * Epoch millis of the last time each arena name was selected. A missing entry reads as 0, so a
     * never-picked arena ranks first. Entries are not removed on delete or reload.
     */
    private final Map<String, Long> arenaLastUsed;
    /**
     * Not final because setupArenasFolder assigns it after construction starts.
     */
    private File arenasFolder;

    public ArenaManager(AzDuels plugin) {
        this.plugin = plugin;
        this.arenas = new ConcurrentHashMap<>();
        this.arenaLastUsed = new ConcurrentHashMap<>();

        // The folder must be set before loadArenas, which dereferences arenasFolder without a null
        // check.
        try {
            setupArenasFolder();
            loadArenas();
            plugin.getLogger().info("ArenaManager initialized successfully with " + arenas.size() + " arenas");
        } catch (Exception e) {
            plugin.getLogger().severe("[ARENA MANAGER ERROR] Failed to initialize ArenaManager: " + e.getMessage());
            e.printStackTrace();
            // Failures are logged, not rethrown
        }
    }

    private void setupArenasFolder() {
        try {
            // Assigned before any check, so the field is non-null even when creation or access
            // checks fail below.
            arenasFolder = new File(plugin.getDataFolder(), "Arenas");
            if (!arenasFolder.exists()) {
                boolean created = arenasFolder.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create arenas directory: " + arenasFolder.getAbsolutePath());
                }
                plugin.getLogger().info("Created arenas directory: " + arenasFolder.getAbsolutePath());
            }

            // Verify directory is accessible
            if (!arenasFolder.canRead()) {
                throw new IOException("Cannot read from arenas directory: " + arenasFolder.getAbsolutePath());
            }

            if (!arenasFolder.canWrite()) {
                throw new IOException("Cannot write to arenas directory: " + arenasFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[ARENA FOLDER ERROR] " + e.getMessage());
            // Wrapped so the constructor's catch sees one failure and skips loading.
            throw new RuntimeException("Failed to setup arenas folder", e);
        }
    }

    private void loadArenas() {
        // Clearing first makes a reload drop arenas whose files are gone; between this clear and
        // the puts below, other callers see a partial map.
        arenas.clear();
        int loadedCount = 0;
        int errorCount = 0;

        if (!arenasFolder.exists()) {
            plugin.getLogger().info("Arenas folder does not exist, starting with empty arena list");
            return;
        }

        try {
            // Load flat .yml files
            File[] arenaFiles = arenasFolder.listFiles((dir, name) -> name.endsWith(".yml"));
            // listFiles returns null when the path is not a readable directory, which skips this
            // pass without an error count.
            if (arenaFiles != null) {
                for (File arenaFile : arenaFiles) {
                    try {
                        // Validate file before loading
                        if (!arenaFile.canRead()) {
                            plugin.getLogger().warning("[ARENA LOAD] Cannot read arena file: " + arenaFile.getName());
                            errorCount++;
                            continue;
                        }

                        // Zero-length files are counted as errors and never handed to the parser.
                        if (arenaFile.length() == 0) {
                            plugin.getLogger().warning("[ARENA LOAD] Empty arena file detected: " + arenaFile.getName());
                            errorCount++;
                            continue;
                        }

                        Arena arena = Arena.loadFromFile(arenaFile);
                        // Arenas without a name are rejected. A duplicate name silently replaces
                        // the earlier entry but still adds to loadedCount: two flat files both
                        // naming "pit" report 2 loaded and leave 1 in the map.
                        if (arena != null && arena.getName() != null && !arena.getName().isEmpty()) {
                            arenas.put(arena.getName(), arena);
                            loadedCount++;
                            plugin.getLogger().info("Loaded arena: " + arena.getName() + " from " + arenaFile.getName());
                        } else {
                            plugin.getLogger().warning("[ARENA LOAD] Invalid arena data in file: " + arenaFile.getName());
                            errorCount++;
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[ARENA LOAD ERROR] Failed to load arena from file: " + arenaFile.getName() + " - " + e.getMessage());
                        errorCount++;
                        // Don't stop loading other arenas
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Load folder structure (<name>/arena.yml)
            File[] arenaFolders = arenasFolder.listFiles(File::isDirectory);
            if (arenaFolders != null) {
                for (File arenaFolder : arenaFolders) {
                    // The subfolder's name only locates the file; the map key still comes from the
                    // arena data.
                    File arenaFile = new File(arenaFolder, "arena.yml");
                    if (arenaFile.exists()) {
                        try {
                            // Validate folder structure
                            if (!arenaFile.canRead()) {
                                plugin.getLogger().warning("[ARENA LOAD] Cannot read arena file: " + arenaFile.getAbsolutePath());
                                errorCount++;
                                continue;
                            }

                            if (arenaFile.length() == 0) {
                                plugin.getLogger().warning("[ARENA LOAD] Empty arena file detected: " + arenaFile.getAbsolutePath());
                                errorCount++;
                                continue;
                            }

                            Arena arena = Arena.loadFromFile(arenaFile);
                            if (arena != null && arena.getName() != null && !arena.getName().isEmpty()) {
                                arenas.put(arena.getName(), arena);
                                loadedCount++;
                                plugin.getLogger().info("Loaded arena: " + arena.getName() + " from folder " + arenaFolder.getName());
                            } else {
                                plugin.getLogger().warning("[ARENA LOAD] Invalid arena data in folder: " + arenaFolder.getName());
                                errorCount++;
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("[ARENA LOAD ERROR] Failed to load arena from folder: " + arenaFolder.getName() + " - " + e.getMessage());
                            errorCount++;
                            // Don't stop loading other arenas
                            if (plugin.getConfig().getBoolean("debug", false)) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any subfolder without arena.yml, including unrelated folders, adds to
                        // the error count.
                        plugin.getLogger().warning("[ARENA LOAD] Arena folder missing arena.yml file: " + arenaFolder.getName());
                        errorCount++;
                    }
                }
            }

            // Summary
            if (errorCount > 0) {
                plugin.getLogger().warning("[ARENA LOAD SUMMARY] Loaded " + loadedCount + " arenas successfully, " + errorCount + " errors encountered");
            } else {
                plugin.getLogger().info("[ARENA LOAD SUMMARY] Successfully loaded " + loadedCount + " duel arenas");
            }

        } catch (Exception e) {
            // Reached only by failures outside the per-file catches; arenas put before the failure
            // stay in the map.
            plugin.getLogger().severe("[ARENA LOAD CRITICAL] Critical error during arena loading: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // Don't rethrow - keep whatever was loaded so far
        }
    }

    /**
     * Adds an arena and saves it to disk.
     */
    public void addArena(Arena arena) {
        // Unlike loading, an empty name is accepted here.
        if (arena != null && arena.getName() != null) {
            // Put before saving, so the arena stays in memory even when the save fails and returns
            // false.
            arenas.put(arena.getName(), arena);
            if (saveArena(arena)) {
                plugin.getLogger().info("Added and saved arena: " + arena.getName());
            }
        } else {
            plugin.getLogger().warning("Cannot add null arena or arena with null name");
        }
    }

    /**
     * Always writes "<name>/arena.yml", even for an arena loaded from a flat file. After the next
     * load the folder copy wins. Saving an arena that is not in the map adds it. Only IOException
     * is caught here, and gives false; other exceptions reach the caller.
     */
    public boolean saveArena(Arena arena) {
        if (arena != null && arena.getName() != null) {
            try {
                // Ensure arenas folder exists
                if (!arenasFolder.exists()) {
                    // The mkdirs result is ignored here and for the arena folder below.
                    arenasFolder.mkdirs();
                }

                // Create folder for this arena
                File arenaFolder = new File(arenasFolder, arena.getName());
                // The arena name is used as the folder name without change.
                if (!arenaFolder.exists()) {
                    arenaFolder.mkdirs();
                }

                // Save arena to arena.yml in its folder
                File arenaFile = new File(arenaFolder, "arena.yml");
                arena.saveToFile(arenaFile);

                // Update memory cache
                arenas.put(arena.getName(), arena);

                plugin.getLogger().info("Arena '" + arena.getName() + "' saved successfully in folder structure.");
                return true;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save arena '" + arena.getName() + "' to file!");
                e.printStackTrace();
            }
        } else {
            plugin.getLogger().warning("Cannot save null arena or arena with null name");
        }
        return false;
    }

    public void saveAllArenas() {
        plugin.getLogger().info("Saving all arenas to disk...");
        int saved = 0;
        // ConcurrentHashMap iterators tolerate saveArena putting the same keys during the loop, so
        // no ConcurrentModificationException.
        for (Arena arena : arenas.values()) {
            try {
                if (saveArena(arena)) {
                    saved++;
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to save arena during bulk save: " + arena.getName());
                e.printStackTrace();
            }
        }
        plugin.getLogger().info("Saved " + saved + " arenas to disk.");
    }

    /**
     * Works only for names in the map. Deletes both the folder and the flat file, so neither
     * loads the arena again. The map entry is removed only when a delete succeeds.
     */
    public boolean deleteArena(String name) {
        // Files are located from the given name, which must match the map key exactly.
        Arena arena = arenas.get(name);
        if (arena != null) {
            boolean deleted = false;
            // Delete the arena folder structure
            File arenaFolder = new File(arenasFolder, name);
            if (arenaFolder.exists() && arenaFolder.isDirectory()) {
                // deleteFolder reports only whether the top folder itself was removed.
                if (deleteFolder(arenaFolder)) {
                    deleted = true;
                    plugin.getLogger().info("Arena '" + name + "' folder deleted successfully.");
                }
            }

            // Also check for flat .yml file
            File arenaFile = new File(arenasFolder, name + ".yml");
            if (arenaFile.exists()) {
                if (arenaFile.delete()) {
                    deleted = true;
                    plugin.getLogger().info("Arena '" + name + "' file deleted successfully.");
                }
            }

            // If neither the folder nor the flat file existed, or both deletes failed, the arena
            // stays in the map and false is returned.
            if (deleted) {
                arenas.remove(name);
                return true;
            }

            plugin.getLogger().severe("Could not delete arena: " + name);
        }
        return false;
    }

    /**
     * Child delete results are ignored, but the final folder.delete fails while any child remains,
     * so the result reflects the whole tree.
     */
    private boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        return folder.delete();
    }

    /**
     * Returns null only when no arena is both ready and enabled. With every such arena occupied it
     * still returns one, so callers must check isOccupied themselves.
     */
    public Arena getAvailableArena() {
        List<Arena> availableArenas = new ArrayList<>();
        List<Arena> occupiedArenas = new ArrayList<>();

        for (Arena arena : arenas.values()) {
            if (arena.isReady() && arena.isEnabled()) {
                if (!arena.isOccupied()) {
                    availableArenas.add(arena);
                } else {
                    occupiedArenas.add(arena);
                }
            }
        }

        if (!availableArenas.isEmpty()) {
            // Simple round-robin: pick the least recently used arena
            Arena selectedArena = getLeastRecentlyUsedArena(availableArenas);
            // The time is stamped on selection, not on occupy, so two quick calls go to different
            // free arenas even before either is occupied.
            updateArenaUsage(selectedArena);
            return selectedArena;
        }

        // If no available arenas, return the least recently used occupied arena
        if (!occupiedArenas.isEmpty()) {
            Arena selectedArena = getLeastRecentlyUsedArena(occupiedArenas);
            updateArenaUsage(selectedArena);
            return selectedArena;
        }

        return null;
    }

    private Arena getLeastRecentlyUsedArena(List<Arena> arenas) {
        Arena leastRecentlyUsed = null;
        long oldestTime = Long.MAX_VALUE;

        for (Arena arena : arenas) {
            long lastUsed = arenaLastUsed.getOrDefault(arena.getName(), 0L);
            // Strict less-than keeps the first of equal timestamps, and ConcurrentHashMap gives no
            // insertion order, so ties among never-used arenas resolve in hash order. Example: A
            // unused (0) and B used at 1700 give A.
            if (lastUsed < oldestTime) {
                oldestTime = lastUsed;
                leastRecentlyUsed = arena;
            }
        }

        // For a non-empty list the first element always has a time below Long.MAX_VALUE, so the
        // fallback is only reached with an empty list, where get(0) throws; both callers check
        // isEmpty first.
        return leastRecentlyUsed != null ? leastRecentlyUsed : arenas.get(0);
    }

    private void updateArenaUsage(Arena arena) {
        arenaLastUsed.put(arena.getName(), System.currentTimeMillis());
    }

    /**
     * The first two passes return the first match in map order and do not update arenaLastUsed;
     * only the last fallback does, and it may return an arena bound to a different kit or to none.
     */
    public Arena getAvailableArenaWithKit(String kitName) {
        if (kitName == null) {
            return getAvailableArena();
        }

        // First priority: get any non-occupied arena that matches the kit name
        for (Arena arena : arenas.values()) {
            if (!arena.isOccupied() && arena.isReady() && arena.isEnabled() && kitName.equals(arena.getBoundKit())) {
                return arena;
            }
        }

        // Second priority: any ready, enabled arena bound to the kit, even if occupied
        for (Arena arena : arenas.values()) {
            // This pass can return an occupied arena even when a free arena bound to another kit
            // exists.
            if (arena.isReady() && arena.isEnabled() && kitName.equals(arena.getBoundKit())) {
                return arena;
            }
        }

        // Third priority: fallback to any available arena
        return getAvailableArena();
    }

    public List<Arena> getArenasWithKit(String kitName) {
        List<Arena> result = new ArrayList<>();

        // Return an empty list when no kit is given
        if (kitName == null) {
            return result;
        }

        for (Arena arena : arenas.values()) {
            // Matches the kit regardless of ready, enabled or occupied state.
            if (kitName.equals(arena.getBoundKit())) {
                result.add(arena);
            }
        }

        return result;
    }

    // Direct arena lookup
    public Arena getArena(String name) {
        return arenas.get(name);
    }

    // Get all arenas
    public Collection<Arena> getAllArenas() {
        // A new list, so callers can iterate while the map changes; the Arena objects themselves
        // are shared.
        return new ArrayList<>(arenas.values());
    }

    // Get all arenas (alias for getAllArenas)
    public Collection<Arena> getArenas() {
        return new ArrayList<>(arenas.values());
    }

    // Get arena names
    public Set<String> getArenaNames() {
        // A snapshot of the names at call time.
        return new HashSet<>(arenas.keySet());
    }

    // Arena state management
    public void occupyArena(Arena arena) {
        // Only the arena's flag changes; selection times are untouched and nothing is saved.
        arena.setOccupied(true);
    }

    public void freeArena(Arena arena) {
        arena.setOccupied(false);
    }

    public void freeAllArenas() {
        for (Arena arena : arenas.values()) {
            arena.setOccupied(false);
        }
    }

    // Statistics
    public int getAvailableArenaCount() {
        // Unlike getAvailableArena this ignores isEnabled, so the count can exceed the arenas that
        // selection would actually choose from.
        return (int) arenas.values().stream()
                .filter(arena -> !arena.isOccupied() && arena.isReady())
                .count();
    }

    public int getTotalArenaCount() {
        return arenas.size();
    }

    public int getReadyArenaCount() {
        return (int) arenas.values().stream()
                .filter(Arena::isReady)
                .count();
    }

    public boolean hasArenas() {
        return !arenas.isEmpty();
    }

    public boolean hasReadyArenas() {
        return arenas.values().stream().anyMatch(Arena::isReady);
    }

    // Reload arenas from disk
    public void reloadArenas() {
        // A full reload through loadArenas; selection times in arenaLastUsed survive it.
        loadArenas();
    }

    // Arena protection methods
    public boolean setArenaProtection(String arenaName, boolean protection) {
        // Returns false for an unknown name or a failed save. The change is saved to disk right away.
        Arena arena = arenas.get(arenaName);
        if (arena == null) return false;

        // The flag is changed in memory first and stays changed even when the save fails.
        arena.setProtected(protection);
        return saveArena(arena); // Save changes
    }

    public boolean setArenaProtectionMaterial(String arenaName, Material material) {
        Arena arena = arenas.get(arenaName);
        if (arena == null) return false;

        // As with protection, the material stays set in memory even if saveArena returns false.
        arena.setProtectionMaterial(material);
        return saveArena(arena); // Save changes
    }
}
