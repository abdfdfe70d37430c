/*
 * Checks the arena commands built on the wand selection and how arena state limits duels, by
 * feeding scripted player lines and checking the printed lines. Creation, info, list, spawn
 * setting, teleport, toggle and delete are driven in sequence on one arena, and the duel test
 * checks that a disabled arena, or one already hosting a match, is not handed out.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The /ds arena jobs with the wand, and the arena rules duels rest on. */
class ArenaCommandTest extends JobTestBase {

    /**
     * Builds the arena "Desert" from corners 10 64 10 and -30 66 -10 in the default world.
     */
    private void makeDesert() {
        c.type("alice /ds wand", "alice interact left 10 64 10", "alice interact right -30 66 -10", "alice /ds create Desert");
    }

    @Test
    void arenaJobs() {
        c.type("alice /ds wand", "alice interact left 10 64 10", "alice interact right -30 66 -10");
        // Looking up "DESERT" finds the arena created as "Desert", so arena names are matched
        // without regard to case.
        List<String> out = c.type("alice /ds create Desert", "alice /ds info DESERT", "alice /ds list");
        assertTrue(out.contains("[alice] Arena 'Desert' created successfully!"), out::toString);
        assertTrue(out.contains("[alice] Complete: Yes"), out::toString);
        assertTrue(out.contains("[alice] Desert - Enabled - Complete"), out::toString);

        // Spawn 1 is set from alice's own position, so teleporting to it returns her to exactly 5
        // 70 5.
        out = c.type("alice tp world 5 70 5", "alice /ds set desert 1", "alice tp world 0 0 0",
                "alice /ds tp desert 1", "alice look");
        assertTrue(out.contains("[alice] at world 5.0 70.0 5.0, health 20.0, SURVIVAL"), out::toString);
        // Spawn 2 was never set with /ds set, and the test pins the position tp 2 still takes her
        // to.
        out = c.type("alice /ds tp desert 2", "alice look");
        assertTrue(out.contains("[alice] at world 0.0 67.0 0.0, health 20.0, SURVIVAL"), out::toString);

        out = c.type("alice /ds toggle desert", "alice /ds info desert");
        assertTrue(out.contains("[alice] Arena 'desert' disabled!") && out.contains("[alice] Enabled: No"), out::toString);

        // After deletion both info and the list must no longer find the arena.
        out = c.type("alice /ds delete Desert", "alice /ds info desert", "alice /ds list");
        assertTrue(out.contains("[alice] Arena 'Desert' deleted!"), out::toString);
        assertTrue(out.contains("[alice] Arena 'desert' does not exist!"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("Desert -")), out::toString);
    }

    @Test
    void createNeedsANewNameAndBothCornersInOneWorld() {
        // Position 1 is in the default world and position 2 in the newly made nether world, so
        // create is refused.
        List<String> out = c.type("alice /ds wand", "alice interact left 10 64 10", "world nether", "alice tp nether 0 64 0", "alice interact right 5 64 5", "alice /ds create Desert");
        assertTrue(out.contains("[alice] Both positions must be in the same world!"), out::toString);

        makeDesert();
        out = c.type("alice /ds create desert");
        // A name differing only in case counts as taken, and that refusal must be the only line
        // printed.
        assertEquals(List.of("[alice] Arena 'desert' already exists!"), out);
    }

    @Test
    void duelsOnlyGetEnabledArenasNoOtherDuelUses() throws Exception {
        makeDesert();
        // With the only arena disabled, accepting the duel finds no arena.
        c.type("join carol", "join dave", "alice /ds toggle desert", "alice /duel bob nodebuff");
        List<String> out = c.type("bob /duel accept alice");
        assertTrue(out.contains("[bob] No arenas are available right now!"), out::toString);

        // Re-enabled, the arena goes to alice and bob, so carol and dave's duel gets none while it
        // is in use.
        c.type("alice /ds toggle desert", "alice /duel bob nodebuff", "bob /duel accept alice");
        c.type("carol /duel dave nodebuff");
        out = c.type("dave /duel accept carol", "tick 200", "papi carol %azduels_status%", "papi alice %azduels_status%");
        assertTrue(out.contains("[dave] No arenas are available right now!"), out::toString);
        // After 200 ticks carol is still Available while alice is In Match.
        assertTrue(out.contains("[papi] Available") && out.contains("[papi] In Match"), out::toString);
    }
}
