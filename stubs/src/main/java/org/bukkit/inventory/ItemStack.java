// Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack: a material, an amount and a meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public void setDurability(short durability) { this.durability = durability; }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta != null) return meta.clone();
        // Only player heads get a meta subclass here; Bukkit gives other materials their own meta
        // types as well.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // This always applies and returns true; Bukkit returns false for a meta that does not suit
        // the material.
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new LinkedHashMap<>() : meta.getEnchants();
    }

    /**
     * Neither the level nor whether the enchantment suits the item is checked, unlike Bukkit's
     * addEnchantment, which throws.
     */
    public void addEnchantment(Enchantment enchantment, int level) {
        addUnsafeEnchantment(enchantment, level);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta m = getItemMeta();
        m.addEnchant(enchantment, level, true);
        setItemMeta(m);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return getEnchantments().getOrDefault(enchantment, 0);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.durability == durability
                && java.util.Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, amount);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** The stand-in's own storage format for YAML: type, amount, damage and meta. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (durability != 0) map.put("damage", (int) durability);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
                ((Number) map.getOrDefault("amount", 1)).intValue(),
                ((Number) map.getOrDefault("damage", 0)).shortValue());
        Object meta = map.get("meta");
        if (meta instanceof Map) {
            item.setItemMeta(ItemMeta.deserialize(item.getItemMeta(), (Map<String, Object>) meta));
        }
        return item;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(type.name()).append(" x").append(amount);
        if (meta != null && meta.hasDisplayName()) s.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && !meta.getEnchants().isEmpty()) s.append(' ').append(meta.getEnchants());
        return s.toString();
    }
}
