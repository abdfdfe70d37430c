/*
 * Joins, matches and leaves queues, with Arena1 built before each test so that matched players
 * have an arena. A queue is told apart by kit and bet, and two players match only when both agree.
 * A match starts the same countdown as an accepted challenge. Kit names ignore case, so different
 * spellings share one queue.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /duel queue, /queue, /duel leave, /ds createqueue|deletequeue and the queue action bar.
 */
class QueueJobsTest extends JobTestBase {

    @BeforeEach
    void setUp() {
        arena();
    }

    @Test
    void duelQueueAndQueueCommandMatchTwoPlayers() {
        // The first player waits alone, and the reply shows that there is no bet and a count of 1.
        List<String> out = c.type("alice /duel queue nodebuff");
        assertHas(out, "[alice] You joined the nodebuff queue (no bet).");
        assertHas(out, "[alice] Players in queue: 1");
        // The second entry, made through /queue, pairs the two players and tells both.
        out = c.type("bob /queue nodebuff");
        assertHas(out, "[bob] Match found! You will fight alice with kit nodebuff.");
        assertHas(out, "[alice] Match found! You will fight bob with kit nodebuff.");
        assertHas(c.type("tick 160"), "[bob] title: GO! | subtitle: Fight!");
    }

    @Test
    void queuesWithDifferentBetsDoNotMatch() {
        // Alice waits in the $50 queue while bob's has no bet, so they stay apart and the $50
        // queue still counts 1.
        c.type("alice /duel queue nodebuff 50");
        List<String> out = c.type("bob /queue nodebuff");
        assertFalse(has(out, "Match found"));
        assertHas(c.type("alice /ds list"), "QUEUE nodebuff ($50.0) In Queue: 1 In Match: 0");
    }

    @Test
    void leavingTheQueueByDuelLeaveAndQueueLeave() {
        c.type("bob /duel queue nodebuff");
        assertHas(c.type("bob /duel leave"), "[bob] You left the queue.");
        // A second leave finds no queue.
        assertHas(c.type("bob /duel leave"), "[bob] You are not in a queue!");
        c.type("bob /queue nodebuff");
        assertHas(c.type("bob /queue leave"), "[bob] You left the queue.");
        // After bob has left, alice waits alone and no match comes.
        assertFalse(has(c.type("alice /queue nodebuff"), "Match found"));
    }

    @Test
    void queueRefusesWhatIsNotAQueue() {
        assertHas(c.type("bob /queue"), "[bob] Usage: /duel queue <kit> [bet]");
        // A bet of zero or less is refused, and so is joining the same queue twice.
        assertHas(c.type("bob /queue nodebuff -5"), "[bob] The bet must be more than 0!");
        c.type("bob /queue nodebuff");
        assertHas(c.type("bob /queue nodebuff"), "[bob] You are already in that queue!");
    }

    @Test
    void adminCreatesAndDeletesQueues() {
        assertHas(c.type("alice /ds createqueue nodebuff 50"), "[alice] Created queue for kit 'nodebuff' with bet $50.0!");
        // The same kit and bet a second time is a duplicate.
        assertHas(c.type("alice /ds createqueue nodebuff 50"), "already exists!");
        assertHas(c.type("alice /ds createqueue nope"), "[alice] Kit 'nope' does not exist!");
        c.type("bob /queue nodebuff 50");
        assertHas(c.type("alice /ds deletequeue nodebuff 50"), "[alice] Deleted queue for kit 'nodebuff' with bet $50.0!");
        // Deleting the queue also took bob out of it.
        assertHas(c.type("bob /queue leave"), "[bob] You are not in a queue!");
        assertHas(c.type("alice /ds deletequeue nodebuff 50"), "does not exist!");
    }

    // The message named the kit under {name}, so the text showed "{kit}".
    @Test
    void unknownKitIsNamed() {
        assertHas(c.type("bob /duel queue Nope"), "[bob] Kit Nope not found!");
    }

    // "NoDebuff" and "nodebuff" made two queues that never matched.
    @Test
    void kitNameCaseDoesNotSplitTheQueue() {
        c.type("alice /queue NoDebuff");
        // Both spellings land in one queue, so they match.
        assertHas(c.type("bob /duel queue nodebuff"), "[bob] Match found! You will fight alice");
    }

    // The action bar looked up a class that does not exist, so no action bar reached a player.
    @Test
    void queuedPlayersGetTheActionBar() {
        c.type("bob /queue nodebuff");
        // Within 40 ticks the queued player gets at least one action bar line.
        assertHas(c.type("tick 40"), "[bob] action bar: You are in duel queue. To cancel it type /duel leave");
    }

    @Test
    void onlyThePlayerInADuelIsDroppedFromTheQueue() {
        // The sign is made before the duel so that alice can click it while fighting.
        c.type("join carol", "alice sign 5 64 5 [queue]|nodebuff||");
        duel("nodebuff");
        c.type("alice interact right 5 64 5");
        // Alice's click from inside her duel left her unqueued. Carol finds herself alone and can
        // still leave, so she was not dropped with alice.
        assertHas(c.type("carol /queue nodebuff"), "[carol] Players in queue: 1");
        assertHas(c.type("carol /duel leave"), "[carol] You left the queue.");
    }
}
