// Stand-in for the Bukkit API's org.bukkit.Chunk: a 16x16 column of a world's block map.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    /** The block states of the signs set in this chunk. */
    public BlockState[] getTileEntities() {
        List<BlockState> states = new ArrayList<>();
        for (Block b : world.getSetBlocks()) {
            if (b.getX() >> 4 == x && b.getZ() >> 4 == z && b.getType().name().endsWith("SIGN")) {
                states.add(b.getState());
            }
        }
        return states.toArray(new BlockState[0]);
    }
}
