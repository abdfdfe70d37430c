/*
 * Checks that menu click handlers act only on their own menu, only on clicks inside it, and only
 * once per click. setUp starts the server, joins alice and bob, makes alice an operator and
 * creates the duel arena a1, so /duel bob opens the arena selector at once. give() puts items into
 * alice's own inventory so a test can click on something outside the menu. One test opens a menu
 * by calling the plug-in through reflection.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Clicks in the menus: the arena and round selectors of /duel, the kit editor and the duel results.
 * Raw slots 0-53 are the 54-slot menu; 54-80 the player's rows (slots 9-35), 81-89 the hotbar.
 */
class MenuClickTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "op alice", "alice /dueladmin arena create DUEL a1");
    }

    /**
     * Slot is a PlayerInventory index: 0-8 are the hotbar and 9-35 the rows, so under a 54-slot
     * menu slot 4 is raw 85, slot 9 raw 54 and slot 10 raw 55.
     */
    private void give(int slot, ItemStack item) {
        c.getServer().getPlayerExact("alice").getInventory().setItem(slot, item);
    }

    @Test
    void arenaSelectorIgnoresClicksInThePlayersOwnInventory() {
        c.type("alice /duel bob");
        give(4, new ItemStack(Material.STONE));
        // Raw 85 is hotbar slot 4, where the stone lies, so the click is in alice's own inventory
        // and must open nothing.
        List<String> out = c.type("alice click 85");
        assertFalse(has(out, "window:"), out.toString());
    }

    @Test
    void randomArenaSkipsFfaAndOccupiedArenas() {
        // Carol and dave's duel occupies a1 and f1 is an FFA arena, so no arena is left for a
        // random pick.
        c.type("alice /dueladmin arena create FFA f1", "join carol", "join dave", "carol /duel dave a1 1", "dave /duel accept");
        // Menu slot 4 is the random choice this test aims at; with nothing free it must report
        // that and not go on to the rounds.
        List<String> out = c.type("alice /duel bob", "alice click 4");
        assertTrue(has(out, "[alice] No arenas available!"), out.toString());
        assertFalse(has(out, "Select Duel Rounds"), out.toString());
    }

    @Test
    void roundSelectorIgnoresClicksInThePlayersOwnInventory() {
        // Clicking slot 0 picks a1 and leads to the round selector.
        List<String> out = c.type("alice /duel bob", "alice click 0");
        assertTrue(has(out, "[alice] window: Select Duel Rounds (54 slots)"), out.toString());
        give(10, new ItemStack(Material.STONE));
        // Raw 55 is inventory slot 10, where the stone lies.
        out = c.type("alice click 55");
        assertFalse(has(out, "You selected"), out.toString());
    }

    @Test
    void challengeMenuLeavesTheArenaSelectorAlone() {
        c.type("alice /duel bob");
        // The paper carries the localized name ACTION:CHALLENGE_bob and sits in inventory slot 9,
        // raw 54 under the arena selector; clicking it must open no window.
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        meta.setLocalizedName("ACTION:CHALLENGE_bob");
        paper.setItemMeta(meta);
        give(9, paper);
        List<String> out = c.type("alice click 54");
        assertFalse(has(out, "window:"), out.toString());
    }

    @Test
    void kitEditorButtonActsOnce() {
        // Slot 48 is the help button; one click must print the help header exactly once.
        List<String> out = c.type("alice /kiteditor create kit9", "alice click 48");
        assertOnce(out, "=== KIT EDITOR HELP ===");
    }

    @Test
    void duelResultsButtonActsOnce() {
        // After the countdown, bob's 25 damage finishes alice in a one-round duel and opens the
        // results screen.
        c.type("alice /duel bob a1 1", "bob /duel accept", "tick 120");
        List<String> out = c.type("bob hit alice 25");
        assertTrue(has(out, "[bob] window: DUEL RESULTS (54 slots)"), out.toString());
        out = c.type("bob click 22");
        assertOnce(out, "=== DUEL STATISTICS ===");
    }

    @Test
    void challengeMenuShowsEveryArenaAndSendsToTheRightOne() throws Exception {
        c.type("alice /dueladmin arena create DUEL a2", "alice /dueladmin arena create DUEL a3",
                "alice /dueladmin arena create DUEL my_ring");
        Player alice = c.getServer().getPlayerExact("alice");
        // Nothing in the plug-in opens this menu; the plug-in's own class loader holds its classes.
        Object menus = c.getPlugin().getClass().getMethod("getChallengePlayerGUI").invoke(c.getPlugin());
        menus.getClass().getMethod("openChallengePlayerGUI", Player.class).invoke(menus, alice);
        // The click on slot 10 leads on to a menu that must list every arena, checked by the look
        // below.
        c.type("alice click 10");
        List<String> out = c.type("alice look");
        for (String arena : List.of("a1", "a2", "a3", "my_ring")) {
            assertHas(out, "Arena: " + arena + ",");
        }
        Inventory menu = alice.getOpenInventory().getTopInventory();
        // Searches slot by slot for the item whose display name ends in " my_ring", so an arena
        // name with an underscore must still send the challenge to that arena.
        int slot = 0;
        while (menu.getItem(slot) == null || !menu.getItem(slot).getItemMeta().getDisplayName().endsWith(" my_ring")) {
            slot++;
        }
        out = c.type("alice click " + slot);
        assertHas(out, "Challenge sent to bob!");
        assertHas(out, "Arena: my_ring");
    }

    @Test
    void duelResultsLeaveAnotherInventoryWindowAlone() {
        Player alice = c.getServer().getPlayerExact("alice");
        // A 27-slot chest: raw slots 0-26 are the chest and raw 27 is the first player row,
        // inventory slot 9.
        Inventory backpack = Bukkit.createInventory(null, 27, "Backpack Inventory");
        alice.openInventory(backpack);
        give(9, new ItemStack(Material.STONE));
        // The shift-click must still move the stone into the backpack's slot 0; the results
        // handler may not cancel it.
        c.type("alice click 27 shift_left");
        assertEquals(Material.STONE, backpack.getItem(0) == null ? null : backpack.getItem(0).getType());
    }
}
