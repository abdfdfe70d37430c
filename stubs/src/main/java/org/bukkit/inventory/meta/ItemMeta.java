// Stand-in for the Bukkit API's org.bukkit.inventory.meta.ItemMeta: display name, lore, enchantments, flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private String localizedName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private boolean unbreakable;

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public boolean hasLocalizedName() { return localizedName != null; }
    public String getLocalizedName() { return localizedName == null ? "" : localizedName; }
    public void setLocalizedName(String name) { this.localizedName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is not used, and re-adding at a new level returns false; Bukkit
        // rejects out-of-range levels unless told to ignore them, and returns true whenever the
        // level changes.
        return enchants.put(enchantment, level) == null;
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    public void setCustomModelData(Integer data) { this.customModelData = data; }
    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public boolean isUnbreakable() { return unbreakable; }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && localizedName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && customModelData == null && !unbreakable;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Custom model data, unbreakability and a skull's owner are left out of equality here,
        // unlike Bukkit.
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(localizedName, m.localizedName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (localizedName != null) map.put("localized", localizedName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            map.put("enchants", e);
        }
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (customModelData != null) map.put("model", customModelData);
        if (unbreakable) map.put("unbreakable", true);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(ItemMeta meta, Map<String, Object> map) {
        meta.displayName = (String) map.get("name");
        meta.localizedName = (String) map.get("localized");
        if (map.get("lore") instanceof List<?> l) meta.lore = new ArrayList<>((List<String>) l);
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> meta.enchants.put(Enchantment.getByName((String) k), ((Number) v).intValue()));
        }
        if (map.get("flags") instanceof List<?> f) f.forEach(n -> meta.flags.add(ItemFlag.valueOf((String) n)));
        if (map.get("model") instanceof Number n) meta.customModelData = n.intValue();
        meta.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (meta instanceof SkullMeta s) s.setOwner((String) map.get("owner"));
        return meta;
    }
}
