/*
 * Plays party duels between red, alice and bob, and blue, carol and dave, on arena a1, which is
 * bound to kit k1 holding a diamond sword. setUp builds both parties and the arena, startDuel runs
 * a 3-round challenge through its countdown, and kill() has alice hit a victim for 20 and then
 * respawns them. Tests check hit and move blocking during the countdown, round and match scoring,
 * the kit and inventory swap around rounds, and when a challenge or queue match must refuse
 * because the arena or a member is busy.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inside a party duel: its countdown, the rounds of a 2v2, leaving once eliminated, the arena it
 * takes and the queue's type names.
 */
class PartyDuelRoundTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "join dave", "op alice",
                "alice /dueladmin arena create DUEL a1", "alice give diamond_sword",
                "alice /dueladmin kit create k1", "alice /dueladmin bindkit k1 a1",
                "alice /party create red", "alice /party invite bob", "bob /party accept red",
                "carol /party create blue", "carol /party invite dave", "dave /party accept blue");
    }

    /** Starts a 3-round 2v2 between red and blue on a1 and lets its countdown run out. */
    private void startDuel() {
        List<String> out = c.type("alice /partyduel challenge blue 3 a1", "carol /partyduel accept red", "tick 120");
        assertTrue(has(out, "[carol] FIGHT!"), out.toString());
    }

    private List<String> kill(String victim) {
        // 20 damage kills from full health; the respawn brings the victim back so later rounds can
        // use them.
        return c.type("alice hit " + victim + " 20", victim + " respawn");
    }

    @Test
    void countdownHoldsPlayersAndBlocksHitsUntilTheFight() {
        c.type("alice /partyduel challenge blue 3 a1", "carol /partyduel accept red");
        // During the countdown both the hit and the move must be cancelled.
        List<String> out = c.type("alice hit carol 5", "alice move world 3 64 3");
        assertTrue(has(out, "[carol] (damage cancelled)") && has(out, "[alice] (move cancelled)"), out.toString());

        // 120 ticks run the countdown out, after which the same hit and move go through.
        out = c.type("tick 120", "alice hit carol 5", "alice move world 3 64 3");
        assertFalse(has(out, "cancelled"), out.toString());
    }

    @Test
    void roundEndsWhenTheLastFighterFallsAndTheFallenFightAgainNextRound() throws Exception {
        // Dave's five bread are his own inventory; the last check shows he gets them back once the
        // match ends.
        c.type("dave give bread 5");
        startDuel();
        // One of two blue players down does not end the round; only dave's death gives red the
        // point.
        List<String> out = kill("carol");
        assertFalse(has(out, "Round 2"), out.toString());
        out = kill("dave");
        assertTrue(has(out, "[alice] Round 2 - Score: red 1:0 blue"), out.toString());
        out = c.type("carol look", "dave look");
        // Both fallen players already hold the kit sword again for the next round.
        assertTrue(out.contains("[carol] inventory: [0=DIAMOND_SWORD x1]") && out.contains("[dave] inventory: [0=DIAMOND_SWORD x1]"), out.toString());

        // The ticks and the one-second sleep let round 2 start and its clock pass a second, so the
        // time shown is past 00:00 but below 00:10.
        c.type("tick 120");
        Thread.sleep(1100);
        out = c.type("tick 20", "carol look");
        // Carol sees the score from her side, blue first: 0 - 1.
        assertTrue(has(out, "[carol]   Round: 2/3") && has(out, "[carol]   Score: 0 - 1"), out.toString());
        assertTrue(has(out, "[carol]   Time: 00:0") && !has(out, "Time: 00:00"), out.toString());
        // Killing both again makes it 2:0, which decides a 3-round match.
        out.addAll(kill("carol"));
        assertFalse(has(out, "wins the match"), out.toString());
        out = kill("dave");
        assertTrue(has(out, "red wins the match!") && has(out, "Final Score: red 2:0 blue"), out.toString());
        assertTrue(c.type("dave look").contains("[dave] inventory: [0=BREAD x5]"));
    }

    @Test
    void eliminatedPlayerMayLeaveWithLeavefight() {
        startDuel();
        List<String> out = kill("carol");
        // Carol is out for this round and told she may leave; /leavefight then ends her
        // spectating.
        assertTrue(has(out, "[carol] ℹ INFO - Use /leavefight to exit the arena."), out.toString());
        out = c.type("carol /leavefight");
        assertTrue(has(out, "[carol] ℹ INFO - You have stopped spectating the party duel."), out.toString());
    }

    @Test
    void challengeOnAnOccupiedArenaFails() {
        // Eve and frank's one-round duel occupies a1 before the party duel asks for it.
        c.type("join eve", "join frank", "eve /duel frank a1 1", "frank /duel accept");
        List<String> out = c.type("alice /partyduel challenge blue 3 a1", "carol /partyduel accept red");
        assertTrue(has(out, "Party duel failed: Arena 'a1' is not available!"), out.toString());
        assertFalse(has(out, "Party Duel Started"), out.toString());
    }

    @Test
    void queuedPartiesWaitWhileTheArenaIsOccupied() {
        c.type("join eve", "join frank", "eve /duel frank a1 1", "frank /duel accept");
        // With a1 taken, 41 ticks pass and still no party duel starts.
        List<String> out = c.type("alice /partyduel queue 2v2", "carol /partyduel queue 2v2", "tick 41");
        assertTrue(has(out, "[alice] Party joined 2v2 queue"), out.toString());
        assertFalse(has(out, "Party Duel Started"), out.toString());
    }

    @Test
    void queueOffersAndTakesTheTypeNames() {
        // Tab-completing "2" offers 2v2, and two_v_two is then accepted as a type.
        List<String> out = c.type("alice tab /partyduel queue 2");
        assertTrue(out.contains("[alice] tab: [2v2]"), out.toString());

        out = c.type("alice /partyduel queue two_v_two");
        assertTrue(has(out, "Party joined") && !has(out, "Invalid duel type"), out.toString());
    }

    @Test
    void challengeIsNotAcceptedWhileAMemberDuelsOrThePartyQueues() {
        // Alice moves to 100 64 0 before creating a2, so a2 lies apart from a1; dave and eve then
        // duel on a2 while the challenge on a1 waits.
        c.type("join eve", "alice tp world 100 64 0", "alice /dueladmin arena create DUEL a2",
                "alice /partyduel challenge blue 3 a1", "dave /duel eve a2 1", "eve /duel accept");
        List<String> out = c.type("carol /partyduel accept red");
        assertTrue(has(out, "[carol] ✘ ERROR - Party member dave is already in a duel!"), out.toString());
        assertFalse(has(out, "Party Duel Started"), out.toString());

        // Once dave has left his duel, blue being in the queue is the next reason to refuse.
        out = c.type("dave /duel leave", "carol /partyduel queue 2v2", "carol /partyduel accept red");
        assertTrue(has(out, "[carol] ✘ ERROR - Party 'blue' is in the queue!"), out.toString());
        assertFalse(has(out, "Party Duel Started"), out.toString());
    }
}
