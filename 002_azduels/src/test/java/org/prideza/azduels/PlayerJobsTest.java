/*
 * Covers player-side commands, one fresh console per test: toggles, stats and top, the lobby, the
 * kit editor and the kit pickers. Settings that must last are checked across restart, which starts
 * again on the same data folder. The kit editor changes a layout kept for one player, and it loads
 * that layout again after a restart.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /duel toggle|toggle-spectate|stats|top|lobby, /ds setlobby, the kit editor, /kitselect, /kits
 * and /selectkit.
 */
class PlayerJobsTest extends JobTestBase {

    @Test
    void toggleRequestsAndSpectatorsAreKept() throws Exception {
        // With requests off, a direct challenge is refused at once.
        assertHas(c.type("bob /duel toggle"), "[bob] Duel requests: disabled");
        assertHas(c.type("alice /duel bob nodebuff"), "[alice] That player is not accepting duel requests.");
        assertHas(c.type("bob /duel toggle-spectate"), "[bob] Spectators: disabled");
        restart();
        // Both settings are still off after the restart, so they were saved.
        assertHas(c.type("alice /duel bob nodebuff"), "[alice] That player is not accepting duel requests.");
        // Both spellings, toggle-spectate and togglespectate, flip the same setting.
        assertHas(c.type("bob /duel togglespectate"), "[bob] Spectators: enabled");
        assertHas(c.type("bob /duel toggle"), "[bob] Duel requests: enabled");
    }

    @Test
    void statsAndTop() {
        // With bob at 3 wins and alice at none, top lists bob first.
        c.type("alice /ds edit bob set wins 3", "alice /ds edit bob set losses 1");
        List<String> out = c.type("alice /duel stats bob");
        assertHas(out, "[alice] === Stats of bob ===");
        assertHas(out, "[alice] Wins: 3");
        assertHas(out, "[alice] Losses: 1");
        assertHas(c.type("alice /duel stats nobody"), "[alice] Player not found!");
        out = c.type("alice /duel top");
        assertHas(out, "[alice] #1 bob - 3 wins / 1 losses");
        assertHas(out, "[alice] #2 alice - 0 wins / 0 losses");
    }

    @Test
    void setlobbyAndLobby() throws Exception {
        c.type("alice tp world 30 64 30");
        assertHas(c.type("alice /ds setlobby"), "[alice] Lobby location set to your current position!");
        assertHas(c.type("bob /duel lobby", "bob look"), "[bob] at world 30.0 64.0 30.0");
        // Bob is not op, so setlobby gives him no confirmation.
        assertFalse(has(c.type("bob /ds setlobby"), "Lobby location set"));
        restart();
        // When bob joins after the restart, he is sent to the saved lobby.
        assertHas(c.type("bob look"), "[bob] at world 30.0 64.0 30.0");
    }

    @Test
    void kitEditorEditSaveAndLeave() throws Exception {
        assertHas(c.type("bob /kiteditor nodebuff"), "[bob] The kit editor location is not set!");
        assertFalse(has(c.type("bob /ds setkiteditor"), "Kit editor location set"));
        c.type("alice tp world 100 64 100");
        assertHas(c.type("alice /ds setkiteditor"), "[alice] Kit editor location set to where you stand.");

        // The message keeps the typed case, and the kit loads with the diamond sword in slot 0.
        List<String> out = c.type("bob /kiteditor NoDebuff", "bob look");
        assertHas(out, "[bob] You are now editing kit NoDebuff.");
        assertHas(out, "[bob] at world 100.0 64.0 100.0");
        assertHas(out, "0=DIAMOND_SWORD x1");
        // Slot 0 is emptied through the server API, which serves as the layout change.
        c.getServer().getPlayer("bob").getInventory().setItem(0, null);
        assertHas(c.type("bob /kiteditor save"), "[bob] Your layout of kit NoDebuff has been saved.");
        // Saving ends the edit and clears the inventory.
        assertHas(c.type("bob look"), "[bob] inventory: []");
        assertHas(c.type("bob /kiteditor save"), "[bob] You are not editing a kit!");

        restart();
        c.type("bob /kiteditor nodebuff");
        // After the restart the saved layout loads without the sword, while the helmet in slot 39
        // is kept.
        assertFalse(has(c.type("bob look"), "DIAMOND_SWORD"));
        assertHas(c.type("bob look"), "39=DIAMOND_HELMET x1");
        assertHas(c.type("bob /kiteditor leave"), "[bob] You left the kit editor without saving.");
        assertHas(c.type("bob /kiteditor nope"), "[bob] Kit nope not found!");
    }

    @Test
    void quitWhileEditingLeavesTheEditor() {
        c.type("alice tp world 100 64 100", "alice /ds setkiteditor", "bob /kiteditor nodebuff");
        // A quit ends the edit, so after joining again bob is not editing.
        c.type("quit bob", "join bob");
        assertHas(c.type("bob /kiteditor save"), "[bob] You are not editing a kit!");
    }

    @Test
    void kitselectOpensTheRequestScreenForTheTarget() {
        assertHas(c.type("bob /kitselect nodebuff"), "[bob] No target player found. Please use /duel <player> first.");
        assertHas(c.type("bob /kitselect Nope"), "[bob] Kit Nope not found!");
        // /duel alice records alice as bob's target, and closing the selector keeps that target
        // for /kitselect.
        c.type("bob /duel alice", "bob close");
        assertHas(c.type("bob /kitselect nodebuff"), "[bob] window: Duel alice - nodebuff");
        assertHas(c.type("bob click 10"), "[alice] bob has challenged you to a duel!");
    }

    // /kitselect compared the typed name with the lower-cased kit names.
    @Test
    void kitselectIgnoresCase() {
        c.type("bob /duel alice", "bob close");
        assertHas(c.type("bob /kitselect NoDebuff"), "[bob] window: Duel alice - NoDebuff");
    }

    @Test
    void kitsAndSelectkitOpenThePickerThatLoadsTheKit() {
        // Both commands open the same 27-slot picker, where a click loads the kit instead of
        // sending a request.
        assertHas(c.type("bob /selectkit"), "[bob] window: Select Kit (27 slots)");
        c.type("bob close");
        assertHas(c.type("bob /kits"), "[bob] window: Select Kit (27 slots)");
        assertHas(c.type("bob click 0"), "[bob] Kit 'nodebuff' loaded!");
        assertHas(c.type("bob look"), "0=DIAMOND_SWORD x1");
    }
}
