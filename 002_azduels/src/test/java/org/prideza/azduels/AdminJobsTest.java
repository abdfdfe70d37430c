/*
 * Exercises admin commands end to end by feeding scripted player lines and checking the lines
 * printed back. Stat jobs are checked by their effect as well as their message: lines starting
 * with "papi" expand placeholders for a player, and the tests compare the expanded values, e.g.
 * wins, losses and per-kit elo, after each job.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /ds wand and its clicks, /ds bind and its screen, and the player stat jobs
 * /ds setelo|edit|reset|resetting.
 */
class AdminJobsTest extends JobTestBase {

    @Test
    void wandClicksSetTheCornersThatCreateUses() {
        // Before any selection, create is refused.
        assertHas(c.type("alice /ds create Early"), "[alice] You must use /ds wand to select pos1 and pos2");
        assertHas(c.type("alice /ds wand", "alice look"), "[alice] inventory: [0=DIAMOND_AXE x1 \"Arena Selection Wand\"]");
        // A left click with the wand sets position 1 and a right click sets position 2, each
        // reported with the block coordinates.
        assertHas(c.type("alice interact left 0 60 0"), "[alice] Position 1 set to 0, 60, 0");
        List<String> out = c.type("alice interact right 20 65 10");
        assertHas(out, "[alice] Position 2 set to 20, 65, 10");
        assertHas(out, "[alice] Use /ds create <name> to create the arena");
        assertHas(c.type("alice /ds create Box"), "[alice] Arena 'Box' created successfully!");
        // The selection is used up by a successful create, so a second create without selecting
        // again is refused.
        assertHas(c.type("alice /ds create Box2"), "[alice] You must use /ds wand to select pos1 and pos2");
    }

    @Test
    void onlyTheWandSelectsAndAirClicksDoNothing() {
        c.type("alice give diamond_axe", "alice hold 0");
        // A plain diamond axe, not the wand, selects nothing.
        assertFalse(has(c.type("alice interact left 0 60 0"), "Position"));
        c.type("alice /ds wand", "alice hold 1");
        // A click with no coordinates is an air click and sets nothing, and bob, who never got a
        // wand, sets nothing either.
        assertFalse(has(c.type("alice interact left"), "Position"));
        assertFalse(has(c.type("bob interact right 1 60 1"), "Position"));
    }

    @Test
    void bindScreenBindsAndUnbindsArenas() {
        arena();
        assertHas(c.type("alice /ds bind nope"), "[alice] Kit 'nope' does not exist!");
        List<String> out = c.type("alice /ds bind nodebuff", "alice look");
        assertHas(out, "[alice] window: Arena Binding - nodebuff");
        assertHas(out, "0: PAPER x1 \"Arena1\"");
        // In the binding screen a left click binds the arena to the kit and a right click unbinds
        // it.
        assertHas(c.type("alice click 0 left"), "[alice] Arena Arena1 bound to kit nodebuff");
        assertHas(c.type("alice /ds bind nodebuff", "alice look"), "0: PAPER x1 \"Arena1\" [Bound, ");
        assertHas(c.type("alice click 0 right"), "[alice] Arena Arena1 unbound from kit nodebuff");
        // With its only arena unbound the kit's list is empty, which Kit.isArenaAllowed reads as
        // allowed in every arena.
        assertHas(c.type("alice /ds bind nodebuff", "alice look"), "0: PAPER x1 \"Arena1\" [Bound (allowed in all arenas)");
    }

    @Test
    void seteloEditResetAndResetting() {
        assertHas(c.type("alice /ds setelo bob nodebuff 1500"), "[alice] Set bob's nodebuff elo to 1500!");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff%"), "[papi] 1500");
        assertHas(c.type("alice /ds setelo bob nodebuff lots"), "[alice] Invalid elo value!");

        // Worked numbers: add 3 gives 3 wins, remove 5 gives 0 rather than -2, and set losses 2
        // gives 2, hence "0 2".
        c.type("alice /ds edit bob add wins 3", "alice /ds edit bob remove wins 5", "alice /ds edit bob set losses 2");
        assertHas(c.type("papi bob %azduels_wins% %azduels_losses%"), "[papi] 0 2");
        assertHas(c.type("alice /ds edit bob add kills 1"), "[alice] Invalid stat type! Use wins or losses.");
        assertHas(c.type("alice /ds edit bob double wins 1"), "[alice] Invalid operation! Use add, remove, or set.");

        c.type("alice /ds reset bob");
        // Reset puts losses back to 0 and the kit elo back to the default 1000.
        assertHas(c.type("papi bob %azduels_losses% %azduels_kit_elo_nodebuff%"), "[papi] 0 1000");

        c.type("alice /ds setelo bob nodebuff 1200");
        assertHas(c.type("alice /ds resetting bob all"), "[alice] Reset all kit ratings for bob to default ELO!");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff%"), "[papi] 1000");
        assertHas(c.type("alice /ds resetting bob -nope"), "[alice] Kit 'nope' does not exist!");
        // resetting takes "all" or "-kit"; a bare kit name prints the usage line.
        assertHas(c.type("alice /ds resetting bob nodebuff"), "[alice] Usage: /ds resetting <player> [-kit/all]");
        assertHas(c.type("bob /ds reset alice"), "[bob] You don't have permission to use this command!");
    }

    // A rating set or reset under "NoDebuff" landed beside the kit's own entry.
    @Test
    void ratingJobsIgnoreKitNameCase() {
        c.type("alice /ds setelo bob NoDebuff 1500");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff%"), "[papi] 1500");
        c.type("alice /ds resetting bob -NoDebuff");
        assertHas(c.type("papi bob %azduels_kit_elo_nodebuff%"), "[papi] 1000");
    }
}
