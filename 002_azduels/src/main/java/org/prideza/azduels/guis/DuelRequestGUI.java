/*
 * Confirmation menu shown before a duel challenge is sent. It is built entirely from the
 * "duel_request" section of the GUI configuration: the title, row count, items, slots and click
 * commands all come from the GUI config manager. The target's name and the chosen kit are supplied
 * as placeholders for those texts and commands. setupItems places the configured send, cancel,
 * details, kit and filler items. handleClick matches the clicked slot against the same configured
 * slots, then either closes the menu or closes it and runs the configured command as the viewing
 * player.
 */
package org.prideza.azduels.guis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.utils.ItemUtil;

public class DuelRequestGUI extends BaseGUI {
    private Player targetPlayer;
    private String selectedKit;

    public DuelRequestGUI(AzDuels plugin, Player player, Player targetPlayer, String selectedKit) {
        // The title is resolved before any field is set, because arguments to super cannot use
        // instance members. That is why a static copy of the placeholder builder exists.
        super(plugin, player,
                plugin.getGUIConfigManager().getGUITitle("duel_request", buildPlaceholdersStatic(targetPlayer, selectedKit)),
                plugin.getGUIConfigManager().getGUIRows("duel_request"));
        this.targetPlayer = targetPlayer;
        this.selectedKit = selectedKit;
    }

    private static Map<String, String> buildPlaceholdersStatic(Player targetPlayer, String selectedKit) {
        Map<String, String> map = new HashMap<>();
        // Null inputs become empty strings, so placeholder replacement always has a value for both
        // keys.
        map.put("target_player", targetPlayer != null ? targetPlayer.getName() : "");
        map.put("selected_kit", selectedKit != null ? selectedKit : "");
        return map;
    }

    private Map<String, String> buildPlaceholders() {
        Map<String, String> map = new HashMap<>();
        map.put("target_player", targetPlayer != null ? targetPlayer.getName() : "");
        map.put("selected_kit", selectedKit != null ? selectedKit : "");
        return map;
    }

    @Override
    public void setupItems() {
        inventory.clear();

        // Rebuilt on every redraw from the current target and kit fields.
        Map<String, String> placeholders = buildPlaceholders();

        ItemStack sendItem = plugin.getGUIConfigManager().createGUIItem("duel_request", "send_button", placeholders);
        // Send, cancel and filler may each fill several slots, so the same ItemStack goes into
        // every configured slot. Details and kit selection use one slot each.
        for (int slot : plugin.getGUIConfigManager().getItemSlots("duel_request", "send_button")) {
            inventory.setItem(slot, sendItem);
        }

        ItemStack cancelItem = plugin.getGUIConfigManager().createGUIItem("duel_request", "cancel_button", placeholders);
        for (int slot : plugin.getGUIConfigManager().getItemSlots("duel_request", "cancel_button")) {
            inventory.setItem(slot, cancelItem);
        }

        ItemStack detailsItem = plugin.getGUIConfigManager().createGUIItem("duel_request", "duel_details", placeholders);
        int detailsSlot = plugin.getGUIConfigManager().getItemSlot("duel_request", "duel_details");
        if (detailsItem != null) {
            // The details item gets the target's head only when the configured item's meta is a
            // SkullMeta. Any other material makes the cast throw, and catching the exception
            // leaves the item as configured.
            try {
                SkullMeta meta = (SkullMeta) detailsItem.getItemMeta();
                if (meta != null && targetPlayer != null) {
                    meta.setOwner(targetPlayer.getName());
                    detailsItem.setItemMeta(meta);
                }
            } catch (Exception e) {
                // configured item is not a skull; keep it as is
            }
        }
        // A negative configured slot means the item is not placed at all.
        if (detailsSlot >= 0) {
            inventory.setItem(detailsSlot, detailsItem);
        }

        ItemStack kitItem = plugin.getGUIConfigManager().createGUIItem("duel_request", "kit_selection", placeholders);
        int kitSlot = plugin.getGUIConfigManager().getItemSlot("duel_request", "kit_selection");
        if (kitSlot >= 0) {
            inventory.setItem(kitSlot, kitItem);
        }

        // Filler is placed last, so it overwrites any other item configured for the same slot.
        ItemStack fillerItem = plugin.getGUIConfigManager().createGUIItem("duel_request", "filler", placeholders);
        for (int slot : plugin.getGUIConfigManager().getItemSlots("duel_request", "filler")) {
            inventory.setItem(slot, fillerItem);
        }
    }

    private ItemStack createSendButton() {
        ItemStack sendPane = ItemUtil.createGlassPane(5, ChatColor.translateAlternateColorCodes('&', "&a&l✓ SEND DUEL"));
        ItemMeta meta = sendPane.getItemMeta();
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7Click to send the duel request"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7to &e" + targetPlayer.getName()));
        meta.setLore(lore);
        sendPane.setItemMeta(meta);
        return sendPane;
    }

    private ItemStack createCancelButton() {
        ItemStack cancelPane = ItemUtil.createGlassPane(14, ChatColor.translateAlternateColorCodes('&', "&c&l✗ CANCEL"));
        ItemMeta meta = cancelPane.getItemMeta();
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7Click to cancel and close"));
        lore.add(ChatColor.translateAlternateColorCodes('&', "&7this duel request"));
        meta.setLore(lore);
        cancelPane.setItemMeta(meta);
        return cancelPane;
    }

    private ItemStack createDuelDetailsItem() {
        ItemStack playerHead = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
        SkullMeta skullMeta = (SkullMeta) playerHead.getItemMeta();
        skullMeta.setOwner(targetPlayer.getName());
        skullMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&b&l" + targetPlayer.getName()));

        List<String> detailsLore = new ArrayList<>();
        detailsLore.add(ChatColor.translateAlternateColorCodes('&', "&7▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        detailsLore.add(ChatColor.translateAlternateColorCodes('&', "&bOpponent: &e" + targetPlayer.getName()));
        detailsLore.add(ChatColor.translateAlternateColorCodes('&', "&bArena: &6Random Available"));
        detailsLore.add(ChatColor.translateAlternateColorCodes('&', "&bInventory: &aYour Current Items"));
        detailsLore.add(ChatColor.translateAlternateColorCodes('&', "&7▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));

        skullMeta.setLore(detailsLore);
        playerHead.setItemMeta(skullMeta);

        return playerHead;
    }

    private ItemStack createKitSelectorItem() {
        ItemStack kitSelector = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta kitMeta = kitSelector.getItemMeta();
        kitMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&lKit: &e" + selectedKit));

        List<String> kitLore = new ArrayList<>();
        kitLore.add(ChatColor.translateAlternateColorCodes('&', "&7▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        kitLore.add(ChatColor.translateAlternateColorCodes('&', "&7Selected Kit: &f" + selectedKit));
        kitLore.add("");
        kitLore.add(ChatColor.translateAlternateColorCodes('&', "&a&l⚡ Click to Change Kit! ⚡"));
        kitLore.add(ChatColor.translateAlternateColorCodes('&', "&7▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        kitMeta.setLore(kitLore);
        kitSelector.setItemMeta(kitMeta);

        return kitSelector;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled first, so no item can be taken out whichever branch follows.
        event.setCancelled(true);
        int slot = event.getSlot();
        Map<String, String> placeholders = buildPlaceholders();

        // Check send button
        List<Integer> sendSlots = plugin.getGUIConfigManager().getItemSlots("duel_request", "send_button");
        // Buttons are checked in the order send, cancel, kit selection; if a slot is configured
        // for more than one, the earlier check wins. Clicks on any other slot, including filler
        // and details, only cancel the click.
        if (sendSlots.contains(slot)) {
            // The menu closes before the command runs. A null or empty configured command leaves
            // only the close.
            close();
            String cmd = plugin.getGUIConfigManager().getItemCommand("duel_request", "send_button", placeholders);
            if (cmd != null && !cmd.isEmpty()) {
                player.performCommand(cmd);
            }
            return;
        }

        // Check cancel button
        List<Integer> cancelSlots = plugin.getGUIConfigManager().getItemSlots("duel_request", "cancel_button");
        if (cancelSlots.contains(slot)) {
            close();
            return;
        }

        // Check kit selection
        int kitSlot = plugin.getGUIConfigManager().getItemSlot("duel_request", "kit_selection");
        // Kit selection is matched against a single configured slot, not a list. Its command
        // receives the same placeholders, so it can refer to the target and the current kit.
        if (kitSlot == slot) {
            close();
            String cmd = plugin.getGUIConfigManager().getItemCommand("duel_request", "kit_selection", placeholders);
            if (cmd != null && !cmd.isEmpty()) {
                player.performCommand(cmd);
            }
            return;
        }
    }
}
