/*
 * Shows a confirmation inventory before a player-vs-player or party-vs-party duel challenge is
 * sent, then acts on the player's click. Each open method records the request under the player's
 * UUID in parallel maps and builds the inventory from gui/confirmation.yml. The click handler
 * finds that state by the clicker's UUID: confirm hands it to DuelManager or the party duel
 * manager, and deny discards it. The inventory is recognized only by its translated title, so both
 * variants share one handler, and state lives until confirm, deny or cleanup().
 */
package org.prideza.AzDuels.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.models.PartyDuel;

public class ConfirmationGUI implements Listener {

    private final AzDuels plugin;
    private final DuelManager duelManager;

    // YAML custom GUI support
    private FileConfiguration guiConfig;

    // Store pending confirmations
    private final Map<UUID, DuelRequest> pendingRequests = new HashMap<>();
    /**
     * Target party name, keyed by the challenger's UUID; only openPartyConfirmation writes it.
     */
    private final Map<UUID, String> partyTargets = new HashMap<>();
    /**
     * Chooses the party or player branch on confirm; a missing entry counts as a player duel.
     */
    private final Map<UUID, Boolean> isPartyDuel = new HashMap<>();
    /**
     * Kit chosen for a party duel, passed through to challengeParty on confirm.
     */
    private final Map<UUID, String> partyKitNames = new HashMap<>();

    public ConfirmationGUI(AzDuels plugin) {
        this.plugin = plugin;
        this.duelManager = plugin.getDuelManager();

        // Load custom GUI config
        loadGUIConfig();
    }

    /**
     * On first run the bundled default is copied into the data folder, then the file is loaded. It
     * runs once from the constructor, so later edits to the file are not seen by this instance.
     */
    private void loadGUIConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui/confirmation.yml");
        if (!guiFile.exists()) {
            plugin.saveResource("gui/confirmation.yml", false);
        }
        this.guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    // ==================== Player vs Player Confirmation ====================

    public void openConfirmation(Player player, String targetPlayerName, String arenaName, int rounds) {
        // Store duel request
        pendingRequests.put(player.getUniqueId(), new DuelRequest(targetPlayerName, arenaName, rounds));
        // Overwrites any earlier party flag for this player so a confirm takes the player-duel
        // branch.
        isPartyDuel.put(player.getUniqueId(), false);

        // Use config GUI
        String title = ChatColor.translateAlternateColorCodes('&',
                guiConfig.getString("title", "&c&lConfirm Action"));

        // Bukkit only accepts inventory sizes that are multiples of 9, up to 54, so a configured
        // size outside that fails here and no GUI opens.
        int size = guiConfig.getInt("size", 27);
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Fill background
        if (guiConfig.getBoolean("fill.enabled", true)) {
            // Material.valueOf throws IllegalArgumentException on a name that is not a Material
            // constant, which aborts opening the GUI.
            ItemStack filler = createItem(
                    Material.valueOf(guiConfig.getString("fill.material", "BLACK_STAINED_GLASS_PANE")),
                    ChatColor.translateAlternateColorCodes('&', guiConfig.getString("fill.name", " ")),
                    null
            );
            // Filler goes into every slot first so the three buttons added after it overwrite it
            // at their own slots.
            for (int i = 0; i < size; i++) {
                inventory.setItem(i, filler);
            }
        }

        // Add confirm button
        addConfirmItem(inventory);

        // Add deny button
        addDenyItem(inventory);

        // Add info item
        addInfoItem(inventory, targetPlayerName, arenaName, rounds);

        player.openInventory(inventory);
        playSound(player, "open");
    }

    // ==================== Party vs Party Confirmation ====================

    public void openPartyConfirmation(Player player, String targetPartyName, String arenaName, int rounds, String kitName) {
        // Store duel request
        pendingRequests.put(player.getUniqueId(), new DuelRequest(targetPartyName, arenaName, rounds));
        // The party name is stored twice: inside DuelRequest and here, where the confirm branch
        // reads it.
        partyTargets.put(player.getUniqueId(), targetPartyName);
        isPartyDuel.put(player.getUniqueId(), true);
        partyKitNames.put(player.getUniqueId(), kitName);

        // Use config GUI
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("title", "&c&lConfirm Action"));

        int size = guiConfig.getInt("size", 27);
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // Fill background
        if (guiConfig.getBoolean("fill.enabled", true)) {
            ItemStack filler = createItem(
                Material.valueOf(guiConfig.getString("fill.material", "BLACK_STAINED_GLASS_PANE")),
                ChatColor.translateAlternateColorCodes('&', guiConfig.getString("fill.name", " ")),
                null
            );
            for (int i = 0; i < size; i++) {
                inventory.setItem(i, filler);
            }
        }

        // Add confirm button
        addConfirmItem(inventory);

        // Add deny button
        addDenyItem(inventory);

        // Add info item
        addInfoItem(inventory, targetPartyName, arenaName, rounds);

        player.openInventory(inventory);
        playSound(player, "open");
    }

    /**
     * The slot must lie inside the configured size, and it must match the slot the click handler
     * compares against, because both read the same key.
     */
    private void addConfirmItem(Inventory inventory) {
        int slot = guiConfig.getInt("items.confirm.slot", 11);
        String materialName = guiConfig.getString("items.confirm.material", "LIME_WOOL");
        String name = guiConfig.getString("items.confirm.name", "&a&lCONFIRM");
        List<String> lore = guiConfig.getStringList("items.confirm.lore");
        boolean enchanted = guiConfig.getBoolean("items.confirm.enchanted", true);

        ItemStack item = createItem(
                Material.valueOf(materialName),
                ChatColor.translateAlternateColorCodes('&', name),
                lore.stream()
                        .map(line -> ChatColor.translateAlternateColorCodes('&', line))
                        .toArray(String[]::new)
        );

        // A hidden enchantment makes the item glow with no enchantment line in its lore.
        if (enchanted) {
            item.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
        }

        inventory.setItem(slot, item);
    }

    private void addDenyItem(Inventory inventory) {
        int slot = guiConfig.getInt("items.deny.slot", 15);
        String materialName = guiConfig.getString("items.deny.material", "RED_WOOL");
        String name = guiConfig.getString("items.deny.name", "&c&lCANCEL");
        List<String> lore = guiConfig.getStringList("items.deny.lore");

        ItemStack item = createItem(
                Material.valueOf(materialName),
                ChatColor.translateAlternateColorCodes('&', name),
                lore.stream()
                        .map(line -> ChatColor.translateAlternateColorCodes('&', line))
                        .toArray(String[]::new)
        );

        inventory.setItem(slot, item);
    }

    /**
     * The slot comes from items.info, but the material, name and lore come from
     * duel_confirmation.info. For party duels, targetPlayerName holds the party name.
     */
    private void addInfoItem(Inventory inventory, String targetPlayerName, String arenaName, int rounds) {
        // Slot is read from 'items.info'
        int slot = guiConfig.getInt("items.info.slot", 13);

        // Get material, name, lore from 'duel_confirmation.info'
        String materialName = guiConfig.getString("duel_confirmation.info.material", "DIAMOND_SWORD");
        // The name substitutes only {opponent}, {arena} and {rounds}; {kit} and {bet} are handled
        // in the lore only.
        String name = guiConfig.getString("duel_confirmation.info.name", "&6&lDuel Request");
        List<String> lore = guiConfig.getStringList("duel_confirmation.info.lore");

        // Replace placeholders in name
        name = name.replace("{opponent}", targetPlayerName)
                .replace("{arena}", arenaName)
                .replace("{rounds}", String.valueOf(rounds));

        // Replace placeholders in lore
        List<String> processedLore = new ArrayList<>();
        for (String line : lore) {
            // Example: the lore line "&7Arena: {arena} ({rounds})" with arena "Desert" and 3
            // rounds becomes "§7Arena: Desert (3)". {kit} and {bet} are always shown as "None",
            // even when a party kit was chosen.
            String processedLine = line
                    .replace("{opponent}", targetPlayerName)
                    .replace("{arena}", arenaName)
                    .replace("{rounds}", String.valueOf(rounds))
                    .replace("{kit}", "None")
                    .replace("{bet}", "None");
            processedLore.add(ChatColor.translateAlternateColorCodes('&', processedLine));
        }

        ItemStack item = createItem(
                Material.valueOf(materialName),
                ChatColor.translateAlternateColorCodes('&', name),
                processedLore.toArray(new String[0])
        );

        inventory.setItem(slot, item);
    }

    /**
     * When lore is null, the lore is left unset. When getItemMeta returns null, the item is
     * returned with no name.
     */
    private ItemStack createItem(Material material, String name, String[] lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(Arrays.asList(lore));
            }
            item.setItemMeta(meta);
        }

        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // The title is rebuilt from config on each click; it must equal the title used at open
        // time, or no click is handled.
        String title = ChatColor.translateAlternateColorCodes('&', guiConfig.getString("title", "&c&lConfirm Action"));

        if (!event.getView().getTitle().equals(title)) return;

        // Every click in this view is cancelled, including clicks in the player's own inventory,
        // so no item can be taken or moved.
        event.setCancelled(true);

        // Filler panes are not AIR, so clicks on them pass this check and then match neither
        // button slot.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        // With no stored request, for example after cleanup(), the GUI is just closed.
        DuelRequest request = pendingRequests.get(player.getUniqueId());
        if (request == null) {
            player.closeInventory();
            return;
        }

        // Raw slot so clicks in the player's own inventory never match a button slot
        int slot = event.getRawSlot();

        // Only raw slots 0 to size-1 belong to the top inventory, so a button slot is matched only
        // inside the confirmation GUI.
        if (slot == guiConfig.getInt("items.confirm.slot", 11)) {
            // Confirm
            player.closeInventory();
            // The request is removed before the challenge is sent, so a second confirm click finds
            // no request and closes the GUI.
            pendingRequests.remove(player.getUniqueId());

            // The Boolean is unboxed only after the null check, so a missing flag cannot throw.
            Boolean isParty = isPartyDuel.get(player.getUniqueId());
            if (isParty != null && isParty) {
                // Party duel confirmation
                String targetPartyName = partyTargets.get(player.getUniqueId());
                String kitName = partyKitNames.get(player.getUniqueId());

                if (targetPartyName != null) {
                    // Create a party challenge
                    PartyDuel.DuelType duelType = PartyDuel.DuelType.ONE_V_ONE; // Default
                    plugin.getPartyDuelManager().challengeParty(
                            player,
                            targetPartyName,
                            duelType,
                            request.getRounds(),
                            request.getArenaName(),
                            kitName
                    );
                }
                // Party state is removed whether or not a target party was stored.
                partyTargets.remove(player.getUniqueId());
                isPartyDuel.remove(player.getUniqueId());
                partyKitNames.remove(player.getUniqueId());
            } else {
                // Player duel confirmation
                Player target = Bukkit.getPlayer(request.getTargetPlayerName());
                if (target != null && target.isOnline()) {
                    duelManager.challengePlayer(player, target.getName(), request.getRounds(), request.getArenaName());
                } else {
                    player.sendMessage(ChatColor.RED + "Target player is no longer online!");
                }
            }

            // The confirm sound and action bar play even when the target was offline and no
            // challenge was sent.
            playSound(player, "confirm");
            sendActionBar(player, "confirm");

        } else if (slot == guiConfig.getInt("items.deny.slot", 15)) {
            // Deny
            player.closeInventory();
            // Deny clears the player's entry in all four maps.
            pendingRequests.remove(player.getUniqueId());
            partyTargets.remove(player.getUniqueId());
            isPartyDuel.remove(player.getUniqueId());
            partyKitNames.remove(player.getUniqueId());

            String cancelMessage = guiConfig.getString("messages.cancelled", "&cDuel request cancelled.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', cancelMessage));

            playSound(player, "deny");
            sendActionBar(player, "deny");
        }
    }

    /**
     * The key is "sounds." plus open, confirm or deny. A missing key falls back to
     * UI_BUTTON_CLICK, and a name that is not a Sound constant plays nothing.
     */
    private void playSound(Player player, String soundKey) {
        String soundName = guiConfig.getString("sounds." + soundKey, "UI_BUTTON_CLICK");
        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Invalid sound name
        }
    }

    /**
     * The default is empty, so no action bar is sent unless the config provides text under this
     * key.
     */
    private void sendActionBar(Player player, String messageKey) {
        String message = guiConfig.getString("actionbar." + messageKey, "");
        if (!message.isEmpty()) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(
                            ChatColor.translateAlternateColorCodes('&', message)));
        }
    }

    /**
     * Clears all pending confirmation state
     */
    public void cleanup() {
        // Clears pending state for every player at once; a GUI that is still open then just closes
        // on its next click.
        pendingRequests.clear();
        partyTargets.clear();
        isPartyDuel.clear();
        partyKitNames.clear();
    }

    /**
     * Immutable holder of one pending request; targetPlayerName is a party name when the request
     * came from openPartyConfirmation.
     */
    private static class DuelRequest {
        private final String targetPlayerName;
        private final String arenaName;
        private final int rounds;

        public DuelRequest(String targetPlayerName, String arenaName, int rounds) {
            this.targetPlayerName = targetPlayerName;
            this.arenaName = arenaName;
            this.rounds = rounds;
        }

        public String getTargetPlayerName() { return targetPlayerName; }
        public String getArenaName() { return arenaName; }
        public int getRounds() { return rounds; }
    }
}
