/*
 * Tests spectating a duel from start to finish by typing player lines and matching the lines
 * printed back. It covers joining with /duel spectate or /spectate, and leaving by command, by the
 * bed item or by quitting. It also covers what a spectator is kept from doing, the participants'
 * right to refuse spectators, and what happens to spectators when the duel ends. In each test
 * alice and bob are the duellists and carol watches, and her "look" line (position, health, game
 * mode, inventory) shows what spectating changed.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /duel spectate, /spectate, the bed, /duel leave spectate, what spectators may not do, and
 * spectators at the end of a duel.
 */
class SpectateJobsTest extends JobTestBase {

    @BeforeEach
    void setUp() {
        arena();
        // carol is the third player, outside the duel, who every test below uses as the spectator.
        c.type("join carol");
    }

    @Test
    void duelSpectateAndLeaveSpectate() {
        c.type("alice /duel bob nodebuff", "bob /duel accept alice");
        // An accepted request is not yet a running duel, so spectating is refused until the ticks
        // below have passed; the same line then succeeds.
        assertHas(c.type("carol /duel spectate bob"), "[carol] That duel has not started yet!");
        c.type("tick 160");
        List<String> out = c.type("carol /duel spectate bob");
        assertHas(out, "[carol] You are now spectating bob.");
        // Both sides see the news: carol gets the confirmation and a participant is told someone
        // is watching.
        assertHas(out, "[alice] carol is now spectating.");
        out = c.type("carol look");
        // Spectating moves carol to -5 71 0 in ADVENTURE mode, and the bed in slot 8 is then her
        // only item.
        assertHas(out, "[carol] at world -5.0 71.0 0.0, health 20.0, ADVENTURE");
        assertHas(out, "[carol] inventory: [8=RED_BED x1 \"Leave Spectating\"]");
        // Only one duel can be watched at a time, even when the other participant of the same duel
        // is named.
        assertHas(c.type("carol /duel spectate alice"), "[carol] You are already spectating a duel!");

        out = c.type("carol /duel leave spectate");
        assertHas(out, "[carol] You stopped spectating.");
        assertHas(out, "[bob] carol stopped spectating.");
        // Leaving puts carol back where she stood before, at 0 64 0 in SURVIVAL, and a second
        // leave is refused.
        assertHas(c.type("carol look"), "[carol] at world 0.0 64.0 0.0, health 20.0, SURVIVAL");
        assertHas(c.type("carol /duel leave spectate"), "[carol] You are not spectating a duel!");
    }

    @Test
    void spectateAliasAndTheBed() {
        duel("nodebuff");
        assertHas(c.type("carol /spectate alice"), "[carol] You are now spectating alice.");
        // Holding slot 8 and right-clicking uses the bed, which leaves just as the command does;
        // her inventory is then empty again because she had nothing before.
        c.type("carol hold 8");
        List<String> out = c.type("carol interact right");
        assertHas(out, "[carol] You stopped spectating.");
        assertHas(c.type("carol look"), "[carol] inventory: []");
        assertHas(c.type("carol /duel leave spectate"), "[carol] You are not spectating a duel!");
    }

    @Test
    void spectatorsCannotBuildDropPickUpOrHit() {
        duel("nodebuff");
        c.type("carol /spectate alice", "carol hold 8");
        assertHas(c.type("carol break 1 64 1"), "[carol] (break cancelled)");
        assertHas(c.type("carol place 1 64 1 stone"), "[carol] (place cancelled)");
        assertHas(c.type("carol drop"), "[carol] (drop cancelled)");
        assertHas(c.type("carol pickup stone"), "[carol] (pickup cancelled)");
        // A spectator's damage is cancelled on the target's side, so the marker is printed for bob
        // and alice rather than carol, for a melee hit and a shot alike.
        assertHas(c.type("carol hit bob 5"), "[bob] (damage cancelled)");
        assertHas(c.type("carol shoot alice 5"), "[alice] (damage cancelled)");
    }

    @Test
    void spectatingNeedsTheParticipantsConsent() {
        // bob refuses spectators before the duel, and that alone blocks carol even though she
        // names alice.
        c.type("bob /duel toggle-spectate");
        duel("nodebuff");
        assertHas(c.type("carol /spectate alice"), "[carol] A player in that duel does not allow spectators.");
    }

    @Test
    void spectatorWhoQuitsLeavesTheSpectators() {
        duel("nodebuff");
        // Quitting must remove carol from the spectators, or after rejoining she could neither
        // leave nor spectate again.
        c.type("carol /spectate alice", "quit carol", "join carol");
        assertHas(c.type("carol /duel leave spectate"), "[carol] You are not spectating a duel!");
        assertHas(c.type("carol /spectate bob"), "[carol] You are now spectating bob.");
    }

    // Spectators stayed in the ended duel, so they could not spectate again and their hits
    // were cancelled in later duels.
    @Test
    void spectatorsAreClearedWhenTheDuelEnds() {
        duel("nodebuff");
        c.type("carol /spectate alice");
        intoArena();
        // 30 damage is more than bob's 20 health, so this hit ends the duel and carol must be
        // released by it.
        List<String> out = c.type("alice hit bob 30");
        assertHas(out, "[carol] The duel you were watching has ended.");
        assertHas(c.type("carol /duel leave spectate"), "[carol] You are not spectating a duel!");
        assertHas(c.type("carol look"), "[carol] at world 0.0 64.0 0.0, health 20.0, SURVIVAL");
        // After the duel, carol's hit on alice is no longer cancelled, so no "cancelled" marker is
        // printed.
        assertFalse(has(c.type("carol hit alice 1"), "cancelled"));
    }

    @Test
    void spectatorGetsTheirItemsBackWhenSpectatingEnds() {
        duel("nodebuff");
        // This keeps the Player from before the quit, because rejoining makes a new Player; the
        // diamonds must be back in the old one's slot 0.
        Player quitter = c.getServer().getPlayerExact("carol");
        c.type("carol give diamond 3", "carol /spectate alice", "quit carol", "join carol");
        assertEquals(Material.DIAMOND, quitter.getInventory().getItem(0).getType());
        // Items come back on each way out: quitting above, leaving by command here, and the duel
        // ending below.
        c.type("carol give diamond 3", "carol /spectate alice", "carol /duel leave spectate");
        assertHas(c.type("carol look"), "[carol] inventory: [0=DIAMOND x3]");
        c.type("carol /spectate alice");
        intoArena();
        c.type("alice hit bob 30");
        assertHas(c.type("carol look"), "[carol] inventory: [0=DIAMOND x3]");
    }
}
