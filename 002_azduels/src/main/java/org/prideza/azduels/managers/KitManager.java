/*
 * Keeps duel kits in memory keyed by lower-cased name and applies them to players. At construction
 * the kits come from the storage manager, and a NoDebuff kit is added in memory only if storage
 * returned none. saveKit snapshots a player's main inventory, armor, off-hand and active effects
 * into a Kit and writes the whole map through saveKits. loadKit empties the player's inventory and
 * applies that snapshot. Because every lookup lower-cases the name, "NoDebuff" and "nodebuff"
 * refer to the same kit.
 */
package org.prideza.azduels.managers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Kit;

public class KitManager {

    private AzDuels plugin;
    /**
     * loadKits replaces this map with the one storage returns, so the HashMap made in the
     * constructor is discarded.
     */
    private Map<String, Kit> kits;

    /**
     * loadKits must run before createDefaultKits, since the default is only added when the loaded
     * map is empty.
     */
    public KitManager(AzDuels plugin) {
        this.plugin = plugin;
        this.kits = new HashMap<>();
        loadKits();
        createDefaultKits();
    }

    public Kit getKit(String name) {
        return kits.get(name.toLowerCase());
    }

    /**
     * Items are cloned so later changes to the player's stacks do not alter the kit. Only the
     * first 36 entries of getContents are kept, and armor and off-hand are read separately below.
     */
    public void saveKit(String name, Player player) {
        Kit kit = new Kit(name);

        ItemStack[] contents = new ItemStack[36];
        ItemStack[] playerContents = player.getInventory().getContents();

        for (int i = 0; i < Math.min(36, playerContents.length); i++) {
            contents[i] = playerContents[i] != null ? playerContents[i].clone() : null;
        }

        kit.setContents(contents);

        ItemStack[] armor = player.getInventory().getArmorContents();
        ItemStack[] kitArmor = new ItemStack[4];

        // Empty armor slots stay null, keeping the four-slot order used by setArmorContents.
        for (int i = 0; i < Math.min(armor.length, kitArmor.length); i++) {
            kitArmor[i] = armor[i] != null ? armor[i].clone() : null;
        }

        kit.setArmor(kitArmor);

        // Off-hand is looked up by reflection since older server versions lack it
        try {
            Method getOffHandMethod = player.getInventory().getClass().getMethod("getItemInOffHand");
            ItemStack offHandItem = (ItemStack) getOffHandMethod.invoke(player.getInventory());
            // An AIR off-hand counts as empty, so the kit's off-hand stays unset.
            if (offHandItem != null && offHandItem.getType() != Material.AIR) {
                kit.setOffHand(offHandItem.clone());
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Off-hand not supported in this version");
        }

        // Captures the effects active at save time, each with its remaining duration.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            kit.getEffects().add(effect);
        }

        // Saving under a name that differs only in case replaces the existing kit, and saveKits
        // then writes the whole map.
        kits.put(name.toLowerCase(), kit);
        saveKits();

        plugin.getLogger().fine("Saved kit '" + name + "' with " + contents.length +
            " inventory slots, " + kitArmor.length + " armor pieces, and off-hand item");
    }

    /**
     * An unknown name sends the not-found message and leaves the player unchanged. Otherwise
     * inventory, armor and off-hand are all cleared before the kit is applied, so no earlier items
     * remain.
     */
    public void loadKit(Player player, String kitName) {
        Kit kit = kits.get(kitName.toLowerCase());

        if (kit == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("kit.not-found", "kit", kitName));
            return;
        }

        player.getInventory().clear();
        player.getInventory().setArmorContents(null);

        try {
            Method setOffHandMethod = player.getInventory().getClass()
                .getMethod("setItemInOffHand", ItemStack.class);
            // The cast makes invoke receive a single null argument instead of a null varargs
            // array.
            setOffHandMethod.invoke(player.getInventory(), (ItemStack) null);
        } catch (Exception e) {
        }

        ItemStack[] kitContents = kit.getContents();
        ItemStack[] kitArmor = kit.getArmor();
        ItemStack offHandItem = kit.getOffHand();

        // A null contents or armor array leaves those slots empty after the clear above.
        if (kitContents != null) {
            player.getInventory().setContents(kitContents);
        }

        if (kitArmor != null) {
            player.getInventory().setArmorContents(kitArmor);
        }

        if (offHandItem != null) {
            try {
                Method setOffHandMethod = player.getInventory().getClass()
                    .getMethod("setItemInOffHand", ItemStack.class);
                setOffHandMethod.invoke(player.getInventory(), offHandItem);
            } catch (Exception e) {
                plugin.getLogger().fine("Off-hand not supported in this version");
            }
        }

        // Kit effects are added on top of any effects the player already has; none are removed
        // here.
        for (PotionEffect effect : kit.getEffects()) {
            player.addPotionEffect(effect);
        }

        player.updateInventory();
    }

    public void deleteKit(String name) {
        kits.remove(name.toLowerCase());
    }

    public boolean kitExists(String name) {
        return kits.containsKey(name.toLowerCase());
    }

    /**
     * Returns a copy, so callers cannot change the map, and the names come back lower-cased.
     */
    public List<String> getKitNames() {
        return new ArrayList<>(kits.keySet());
    }

    public void saveKits() {
        plugin.getStorageManager().saveKits(kits);
    }

    private void loadKits() {
        kits = plugin.getStorageManager().loadKits();
    }

    /**
     * The default kit is stored under "nodebuff" in memory only and is not written to storage
     * here. Slot 0 holds a sword, slot 1 sixteen pearls, and slots 2 to 35 hold potions chosen by
     * their data values.
     */
    private void createDefaultKits() {
        if (kits.isEmpty()) {
            Kit noDebuff = new Kit("NoDebuff");

            ItemStack[] contents = new ItemStack[36];

            contents[0] = new ItemStack(Material.DIAMOND_SWORD);
            contents[1] = new ItemStack(Material.ENDER_PEARL, 16);

            contents[2] = new ItemStack(Material.POTION, 1, (short) 16421);
            contents[3] = new ItemStack(Material.POTION, 1, (short) 16421);
            contents[4] = new ItemStack(Material.POTION, 1, (short) 16453);
            contents[5] = new ItemStack(Material.POTION, 1, (short) 16453);
            contents[6] = new ItemStack(Material.POTION, 1, (short) 16453);
            contents[7] = new ItemStack(Material.POTION, 1, (short) 16389);
            contents[8] = new ItemStack(Material.POTION, 1, (short) 16389);

            for (int i = 9; i < 36; i++) {
                contents[i] = new ItemStack(Material.POTION, 1, (short) 16421);
            }

            noDebuff.setContents(contents);

            ItemStack[] armor = new ItemStack[4];
            // Armor is ordered boots, leggings, chestplate, helmet, the order setArmorContents
            // expects.
            armor[0] = new ItemStack(Material.DIAMOND_BOOTS);
            armor[1] = new ItemStack(Material.DIAMOND_LEGGINGS);
            armor[2] = new ItemStack(Material.DIAMOND_CHESTPLATE);
            armor[3] = new ItemStack(Material.DIAMOND_HELMET);

            noDebuff.setArmor(armor);

            kits.put("nodebuff", noDebuff);
        }
    }
}
