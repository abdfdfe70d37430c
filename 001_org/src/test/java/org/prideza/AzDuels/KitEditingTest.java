/*
 * Checks how kits carry armour, the offhand and icons between a player's inventory and saved kits,
 * through the /dueladmin kit commands for global kits and /kiteditor for player kits. setUp starts
 * the server and gives an operator alice a diamond sword before each test. The tests read and
 * write alice's live PlayerInventory directly, both to put gear on and to check what a load put
 * back. One test builds a KitManager from another package by hand to check that saving over a
 * player kit replaces its stored items and armour.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Kits: saving the inventory as a kit, loading a kit to edit it, the /kiteditor texts, kit icons and the older kit library.
 */
class KitEditingTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "op alice", "alice give diamond_sword");
    }

    /**
     * Looked up by exact name on each call; every test here works on alice's inventory.
     */
    private PlayerInventory inventory() {
        return c.getServer().getPlayerExact("alice").getInventory();
    }

    /**
     * Boots go in the armour boot slot and the shield in the offhand, the two places the tests
     * check a kit keeps apart from plain items.
     */
    private void wearBootsAndShield() {
        inventory().setBoots(new ItemStack(Material.IRON_BOOTS));
        inventory().setItemInOffHand(new ItemStack(Material.SHIELD));
    }

    @Test
    void savingKeepsBootsAsArmourAndTheOffhandAsOffhand() {
        c.type("alice /dueladmin kit create k1", "alice /dueladmin savekit pk");
        // The gear goes on only after the kits are created, so what k1 and pk end up holding comes
        // from the later save commands.
        wearBootsAndShield();
        List<String> out = c.type("alice /dueladmin kit save k1", "alice /kiteditor edit pk");
        // Gear is put on again because opening pk for editing replaces alice's inventory with the
        // kit's contents.
        wearBootsAndShield();
        out.addAll(c.type("alice /kiteditor save"));
        assertTrue(has(out, "Kit 'k1' saved successfully!") && has(out, "Kit 'pk' saved successfully!"), out.toString());

        // Both loading paths are checked in one loop, clearing first so any boots or shield found
        // must have come from the kit.
        for (String load : new String[] {"/dueladmin givekit k1", "/kiteditor edit pk"}) {
            inventory().clear();
            c.type("alice " + load);
            assertEquals(Material.SHIELD, inventory().getItemInOffHand().getType(), load);
            assertEquals(Material.IRON_BOOTS, inventory().getBoots().getType(), load);
        }
    }

    @Test
    void loadingAKitToEditPutsItsOffhandInTheOffhand() {
        wearBootsAndShield();
        c.type("alice /dueladmin kit create k1", "alice /dueladmin savekit pk");

        // The two global-kit edit commands and the player-kit one must each put the shield back in
        // the offhand and the boots on her feet, not in main slots.
        for (String edit : new String[] {"/dueladmin kit edit k1", "/kiteditor admin edit k1", "/kiteditor edit pk"}) {
            inventory().clear();
            List<String> out = c.type("alice " + edit);
            assertTrue(has(out, "editing"), out.toString());
            assertEquals(Material.SHIELD, inventory().getItemInOffHand().getType(), edit);
            assertEquals(Material.IRON_BOOTS, inventory().getBoots().getType(), edit);
            // Cancelling ends the session so the next edit in the loop can start a fresh one.
            c.type("alice /kiteditor cancel");
        }
    }

    @Test
    void kitNameShortcutKeepsCapitals() {
        c.type("alice /dueladmin savekit MyKit");
        // The kit name alone after /kiteditor acts as edit, and MyKit must match with its capitals
        // kept.
        List<String> out = c.type("alice /kiteditor MyKit");
        assertTrue(has(out, "[alice] ✔ SUCCESS - ✅ Now editing kit: MyKit"), out.toString());
    }

    @Test
    void kitEditorTextsShowColoursNotAmpersands() {
        List<String> out = c.type("alice /kiteditor list");
        assertTrue(has(out, "[alice] ℹ INFO - === YOUR KITS ==="), out.toString());
        // No ampersand may reach the output; colour codes in the texts must become real colours
        // first.
        assertFalse(has(out, "&"), out.toString());
    }

    @Test
    void kitIconSurvivesSavingAndARestart() throws Exception {
        c.type("alice /dueladmin kit create k1", "alice give golden_apple", "alice hold 1",
                "alice /dueladmin kit seticon k1", "alice hold 0", "alice /dueladmin kit save k1");
        // The restart loads k1 from disk and stop() writes it again, so the icon has to survive a
        // full load and save before the file is read.
        restart();
        c.stop(); // writes every global kit again from what was loaded
        // The raw YAML is read rather than reloaded, and must hold both the icon key and the
        // GOLDEN_APPLE material.
        String file = Files.readString(dataFolder().toPath().resolve("kits/k1.yml"));
        assertTrue(file.contains("icon:") && file.contains("GOLDEN_APPLE"), file);
    }

    @Test
    void olderKitLibrarySavingOverAKitDropsItsOldItemsAndArmour() {
        // A separate KitManager bound to the running plug-in, used through its own methods rather
        // than through commands.
        org.lanvotia.azduels.kit.KitManager kits = new org.lanvotia.azduels.kit.KitManager(c.getPlugin());
        Player alice = c.getServer().getPlayerExact("alice");
        // Index 3 holds the helmet; the second save passes four nulls, so after reloading index 3
        // must be empty.
        ItemStack[] armour = {null, null, null, new ItemStack(Material.IRON_HELMET)};
        kits.savePlayerKit(alice, "k1", armour, new ItemStack[] {new ItemStack(Material.IRON_SWORD), new ItemStack(Material.BOW)});
        kits.savePlayerKit(alice, "k1", new ItemStack[4], new ItemStack[] {new ItemStack(Material.STONE)});
        // loadKits rereads what was stored, so the checks see the saved state and not what the
        // second save left in memory.
        kits.loadKits();
        org.lanvotia.azduels.kit.Kit kit = kits.getPlayerKit("alice", "k1");
        assertEquals(List.of(Material.STONE), kit.getItems().stream().map(ItemStack::getType).toList());
        assertNull(kit.getArmor()[3]);
    }
}
