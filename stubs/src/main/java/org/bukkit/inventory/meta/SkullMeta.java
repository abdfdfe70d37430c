// Stand-in for the Bukkit API's org.bukkit.inventory.meta.SkullMeta: a head's owner.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private String owner;

    public String getOwner() { return owner; }

    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    public boolean hasOwner() { return owner != null; }

    public boolean setOwningPlayer(OfflinePlayer player) {
        this.owner = player == null ? null : player.getName();
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("owner", owner);
        return map;
    }
}
