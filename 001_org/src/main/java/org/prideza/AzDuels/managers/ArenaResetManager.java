/*
 * Copies every block in the box between two corners into an ArenaSnapshot, writes it to a file in
 * a snapshots folder, and records in a YAML file which snapshot file belongs to which arena name.
 * A reset looks up that binding and takes the snapshot from an in-memory cache, or reads it from
 * disk and caches it. It then writes each stored block back into the named world, either on the
 * calling thread or, in the async variant, loading on a worker thread and writing blocks in a
 * main-thread task. Both paths share the bindings map and the snapshot cache, which is keyed by
 * file name rather than arena name. Bindings are read once, in the constructor.
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.WorldInfo;
import org.prideza.AzDuels.AzDuels;

public class ArenaResetManager {

    private final AzDuels plugin;
    /**
     * Snapshot files are always resolved against this folder by bare file name, both when saving
     * and when loading.
     */
    private final File snapshotsFolder;
    private final File bindingsFile;
    private final Map<String, String> arenaBindings; // arena name -> snapshot file name
    private final Map<String, ArenaSnapshot> loadedSnapshots; // cached snapshots

    /**
     * Creates the snapshots folder and fills the bindings from disk, so hasSnapshot and the resets
     * see saved arenas straight after construction.
     */
    public ArenaResetManager(AzDuels plugin) {
        this.plugin = plugin;
        this.snapshotsFolder = new File(plugin.getDataFolder(), "snapshots");
        this.snapshotsFolder.mkdirs();
        this.bindingsFile = new File(plugin.getDataFolder(), "arena-bindings.yml");
        // Concurrent maps, because resetArenaAsync reads the bindings and writes the cache from a
        // scheduler worker thread while main-thread calls may use them too.
        this.arenaBindings = new ConcurrentHashMap<>();
        this.loadedSnapshots = new ConcurrentHashMap<>();

        // Load arena bindings
        loadArenaBindings();
    }

    /**
     * Save arena snapshot to file and bind it to the arena
     */
    public boolean saveArenaSnapshot(String arenaName, Location corner1, Location corner2) {
        plugin.getLogger().info("[ArenaReset] Starting snapshot save for arena: " + arenaName);

        // Null corners are refused before any world access, with false and nothing written.
        if (corner1 == null || corner2 == null) {
            plugin.getLogger().severe("[ArenaReset] Cannot save snapshot - corners are null for arena: " + arenaName);
            return false;
        }

        // Both corners must share one world, because the capture reads every block from corner1's
        // world only.
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            plugin.getLogger().severe("[ArenaReset] Cannot save snapshot - corners are in different worlds for arena: " + arenaName);
            return false;
        }

        // Any exception from the capture, the folder check, the file write or the binding save
        // lands in the catch below and gives false.
        try {
            // Capture the arena snapshot
            ArenaSnapshot snapshot = captureArenaSnapshot(corner1, corner2);

            // Snapshot file is named after the arena
            // The binding stores only this bare file name, which is later resolved against the
            // snapshots folder. Despite the .schem suffix, the file holds Java serialization.
            String fileName = arenaName + ".schem";
            File snapshotFile = new File(snapshotsFolder, fileName);
            // Canonical paths resolve parts such as '..', so an arena name that would place the
            // file outside the snapshots folder, or on the folder itself, returns false before
            // anything is written.
            if (!isInsideSnapshotsFolder(snapshotFile)) {
                plugin.getLogger().severe("[ArenaReset] Cannot save snapshot - invalid arena name: " + arenaName);
                return false;
            }

            // The binding changes only after the file write returns, so a failed write leaves the
            // old binding. The new snapshot then replaces any one cached under this file name.
            plugin.getLogger().info("[ArenaReset] Captured " + snapshot.getBlockCount() + " blocks for arena: " + arenaName);

            // Save to file
            saveSnapshotToFile(snapshot, snapshotFile);

            // Bind arena to snapshot
            bindArenaToSnapshot(arenaName, fileName);
            // The cache is updated only after bindArenaToSnapshot returns, so if the bindings
            // write throws, the cache stays as it was even though the file on disk already holds
            // the new blocks.
            loadedSnapshots.put(fileName, snapshot);

            plugin.getLogger().info("[ArenaReset] Successfully saved and bound snapshot for arena: " + arenaName + " (" + snapshot.getBlockCount() + " blocks)");
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[ArenaReset] Failed to save snapshot for arena: " + arenaName, e);
            return false;
        }
    }

    /**
     * Reset arena using saved snapshot (synchronous - use for duel resets)
     */
    public void resetArenaInstantly(String arenaName) {
        // Loading and restoring both run on the calling thread; the async variant notes that block
        // changes must be made on the main thread.
        plugin.getLogger().info("[ArenaReset] ========== INSTANT ARENA RESET START ===========");
        plugin.getLogger().info("[ArenaReset] Target Arena: " + arenaName);
        plugin.getLogger().info("[ArenaReset] Reset Type: INSTANT (Synchronous)");
        plugin.getLogger().info("[ArenaReset] Trigger: Duel/Round completion");

        // Check if arena has a binding
        String snapshotFileName = arenaBindings.get(arenaName);
        // No binding means no snapshot was saved for this name, or it was deleted; the world is
        // left untouched and the bound names are logged to help spot a typo.
        if (snapshotFileName == null) {
            plugin.getLogger().warning("[ArenaReset] ❌ RESET FAILED - No snapshot bound to arena: " + arenaName);
            plugin.getLogger().warning("[ArenaReset] Available bindings: " + arenaBindings.keySet());
            return;
        }
        plugin.getLogger().info("[ArenaReset] ✓ Found snapshot binding: " + snapshotFileName);

        // Get or load snapshot
        ArenaSnapshot snapshot = loadedSnapshots.get(snapshotFileName);
        // On a cache miss the snapshot is read from disk here and kept for later resets of any
        // arena bound to the same file.
        if (snapshot == null) {
            plugin.getLogger().info("[ArenaReset] Snapshot not in cache, loading from disk...");

            // Load snapshot from file
            File snapshotFile = new File(snapshotsFolder, snapshotFileName);
            // A binding can remain after its file is gone; the reset then stops without changing
            // the cache or the binding.
            if (!snapshotFile.exists()) {
                plugin.getLogger().severe("[ArenaReset] ❌ RESET FAILED - Snapshot file not found: " + snapshotFile.getPath());
                return;
            }
            plugin.getLogger().info("[ArenaReset] Snapshot file size: " + snapshotFile.length() + " bytes");

            try {
                long loadStart = System.currentTimeMillis();
                snapshot = loadSnapshotFromFile(snapshotFile);
                long loadDuration = System.currentTimeMillis() - loadStart;
                // Cached only after a successful read, so a file that fails to load is tried again
                // on every later reset.
                loadedSnapshots.put(snapshotFileName, snapshot);
                plugin.getLogger().info("[ArenaReset] ✓ Loaded snapshot from file in " + loadDuration + "ms: " + snapshotFileName +
                        " (" + snapshot.getBlockCount() + " blocks)");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "[ArenaReset] ❌ RESET FAILED - Failed to load snapshot: " + snapshotFileName, e);
                return;
            }
        } else {
            plugin.getLogger().info("[ArenaReset] ✓ Using cached snapshot: " + snapshotFileName +
                    " (" + snapshot.getBlockCount() + " blocks)");
        }

        // Apply snapshot synchronously
        plugin.getLogger().info("[ArenaReset] Starting block restoration...");
        long startTime = System.currentTimeMillis();
        // The returned count covers only blocks set without error; null entries and failed blocks
        // are not included.
        int blocksRestored = applySnapshotSync(snapshot);
        long duration = System.currentTimeMillis() - startTime;

        plugin.getLogger().info("[ArenaReset] ✅ INSTANT RESET COMPLETED for arena: " + arenaName);
        plugin.getLogger().info("[ArenaReset] Performance: " + blocksRestored + " blocks restored in " + duration + "ms");
        // The guard keeps the division off zero, so a reset under 1 ms logs 0. For example, 5000
        // blocks in 250 ms gives 5000 * 1000 / 250 = 20000 blocks/second.
        plugin.getLogger().info("[ArenaReset] Speed: " + (blocksRestored > 0 && duration > 0L ? (blocksRestored * 1000 / duration) : 0L) + " blocks/second");
        plugin.getLogger().info("[ArenaReset] ========== INSTANT ARENA RESET END ===========");
    }

    /**
     * Reset arena using saved snapshot (snapshot loading runs async)
     */
    public void resetArenaAsync(String arenaName) {
        plugin.getLogger().info("[ArenaReset] Starting ASYNC reset for arena: " + arenaName);
        // The binding lookup, file read and deserialization run on a worker thread, so a slow disk
        // read does not hold up the server; the method returns before any of it runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
        // Check if arena has a binding
        String snapshotFileName = arenaBindings.get(arenaName);
        // Failures here are only logged: the caller has already returned and gets no result.
        if (snapshotFileName == null) {
            plugin.getLogger().warning("[ArenaReset] No snapshot bound to arena: " + arenaName + " - cannot reset");
            return;
        }

        // Get or load snapshot
        ArenaSnapshot snapshot = loadedSnapshots.get(snapshotFileName);
        if (snapshot == null) {
            // Load snapshot from file
            File snapshotFile = new File(snapshotsFolder, snapshotFileName);
            if (!snapshotFile.exists()) {
                plugin.getLogger().severe("[ArenaReset] Snapshot file not found: " + snapshotFile.getPath());
                return;
            }

            try {
                snapshot = loadSnapshotFromFile(snapshotFile);
                // This cache write happens on the worker thread.
                loadedSnapshots.put(snapshotFileName, snapshot);
                plugin.getLogger().info("[ArenaReset] Loaded snapshot from file: " + snapshotFileName + " (" + snapshot.getBlockCount() + " blocks)");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "[ArenaReset] Failed to load snapshot: " + snapshotFileName, e);
                return;
            }
        }

        // Apply snapshot synchronously (block changes must be on main thread)
        ArenaSnapshot finalSnapshot = snapshot;
        // Block writes are handed back to the main thread as a scheduled task. finalSnapshot
        // exists because a lambda can capture only an effectively final local.
        Bukkit.getScheduler().runTask(plugin, () -> {
            long startTime = System.currentTimeMillis();
            int blocksRestored = applySnapshotSync(finalSnapshot);
            long duration = System.currentTimeMillis() - startTime;

            plugin.getLogger().info("[ArenaReset] ASYNC reset completed for arena: " + arenaName +
                    " - Restored " + blocksRestored + " blocks in " + duration + "ms");
        });
        });
    }

    /**
     * Capture arena snapshot from the world
     */
    private ArenaSnapshot captureArenaSnapshot(Location corner1, Location corner2) {
        plugin.getLogger().info("[ArenaReset] Capturing snapshot from " + formatLocation(corner1) + " to " + formatLocation(corner2));

        // Only corner1's world is used; saveArenaSnapshot has already checked that corner2 is in
        // the same one.
        World world = corner1.getWorld();
        // Min and max put the corners in order, so either corner may be the higher one. Bounds are
        // inclusive: corners at x 3 and 5 cover x 3, 4 and 5.
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minY = Math.min(corner1.getBlockY(), corner2.getBlockY());
        int maxY = Math.max(corner1.getBlockY(), corner2.getBlockY());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());

        // The snapshot keeps the world name and the min corner, which applySnapshotSync adds back
        // to each stored offset.
        ArenaSnapshot snapshot = new ArenaSnapshot(world.getName(), minX, minY, minZ, maxX, maxY, maxZ);

        int blockCount = 0;
        // Each block is stored at its offset from the min corner, so offset (0,0,0) is the min
        // corner and the largest offset is (maxX-minX, maxY-minY, maxZ-minZ).
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Both the material and the full block-data string are stored, so states such
                    // as facing are restored, not only the block type.
                    snapshot.setBlock(x - minX, y - minY, z - minZ, block.getType(), block.getBlockData().getAsString());
                    // The count is the box volume, for example 10 * 5 * 10 = 500 for corners 0,0,0
                    // and 9,4,9.
                    blockCount++;
                }
            }
        }

        plugin.getLogger().info("[ArenaReset] Captured " + blockCount + " blocks in snapshot");
        return snapshot;
    }

    /**
     * Apply snapshot to the world synchronously (instant restoration)
     */
    private int applySnapshotSync(ArenaSnapshot snapshot) {
        plugin.getLogger().info("[ArenaReset] --- Block Restoration Process ---");
        plugin.getLogger().info("[ArenaReset] World: " + snapshot.getWorldName());
        plugin.getLogger().info("[ArenaReset] Total blocks to restore: " + snapshot.getBlockCount());
        plugin.getLogger().info("[ArenaReset] Area dimensions: " + snapshot.getWidth() + "x" + snapshot.getHeight() + "x" + snapshot.getLength());
        plugin.getLogger().info("[ArenaReset] Origin coordinates: (" + snapshot.getMinX() + ", " + snapshot.getMinY() + ", " + snapshot.getMinZ() + ")");

        // The world is found by its stored name at restore time; if no loaded world has that name,
        // nothing is changed and 0 is returned.
        World world = Bukkit.getWorld(snapshot.getWorldName());
        if (world == null) {
            plugin.getLogger().severe("[ArenaReset] ❌ World not found: " + snapshot.getWorldName());
            plugin.getLogger().severe("[ArenaReset] Available worlds: " + Arrays.toString(Bukkit.getWorlds().stream().map(WorldInfo::getName).toArray()));
            return 0;
        }
        plugin.getLogger().info("[ArenaReset] ✓ Target world found: " + world.getName());

        int blocksRestored = 0;
        int blocksSkipped = 0;
        int blockErrors = 0;
        int minX = snapshot.getMinX();
        int minY = snapshot.getMinY();
        int minZ = snapshot.getMinZ();

        long progressStart = System.currentTimeMillis();
        // The full box volume, used only to pace the progress log below.
        int totalBlocks = snapshot.getWidth() * snapshot.getHeight() * snapshot.getLength();
        int processedBlocks = 0;

        // Walks the same offsets the capture stored and adds the origin to get world coordinates.
        for (int x = 0; x < snapshot.getWidth(); x++) {
            for (int y = 0; y < snapshot.getHeight(); y++) {
                for (int z = 0; z < snapshot.getLength(); z++) {
                    processedBlocks++;

                    // Get block data from snapshot
                    ArenaSnapshot.BlockInfo blockInfo = snapshot.getBlock(x, y, z);
                    // A null entry is counted as skipped, and that world block keeps its current
                    // state.
                    if (blockInfo == null) {
                        blocksSkipped++;
                    } else {
                        // Calculate world coordinates
                        Block block = world.getBlockAt(minX + x, minY + y, minZ + z);

                        try {
                            // Set material type
                            block.setType(blockInfo.getMaterial());

                            // Apply block data if available
                            if (blockInfo.getBlockData() != null) {
                                BlockData blockData = Bukkit.createBlockData(blockInfo.getBlockData());
                                block.setBlockData(blockData);
                            }

                            blocksRestored++;

                        } catch (Exception e) {
                            blockErrors++;
                            if (blockErrors <= 5) { // Only log first 5 errors to avoid spam
                                plugin.getLogger().warning("[ArenaReset] Block restoration error at (" +
                                        (minX + x) + "," + (minY + y) + "," + (minZ + z) +
                                        "): " + e.getMessage());
                            }
                        }
                    }

                    // Progress logging for large arenas
                    if (totalBlocks > 1000 && processedBlocks % (totalBlocks / 4) == 0) {
                        // Progress is logged every quarter of the volume: with 4000 blocks the
                        // step is 1000, giving lines at 25, 50, 75 and 100%. Boxes of 1000 blocks
                        // or fewer log no progress.
                        int progress = (processedBlocks * 100) / totalBlocks;
                        long elapsed = System.currentTimeMillis() - progressStart;
                        plugin.getLogger().info("[ArenaReset] Progress: " + progress + "% (" +
                                processedBlocks + "/" + totalBlocks + ") - " + elapsed + "ms elapsed");
                    }
                }
            }
        }

        plugin.getLogger().info("[ArenaReset] --- Restoration Summary ---");
        plugin.getLogger().info("[ArenaReset] ✅ Blocks restored: " + blocksRestored);
        plugin.getLogger().info("[ArenaReset] ⏭️ Blocks skipped: " + blocksSkipped);
        if (blockErrors > 0) {
            plugin.getLogger().warning("[ArenaReset] ⚠️ Block errors: " + blockErrors + (blockErrors > 5 ? " (only first 5 logged)" : ""));
        }
        // The rate counts only blocks that were attempted, and Math.max keeps the divisor at least
        // 1. For example, 990 restored with 10 errors gives 99000 / 1000 = 99%.
        plugin.getLogger().info("[ArenaReset] 📊 Success rate: " + (blocksRestored * 100 / Math.max(1, blocksRestored + blockErrors)) + "%");
        return blocksRestored;
    }

    /**
     * Save snapshot to file
     */
    private void saveSnapshotToFile(ArenaSnapshot snapshot, File file) throws IOException {
        plugin.getLogger().info("[ArenaReset] Saving snapshot to file: " + file.getPath());

        // Any existing file with this name is overwritten. Try-with-resources closes the stream
        // even if writeObject throws, and the IOException reaches saveArenaSnapshot's catch.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(snapshot);
        }

        // Read after the stream is closed, so the length shows the finished file.
        plugin.getLogger().info("[ArenaReset] Snapshot saved successfully: " + file.getName() + " (" + file.length() + " bytes)");
    }

    /**
     * Check that a file resolves to a location within the snapshots folder
     */
    private boolean isInsideSnapshotsFolder(File file) throws IOException {
        // Path.startsWith compares whole name parts, so a sibling folder such as 'snapshots2' is
        // not treated as inside 'snapshots'. getCanonicalFile may throw IOException, which the
        // caller's catch turns into false.
        return file.getCanonicalFile().toPath().startsWith(snapshotsFolder.getCanonicalFile().toPath())
                && !file.getCanonicalFile().equals(snapshotsFolder.getCanonicalFile());
    }

    /**
     * Load snapshot from file
     */
    private ArenaSnapshot loadSnapshotFromFile(File file) throws IOException, ClassNotFoundException {
        plugin.getLogger().info("[ArenaReset] Loading snapshot from file: " + file.getPath());

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // If the file holds some other type, the cast throws ClassCastException; both reset
            // paths catch Exception and stop the reset.
            ArenaSnapshot snapshot = (ArenaSnapshot) ois.readObject();

            plugin.getLogger().info("[ArenaReset] Snapshot loaded successfully: " + file.getName() + " (" + snapshot.getBlockCount() + " blocks)");
            return snapshot;
        }
    }

    /**
     * Bind arena to snapshot file
     */
    private void bindArenaToSnapshot(String arenaName, String snapshotFileName) throws IOException {
        plugin.getLogger().info("[ArenaReset] Binding arena '" + arenaName + "' to snapshot '" + snapshotFileName + "'");
        // Rebinding an arena replaces its old file name, and the whole map is rewritten to disk
        // each time; a failed write fails the snapshot save.
        arenaBindings.put(arenaName, snapshotFileName);
        if (!saveArenaBindings()) {
            throw new IOException("Could not save arena bindings");
        }
        plugin.getLogger().info("[ArenaReset] Arena binding saved successfully");
    }

    /**
     * Drop an arena's snapshot binding and its file
     */
    public boolean deleteSnapshot(String arenaName) {
        // remove returns the old file name in one step, so an unknown arena gives false without
        // touching disk.
        String snapshotFileName = arenaBindings.remove(arenaName);
        if (snapshotFileName == null) {
            return false;
        }
        // The cache entry is dropped by file name, so a later reset cannot restore blocks from a
        // deleted snapshot.
        loadedSnapshots.remove(snapshotFileName);
        // True only means a binding existed; the results of the file delete and the bindings write
        // do not change it.
        new File(snapshotsFolder, snapshotFileName).delete();
        saveArenaBindings();
        return true;
    }

    /**
     * Load arena bindings from file
     */
    private void loadArenaBindings() {
        // With no file yet, the bindings stay empty and every reset reports no binding.
        if (!bindingsFile.exists()) {
            return; // No bindings file yet
        }

        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(bindingsFile);

            // Keys are read at every depth, since an arena name with a dot is saved as a nested
            // section; only text values are bindings.
            for (String arenaName : config.getKeys(true)) {
                String snapshotFileName = config.getString(arenaName);
                // For example, 'a.b' bound to 'a.b.schem' is saved as section a with key b.
                // getKeys(true) yields 'a' and 'a.b', and only 'a.b' holds a string, so it is
                // bound under the full dotted name.
                if (config.isString(arenaName)) {
                    arenaBindings.put(arenaName, snapshotFileName);
                }
            }

        } catch (Exception e) {
            // The constructor still finishes, with whatever bindings were read before the failure.
            plugin.getLogger().log(Level.SEVERE, "[ArenaReset] Failed to load arena bindings", e);
        }
    }

    /**
     * Save arena bindings to file
     */
    private boolean saveArenaBindings() {
        try {
            // A fresh config is built from the whole map each time, so arenas removed from the map
            // also disappear from the file.
            FileConfiguration config = new YamlConfiguration();

            for (Map.Entry<String, String> entry : arenaBindings.entrySet()) {
                // config.set treats a dot as a path separator, so an arena name containing '.' is
                // written as a nested section, which loadArenaBindings reads back.
                config.set(entry.getKey(), entry.getValue());
            }

            // Write failures are logged, not thrown, and give false. The in-memory binding stays.
            config.save(bindingsFile);

            plugin.getLogger().info("[ArenaReset] Saved " + arenaBindings.size() + " arena bindings to file");
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[ArenaReset] Failed to save arena bindings", e);
            return false;
        }
    }

    /**
     * Check if arena has a saved snapshot
     */
    public boolean hasSnapshot(String arenaName) {
        boolean hasBinding = arenaBindings.containsKey(arenaName);
        // True needs both a binding and the file on disk. A binding whose file is missing gives
        // false, but the binding is kept.
        if (hasBinding) {
            String snapshotFileName = arenaBindings.get(arenaName);
            File snapshotFile = new File(snapshotsFolder, snapshotFileName);
            boolean fileExists = snapshotFile.exists();
            plugin.getLogger().info("[ArenaReset] Arena '" + arenaName + "' has binding: " + hasBinding + ", file exists: " + fileExists);
            return fileExists;
        }
        plugin.getLogger().info("[ArenaReset] Arena '" + arenaName + "' has no snapshot binding");
        return false;
    }

    /**
     * Get snapshots folder
     */
    public File getSnapshotsFolder() {
        return snapshotsFolder;
    }

    /**
     * Format location for logging
     */
    private String formatLocation(Location location) {
        return String.format("(%d, %d, %d)",
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Get a copy of the arena bindings
     */
    public Map<String, String> getArenaBindings() {
        // A HashMap copy: changing it does not change the live bindings.
        return new HashMap<>(arenaBindings);
    }

    /**
     * Clear loaded snapshots cache
     */
    public void clearCache() {
        // Later resets read each snapshot from disk again; bindings and files are kept.
        loadedSnapshots.clear();
        plugin.getLogger().info("[ArenaReset] Cleared snapshot cache");
    }
}
