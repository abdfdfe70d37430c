package org.prideza.azduels.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemUtil {

    private ItemUtil() {}

    /**
     * A glass pane in the colour of a legacy data value (5 lime, 14 red, 7 gray, 0 white, others
     * light gray), named as given. Servers without coloured pane materials get the legacy pane with
     * the data value.
     */
    public static ItemStack createGlassPane(int legacyData, String name) {
        String modern;
        switch (legacyData) {
            case 5:
                modern = "LIME_STAINED_GLASS_PANE";
                break;
            case 14:
                modern = "RED_STAINED_GLASS_PANE";
                break;
            case 7:
                modern = "GRAY_STAINED_GLASS_PANE";
                break;
            case 0:
                modern = "WHITE_STAINED_GLASS_PANE";
                break;
            default:
                modern = "LIGHT_GRAY_STAINED_GLASS_PANE";
                break;
        }
        Material material = CompatUtil.resolveMaterial(modern);
        ItemStack pane;
        if (material != null) {
            pane = new ItemStack(material);
        } else {
            Material legacy = CompatUtil.resolveMaterial("STAINED_GLASS_PANE");
            pane = new ItemStack(legacy != null ? legacy : Material.STONE, 1, (short) legacyData);
        }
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
