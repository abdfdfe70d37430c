// Stand-in for the Bukkit API's org.bukkit.block.data.BlockData: a block's material as a data string.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase();
    }

    @Override
    public BlockData clone() {
        return new BlockData(material);
    }
}
