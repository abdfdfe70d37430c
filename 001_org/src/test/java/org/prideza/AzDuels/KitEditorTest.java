/*
 * Exercises /kiteditor end to end: creating a kit opens a 54-slot editor screen whose buttons in
 * slots 45 to 49 save, cancel, clear, show help and count items, while the subcommands edit, save,
 * cancel, delete, list, open, tp and setspawn work on the player's own inventory. Tests send
 * clicks and commands through type() and read the live Player through player(). Several call
 * restart() so the checks prove a kit or spawn reached disk. Permission rules are checked by
 * pairing an operator, admin, with a plain player, bob.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * /kiteditor create, edit, save, cancel, delete, list, open, tp, setspawn and the kit editor screen.
 * Raw slots 0-53 are the screen, 81-89 the player's hotbar; 36-39 of the screen hold the armour.
 */
class KitEditorTest extends ServerTestBase {

    /**
     * Looked up on each call, so checks made after restart() and a new join read the player who
     * joined last.
     */
    private Player player(String name) {
        return c.getServer().getPlayerExact(name);
    }

    @Test
    void screenSavesItsItemsAndArmourOnARightClick() throws Exception {
        start();
        type("join bob", "bob give DIAMOND_SWORD");
        // Shift-clicking raw slot 81, the first hotbar slot, moves bob's sword into the screen.
        List<String> out = type("bob /kiteditor create bobkit", "bob click 81 shift_left");
        assertHas(out, "[bob] window: Kit Editor: bobkit (54 slots)");
        // Boots go straight into screen slot 36, an armour slot, so the save has to carry them
        // into the kit's armour.
        player("bob").getOpenInventory().getTopInventory().setItem(36, new ItemStack(Material.IRON_BOOTS));
        // A left click on the save button only asks for confirmation and leaves the screen open;
        // the right click on the same slot saves and closes it.
        out = type("bob click 45 left", "bob look");
        assertHas(out, "[bob] ℹ INFO - Right-click to confirm save!");
        assertHas(out, "[bob] window: Kit Editor: bobkit");
        out = type("bob click 45 right", "bob look");
        assertHas(out, "[bob] ✔ SUCCESS - Kit 'bobkit' saved successfully!");
        assertHasNot(out, "window:");
        restart();
        // After the restart the kit comes from disk; editing it puts the sword in slot 0 and the
        // boots on bob's feet.
        type("join bob", "bob /kiteditor edit bobkit");
        assertEquals(Material.DIAMOND_SWORD, player("bob").getInventory().getItem(0).getType());
        assertEquals(Material.IRON_BOOTS, player("bob").getInventory().getBoots().getType());
    }

    @Test
    void screenClearCancelAndCloseSaveNothing() throws Exception {
        start();
        type("join bob", "bob give DIAMOND_SWORD", "bob /kiteditor create bobkit", "bob click 81 shift_left");
        // Right-clicking 47 clears the screen, 49 then reports 0 of 36 items, and 46 cancels.
        List<String> out = type("bob click 47 right", "bob click 49", "bob click 46");
        assertHas(out, "[bob] ✔ SUCCESS - All items cleared from the kit!");
        assertHas(out, "[bob] ℹ INFO - Items in inventory: 0/36");
        assertHas(out, "[bob] ℹ INFO - Kit editing cancelled. No changes were saved.");
        // Closing the window without saving must store nothing, which the empty list proves.
        out = type("bob /kiteditor create bobkit", "bob close", "bob /kiteditor list");
        assertHas(out, "[bob] ℹ INFO - Kit editor closed. Your changes were not saved.");
        assertHas(out, "[bob] ℹ INFO - You don't have any kits.");
    }

    @Test
    void createRefusesBadNamesAndAdminKitsWithoutPermission() throws Exception {
        start();
        // The name ab is refused, and the admin flag needs a permission bob lacks; neither may
        // open a window.
        List<String> out = type("join bob", "bob /kiteditor create ab", "bob /kiteditor create bobkit admin", "bob look");
        assertHas(out, "[bob] ✘ ERROR - Invalid kit name!");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to create admin kits!");
        assertHasNot(out, "window:");
        // An operator may create an admin kit; the right click on 45 saves it so it shows in the
        // admin list.
        out = type("join admin", "op admin", "admin /kiteditor create gkit admin", "admin click 45 right",
                "admin /kiteditor list admin");
        assertHas(out, "[admin] window: Kit Editor: gkit (54 slots)");
        assertHas(out, "[admin] ℹ INFO - • gkit - Edited via GUI");
    }

    @Test
    void editThenSaveOrCancel() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin savekit pk");
        // The first save keeps the added apple; the second finds no session, since a save ends
        // editing; then an unknown kit name fails.
        List<String> out = type("admin /kiteditor edit pk", "admin give GOLDEN_APPLE", "admin /kiteditor save",
                "admin /kiteditor save", "admin /kiteditor edit nokit");
        assertHas(out, "[admin] ✔ SUCCESS - ✅ Now editing kit: pk");
        assertHas(out, "[admin] ✔ SUCCESS - ✅ Kit 'pk' saved successfully!");
        assertHas(out, "[admin] ✘ ERROR - You are not currently editing a kit!");
        assertHas(out, "[admin] ✘ ERROR - Your kit 'nokit' not found!");
        // The stone added before cancelling must not reach the kit, and cancelling also gives back
        // the own inventory, so slot 2 is empty.
        out = type("admin /kiteditor edit pk", "admin give STONE", "admin /kiteditor cancel");
        assertHas(out, "[admin] ℹ INFO - ⚠️ Editing session for 'pk' cancelled.");
        assertNull(player("admin").getInventory().getItem(2));
        // After the restart pk holds the sword in slot 0 and the apple in slot 1, and no stone.
        restart();
        type("join admin", "admin /kiteditor edit pk");
        assertEquals(Material.GOLDEN_APPLE, player("admin").getInventory().getItem(1).getType());
        assertNull(player("admin").getInventory().getItem(2));
    }

    @Test
    void deleteTakesOwnKitsAndAdminKitsOnlyWithPermission() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin kit create gkit",
                "join bob", "bob give DIAMOND_SWORD", "bob /kiteditor create bobkit", "bob click 81 shift_left",
                "bob click 45 right");
        // Bob tries the global kit first, then his own twice; the failing repeat shows the first
        // delete removed it.
        List<String> out = type("bob /kiteditor delete gkit", "bob /kiteditor delete bobkit", "bob /kiteditor delete bobkit",
                "admin /kiteditor delete gkit", "admin /kiteditor list admin");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to delete admin kits!");
        assertHas(out, "[bob] ✔ SUCCESS - Kit 'bobkit' deleted successfully!");
        assertHas(out, "[bob] ✘ ERROR - Kit 'bobkit' not found!");
        assertHas(out, "[admin] ✔ SUCCESS - Admin kit 'gkit' deleted successfully!");
        assertHas(out, "[admin] ℹ INFO - No admin kits found.");
    }

    @Test
    void listAndOpenShowOwnKitsAndGlobalKitsToAdmins() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin kit create gkit",
                "admin /dueladmin savekit mine", "join bob");
        // The admin must see his player kit and, among the global kits, gkit.
        List<String> out = type("admin /kiteditor list", "admin /kiteditor open");
        assertHas(out, "[admin] ℹ INFO - • mine - Player kit");
        assertHas(out, "[admin] ℹ INFO - Global Kits:");
        assertHas(out, "[admin] ℹ INFO - • gkit - Global kit created by admin");
        // Bob asks for the admin list and opens the screen; gkit must appear in neither.
        out = type("bob /kiteditor list admin", "bob /kiteditor open");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to view admin kits!");
        assertHasNot(out, "gkit");
    }

    @Test
    void tpGoesToTheSpawnSetBySetspawnOrSetkiteditor() throws Exception {
        start();
        // Before any spawn is set tp fails, and bob lacks the permission to set one.
        List<String> out = type("join admin", "op admin", "join bob", "bob /kiteditor tp", "bob /kiteditor setspawn");
        assertHas(out, "[bob] ✘ ERROR - Kit editor spawn is not set! Use /kiteditor setspawn to set it.");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to set the kit editor spawn!");
        assertHas(type("admin tp world 40 64 40", "admin /kiteditor setspawn"),
                "[admin] ✔ SUCCESS - Kit editor spawn set to your current location!");
        assertHas(type("bob /kiteditor tp", "bob look"), "[bob] at world 40.0 64.0 40.0");
        // /dueladmin setkiteditor sets the same spawn by another command; after the restart tp
        // goes to -8 70 12, not 40 64 40, so it was saved.
        type("admin tp world -8 70 12", "admin /dueladmin setkiteditor");
        restart();
        out = type("join bob", "bob /kiteditor tp", "bob look");
        assertHas(out, "[bob] ✔ SUCCESS - Teleported to kit editor spawn!");
        assertHas(out, "[bob] at world -8.0 70.0 12.0");
    }

    @Test
    void editGivesTheOwnInventoryBackOnSaveOrCancel() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin savekit pk",
                "admin /dueladmin kit create gkit", "admin give GOLDEN_APPLE 5");
        // Each edit command is paired with each way of ending it, four runs in all, and every run
        // must give back the sword and five apples as they were, without the added stone.
        for (String edit : new String[] {"/kiteditor edit pk", "/kiteditor admin edit gkit"}) {
            for (String end : new String[] {"/kiteditor save", "/kiteditor cancel"}) {
                List<String> out = type("admin " + edit, "admin give STONE", "admin " + end, "admin look");
                assertHas(out, "[admin] inventory: [0=DIAMOND_SWORD x1, 1=GOLDEN_APPLE x5]");
            }
        }
    }

    @Test
    void closingTheScreenLeavesTheOwnInventoryAsItWas() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin kit create gkit",
                "join bob", "bob give GOLDEN_APPLE");
        // the global kit's sword out of the screen, bob's apple into it
        List<String> out = type("bob /kiteditor create gkit", "bob click 0 shift_left", "bob click 81 shift_left",
                "bob close", "bob look");
        // Both moves are undone on close: the sword goes back to the screen and the apple back to
        // bob, in slot 0.
        assertHas(out, "[bob] inventory: [0=GOLDEN_APPLE x1]");
    }
}
