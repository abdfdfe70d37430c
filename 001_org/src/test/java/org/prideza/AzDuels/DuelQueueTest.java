/*
 * Checks how /duel createqueue and /duel joinqueue pair players, using one player with op and
 * arena a1 made in setUp. One test matches two players on a wager alone. The others fill every
 * arena a queue could use with other duels, then check that no match is made and that leavequeue
 * still finds both players queued.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The 1v1 queues of /duel createqueue and /duel joinqueue, and their matching.
 */
class DuelQueueTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        // alice's op lets her create a1, the only arena until a test adds another.
        type("join alice", "join bob", "op alice", "alice /dueladmin arena create DUEL a1");
    }

    @Test
    void wagerAloneJoinsTheGeneralQueueAndMatches() {
        // Given only an amount, createqueue joins the general queue. bob's joinqueue with the same
        // amount matches at once and starts the duel.
        List<String> out = c.type("alice /duel createqueue 5", "bob /duel joinqueue 5");
        assertTrue(has(out, "[alice] ✔ SUCCESS - Joined general queue with $5.0 wager"), out.toString());
        assertTrue(has(out, "[bob] ✔ SUCCESS - Match found! Starting duel against alice for $5.0!"), out.toString());
        assertTrue(has(out, "[bob] ⚔ Duel Started! ⚔"), out.toString());
    }

    @Test
    void generalQueueWaitsWhileTheOnlyArenaIsOccupied() {
        // carol and dave take a1, the only arena, so the general queue has nowhere to start a
        // duel.
        c.type("join carol", "join dave", "carol /duel dave a1 1", "dave /duel accept");
        List<String> out = c.type("alice /duel createqueue 0", "bob /duel createqueue 0", "tick 40");
        assertFalse(has(out, "Match found"), out.toString());
        // Both leaves succeeding shows the players were still waiting in the queue rather than
        // dropped.
        out = c.type("alice /duel leavequeue", "bob /duel leavequeue");
        assertTrue(has(out, "[alice] ✔ SUCCESS - Left the queue") && has(out, "[bob] ✔ SUCCESS - Left the queue"), out.toString());
    }

    @Test
    void queuesOfArenasSharingAKitWaitWhileThoseArenasAreOccupied() {
        // a2 is made at 100 64 0, and k1 is bound to both arenas. carol with dave then take a1,
        // and eve with frank take a2.
        c.type("alice give diamond_sword", "alice /dueladmin kit create k1", "alice tp world 100 64 0",
                "alice /dueladmin arena create DUEL a2", "alice /dueladmin bindkit k1 a1", "alice /dueladmin bindkit k1 a2",
                "join carol", "join dave", "join eve", "join frank",
                "carol /duel dave a1 1", "dave /duel accept", "eve /duel frank a2 1", "frank /duel accept");
        // alice queues for a1 and bob for a2. Both arenas share k1 and both are busy, so 40 ticks
        // pass with no match.
        List<String> out = c.type("alice /duel createqueue a1 0", "bob /duel createqueue a2 0", "tick 40");
        assertTrue(has(out, "[bob] ✔ SUCCESS - Joined queue for arena 'a2'"), out.toString());
        assertFalse(has(out, "Match found"), out.toString());
        out = c.type("alice /duel leavequeue", "bob /duel leavequeue");
        assertTrue(has(out, "[alice] ✔ SUCCESS - Left the queue") && has(out, "[bob] ✔ SUCCESS - Left the queue"), out.toString());
    }
}
