package org.prideza.azduels.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.azduels.managers.GUIConfigManager;

public final class ItemUtil {

    private ItemUtil() {}

    /**
     * A glass pane in the colour of a legacy data value (5 lime, 14 red, 7 gray, 0 white, others
     * light gray), named as given. Servers without coloured pane materials get the legacy pane with
     * the data value.
     */
    public static ItemStack createGlassPane(int legacyData, String name) {
        Material material = GUIConfigManager.mapStainedGlassPane(legacyData);
        ItemStack pane = material.name().endsWith("_STAINED_GLASS_PANE")
                ? new ItemStack(material)
                : new ItemStack(material, 1, (short) legacyData);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(name);
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * The bed spectators hold in slot 8; using it leaves spectating.
     */
    public static ItemStack createLeaveSpectateBed() {
        ItemStack bed = new ItemStack(CompatUtil.bedMaterial());
        ItemMeta meta = bed.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&c&lLeave Spectating"));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7Right-click to stop spectating"));
        meta.setLore(lore);
        bed.setItemMeta(meta);
        return bed;
    }
}
