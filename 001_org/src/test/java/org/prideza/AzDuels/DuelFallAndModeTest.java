package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What ends a duel beside a kill: the void and death blocks (VoidDeathListener), the Sumo, Spleef
 * and Knockback rules (GamemodeEventListener); and, during a duel, the instant respawn and the
 * health nametags.
 */
class DuelFallAndModeTest extends ServerTestBase {

    /** An op "admin" makes an arena of the type at x, 64, 0; alice challenges bob there and the countdown runs out. */
    private void duelIn(String type, int x, int rounds) {
        type("join admin", "op admin", "join alice", "join bob",
                "admin tp world " + x + ".5 64 0.5", "admin /dueladmin arena create " + type + " a", "admin tp world 0.5 64 0.5",
                "alice /duel bob a " + rounds, "bob /duel accept", "tick 120");
    }

    @Test
    void fallingIntoTheVoidEndsTheRound() throws Exception {
        start();
        duelIn("DUEL", 0, 1);
        List<String> out = type("alice move world 0.5 10 0.5", "alice move world 0.5 -1 0.5", "tick 1");
        assertOnce(out, "[bob] alice fell into the void!");
        assertHas(out, "[bob] ✔ SUCCESS - You won the duel against alice (1-0)!");
    }

    @Test
    void aListedDeathBlockKills() throws Exception {
        start();
        c.getPlugin().getConfig().set("arenas.death-blocks.blocks", List.of("LAVA"));
        duelIn("DUEL", 0, 1);
        type("block world 3 64 0 LAVA");
        List<String> out = type("alice move world 2.5 64 0.5", "alice move world 3.5 64 0.5", "tick 1");
        assertHas(out, "[bob] alice touched a deadly block!");
        assertHas(out, "[alice] ✘ ERROR - You lost the duel against bob (1-0)!");
    }

    @Test
    void aPlayerWhoDiesInADuelRespawnsAtOnce() throws Exception {
        start();
        duelIn("DUEL", 0, 3);
        type("bob hit alice 30");
        assertHas(type("alice look"), ", dead");
        List<String> out = type("tick 1", "alice look");
        assertHasNot(out, ", dead");
        assertHas(out, "[alice] at world 5.5 64.0 0.5, health 20.0");

        // Switched off, the player stays dead until the next round brings them back.
        c.getPlugin().getConfig().set("instant-respawn.enabled", false);
        type("tick 180", "alice hit bob 30");
        assertHas(type("tick 1", "bob look"), ", dead");
    }

    @Test
    void sumoIsLostByFallingOffThePlatform() throws Exception {
        start();
        duelIn("SUMO", 0, 3);
        // The arena's floor is its lower corner, 5 below the spawns; a fall 5 further down loses the round.
        List<String> out = type("alice move world 0.5 60 0.5", "alice move world 0.5 53 0.5", "alice move world 0.5 50 0.5");
        assertHas(out, "[alice] You fell off the platform! bob wins!");
        // a rule loss ends the duel, whatever its rounds
        assertHas(out, "[bob] ✔ SUCCESS - You won the duel against alice (2-0)!");
        // a rule loss is no leave towards a duel ban
        assertHas(type("admin /dueladmin checkban alice"), "Leave count: 0");
    }

    @Test
    void spleefBreaksOnlySnowAndIsLostOnTheGround() throws Exception {
        start();
        type("block world 100 63 0 SNOW_BLOCK", "block world 101 63 0 SNOW_BLOCK", "block world 100 63 1 STONE",
                "block world 100 58 0 OAK_PLANKS", "block world 101 58 0 OAK_PLANKS");
        duelIn("SPLEEF", 100, 1);
        assertHas(type("alice look"), "[alice] inventory: [0=DIAMOND_SHOVEL x1 \"Spleef Shovel\" {DIG_SPEED=3}]");
        assertHas(type("alice look"), "[alice] sidebar: Spleef");
        assertHas(type("alice break 100 63 1"), "[alice] ✘ ERROR - You can only break snow blocks in Spleef mode!");
        assertHas(type("alice break 100 63 0", "alice look"), "1=SNOWBALL x1");

        // Ground with no snow overhead is no loss; falling straight through her own hole onto it is.
        type("block world 104 58 0 OAK_PLANKS");
        assertHasNot(type("alice move world 104.5 59 0.5", "alice move world 104.7 59 0.5"), "wins!");
        List<String> out = type("alice move world 100.5 59 0.5", "alice move world 100.7 59 0.5");
        assertHas(out, "[alice] You touched the ground! bob wins!");
        assertHas(out, "[bob] ✔ SUCCESS - You won the duel against alice (1-0)!");
    }

    @Test
    void knockbackIsLostInTheVoidAndKeepsItsBlocks() throws Exception {
        start();
        // With the void death line below the arena's, the Knockback rule decides.
        c.getPlugin().getConfig().set("arenas.void-death.y-threshold", -64);
        duelIn("KNOCKBACK", 200, 1);
        assertHas(type("bob look"), "[bob] inventory: [0=STICK x1 \"Knockback Stick\" {KNOCKBACK=3}, 1=WHITE_WOOL x16, 2=ENDER_PEARL x6");
        type("block world 205 63 0 STONE");
        assertHas(type("bob break 205 63 0"), "[bob] (break cancelled)");

        List<String> out = type("bob move world 210.5 30 0.5", "bob move world 210.5 0 0.5", "bob move world 210.5 -5 0.5");
        assertHas(out, "[bob] You fell into the void! alice wins!");
        assertHas(out, "[alice] ✔ SUCCESS - You won the duel against bob (1-0)!");
    }

    @Test
    void duelistsSeeEachOthersHealth() throws Exception {
        start();
        duelIn("DUEL", 0, 1);
        // dave and erin duel in another world, out of range of alice and bob
        type("world nether", "join dave", "join erin", "admin tp nether 0.5 64 0.5", "admin /dueladmin arena create DUEL n",
                "dave /duel erin n 1", "erin /duel accept", "tick 120");
        type("join carol", "alice hit bob 5", "tick 20");
        List<String> out = type("alice look", "bob look", "carol look");
        assertHas(out, "prefix '❤ 20 | '");
        assertHas(out, "prefix '❤ 15 | '");
        assertHasNot(out, "[carol] team:");
    }
}
