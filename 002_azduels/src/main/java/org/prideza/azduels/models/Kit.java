/*
 * Holds one duel kit: its names, description, icon and display item, enabled flag, the arenas it
 * is bound to, the items it gives (contents, armor, off-hand) and its potion effects. A new kit is
 * enabled, shows its own name and has empty description, arena and effect lists, while every item
 * field stays null until set. Getters hand out the live lists and arrays, so edits made through
 * them change the kit, and setters replace them by reference.
 */
package org.prideza.azduels.models;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class Kit {
    private String name;
    private String displayName;
    private List<String> description;
    private ItemStack icon;
    private boolean enabled;
    private List<String> allowedArenas;
    private ItemStack displayItem;
    private ItemStack[] contents;
    private ItemStack[] armor;
    private ItemStack offHand;
    private List<PotionEffect> effects;

    public Kit(String name) {
        this.name = name;
        this.displayName = name;
        this.description = new ArrayList<>();
        this.enabled = true;
        this.allowedArenas = new ArrayList<>();
        this.effects = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getDescription() {
        return description;
    }

    public void setDescription(List<String> description) {
        this.description = description;
    }

    public ItemStack getIcon() {
        return icon;
    }

    public void setIcon(ItemStack icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getAllowedArenas() {
        return allowedArenas;
    }

    public void setAllowedArenas(List<String> allowedArenas) {
        this.allowedArenas = allowedArenas;
    }

    public void addAllowedArena(String arena) {
        // Skips a name already present, so adding the same arena twice keeps one entry; the check
        // is exact String equality, so "Arena1" and "arena1" would be two entries.
        if (!allowedArenas.contains(arena)) {
            allowedArenas.add(arena);
        }
    }

    public void removeAllowedArena(String arena) {
        // Removes only the first equal entry; a name not in the list changes nothing.
        allowedArenas.remove(arena);
    }

    // No binding means every arena is allowed
    public boolean isArenaAllowed(String arena) {
        // Example: with ["Arena1"], Arena1 is allowed and Arena2 is not; once Arena1 is removed
        // the list is empty and both are allowed again.
        return allowedArenas.isEmpty() || allowedArenas.contains(arena);
    }

    public ItemStack getDisplayItem() {
        return displayItem;
    }

    public void setDisplayItem(ItemStack displayItem) {
        this.displayItem = displayItem;
    }

    public ItemStack[] getContents() {
        return contents;
    }

    public void setContents(ItemStack[] contents) {
        this.contents = contents;
    }

    public ItemStack[] getArmor() {
        return armor;
    }

    public void setArmor(ItemStack[] armor) {
        this.armor = armor;
    }

    public ItemStack getOffHand() {
        return offHand;
    }

    public void setOffHand(ItemStack offHand) {
        this.offHand = offHand;
    }

    public List<PotionEffect> getEffects() {
        return effects;
    }

    public void setEffects(List<PotionEffect> effects) {
        this.effects = effects;
    }
}
