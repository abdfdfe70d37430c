// Stand-in for the Bukkit API's org.bukkit.World: a named world with a block map (unset blocks are AIR)
// and a spawn.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public class World implements WorldInfo {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Map<Integer, Block>> blocks = new HashMap<>();
    private Location spawn;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(Location location) {
        spawn = location.clone();
        return true;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(key(x, z), k -> new HashMap<>())
                .computeIfAbsent(y, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location l) {
        return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /** The blocks whose type is not AIR. */
    public List<Block> getSetBlocks() {
        List<Block> set = new ArrayList<>();
        for (Map<Integer, Block> column : blocks.values()) {
            for (Block b : column.values()) {
                if (b.getType() != Material.AIR) set.add(b);
            }
        }
        return set;
    }

    /**
     * Here only chunks that hold a block other than AIR are listed, unlike Bukkit, which returns
     * the chunks the server has loaded.
     */
    public Chunk[] getLoadedChunks() {
        Set<Long> keys = new HashSet<>();
        List<Chunk> chunks = new ArrayList<>();
        for (Block b : getSetBlocks()) {
            if (keys.add(key(b.getX() >> 4, b.getZ() >> 4))) chunks.add(new Chunk(this, b.getX() >> 4, b.getZ() >> 4));
        }
        return chunks.toArray(new Chunk[0]);
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) list.add(p);
        }
        return list;
    }

    /**
     * Plays nothing in this stub, while Bukkit plays the sound to the players near the location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public Collection<Player> getNearbyPlayers(Location l, double r) {
        List<Player> list = new ArrayList<>();
        for (Player p : getPlayers()) {
            if (p.getLocation().distance(l) <= r) list.add(p);
        }
        return list;
    }
}
