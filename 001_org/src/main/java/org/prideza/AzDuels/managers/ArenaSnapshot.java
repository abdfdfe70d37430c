/*
 * Keeps one BlockInfo per cell of an inclusive box in a flat array. The constructor derives width,
 * height and length from the two corners, and setBlock and getBlock address a cell through index
 * by its offset from minX, minY and minZ. blockCount tracks how many distinct cells have been
 * filled.
 */
package org.prideza.AzDuels.managers;

import java.io.Serializable;

import org.bukkit.Material;

/**
 * The blocks of an arena's box, stored by offset from its minimum corner, written to disk with
 * Java serialization by ArenaResetManager.
 */
public class ArenaSnapshot implements Serializable {

    /**
     * Java serialization reads a saved snapshot back only if this value matches the loading class,
     * so it must change whenever the stored fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int width;
    private final int height;
    private final int length;
    private final BlockInfo[] blocks;
    private int blockCount;

    public ArenaSnapshot(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.worldName = worldName;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        // The corners are inclusive: minX 10 and maxX 12 give width 3.
        this.width = maxX - minX + 1;
        this.height = maxY - minY + 1;
        this.length = maxZ - minZ + 1;
        // The array size is the cell count, e.g. 3 × 2 × 4 = 24 slots, all null until set.
        this.blocks = new BlockInfo[width * height * length];
    }

    private int index(int x, int y, int z) {
        // The layout is x-major, then y, then z. With height 2 and length 4, cell (1,1,3) maps to
        // (1*2+1)*4+3 = 15, and the last cell (2,1,3) maps to 23, the final slot of 24.
        return (x * height + y) * length + z;
    }

    public void setBlock(int x, int y, int z, Material material, String blockData) {
        // Offsets must lie inside the box, because this method, unlike getBlock, does no range
        // check.
        int i = index(x, y, z);
        // The count rises only when a cell is filled for the first time; rewriting a cell keeps it
        // unchanged.
        if (blocks[i] == null) {
            blockCount++;
        }
        blocks[i] = new BlockInfo(material, blockData);
    }

    public BlockInfo getBlock(int x, int y, int z) {
        // Null means either an offset outside the box or a cell that was never set.
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
            return null;
        }
        return blocks[index(x, y, z)];
    }

    public String getWorldName() {
        return worldName;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLength() {
        return length;
    }

    public int getBlockCount() {
        return blockCount;
    }

    /**
     * One cell: its material plus its block data string, both serialized with the snapshot.
     */
    public static class BlockInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Material material;
        private final String blockData;

        public BlockInfo(Material material, String blockData) {
            this.material = material;
            this.blockData = blockData;
        }

        public Material getMaterial() {
            return material;
        }

        public String getBlockData() {
            return blockData;
        }
    }
}
