// Stand-in for the Bukkit API's org.bukkit.block.Block: one cell of a world's block map.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData(Material.AIR);
    private final String[] lines = {"", "", "", ""};

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        this.data = new BlockData(type);
    }

    public BlockData getBlockData() { return data; }

    public void setBlockData(BlockData data) {
        this.data = data;
        this.type = data.getMaterial();
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    /** A snapshot of this block; for a sign it carries the lines, written back by update(). */
    public BlockState getState() {
        // Only a material whose name contains SIGN gets a state subclass here; Bukkit also gives
        // its own state types for other tile blocks, such as chests.
        return type.name().contains("SIGN") ? new Sign(this, lines) : new BlockState(this);
    }

    void writeLines(String[] newLines) {
        System.arraycopy(newLines, 0, lines, 0, 4);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + type + "}";
    }
}
