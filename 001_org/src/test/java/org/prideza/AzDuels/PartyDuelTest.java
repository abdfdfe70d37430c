/*
 * Runs party duels between Reds, a and b, and Blues, c and d, set up by twoParties after arenas()
 * supplies the ring arena. Tests cover a challenge and its denial, a full one-round match,
 * joining, leaving and matching in the 2v2 queue, ready toggles, forfeiting through /leavefight,
 * and arrows during the countdown. Messages reach every member, so a check on b or d shows a
 * party-wide message.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /partyduel between two parties of two, and /leavefight in a party duel.
 */
class PartyDuelTest extends ServerTestBase {

    private void twoParties() {
        arenas();
        // a and c create the parties and lead them; b and d join by invitation.
        type("join a", "join b", "join c", "join d",
                "a /party create Reds", "a /party invite b", "b /party accept Reds",
                "c /party create Blues", "c /party invite d", "d /party accept Blues");
    }

    @Test
    void challengeAndDeny() throws Exception {
        start();
        twoParties();
        List<String> out = type("a /partyduel challenge Blues 1 ring");
        assertHas(out, "[c] ⚔ Party Challenge! Reds challenges your party");
        out = type("c /partyduel deny Reds");
        assertHas(out, "[a] ✘ ERROR - Your party duel challenge was denied by Blues.");
    }

    @Test
    void aTwoVersusTwoDuelPlayedToItsEnd() throws Exception {
        start();
        twoParties();
        type("a /partyduel challenge Blues 1 ring");
        // 130 ticks cover the countdown, so the fight has begun when the hits below land.
        List<String> out = type("c /partyduel accept Reds", "tick 130");
        assertHas(out, "[d] ⚔ Party Duel Started! ⚔");
        assertHas(out, "[b] FIGHT!");
        // 30 damage kills each Blues member at once; with both down, Reds take the only round.
        out = type("a hit c 30", "b hit d 30", "tick 5");
        assertHas(out, "Reds wins the match!");
        assertHas(out, "Final Score: Reds 1:0 Blues");
        // A new challenge succeeding afterwards shows the ended duel no longer holds either party.
        assertHas(type("a /partyduel challenge Blues 1 ring"), "[a] ✔ SUCCESS - Party duel challenge sent to Blues!");
    }

    @Test
    void queueLeaveAndMatch() throws Exception {
        start();
        twoParties();
        // b receives the join notice although a queued the party.
        List<String> out = type("a /partyduel queue 2v2 ring", "a /partyduel leave");
        assertHas(out, "[b] Party joined");
        assertHas(out, "[a] ✔ SUCCESS - Party left the queue.");
        // With both parties queued for 2v2 on ring, 41 ticks let the queue pair them.
        out = type("a /partyduel queue 2v2 ring", "c /partyduel queue 2v2 ring", "tick 41");
        assertHas(out, "[a] Reds vs Blues");
    }

    @Test
    void readyAndUnreadyInTheQueue() throws Exception {
        start();
        twoParties();
        // Ready is refused until the party is in the queue.
        assertHas(type("b /partyduel ready"), "[b] Your party is not in the queue!");
        type("a /partyduel queue 2v2 ring");
        List<String> out = type("b /partyduel ready", "b /partyduel unready");
        assertHas(out, "[b] You are now ready!");
        assertHas(out, "[a] b is ready!");
        assertHas(out, "[b] You are no longer ready.");
    }

    @Test
    void leavefightByTheLeaderForfeits() throws Exception {
        start();
        twoParties();
        type("a /partyduel challenge Blues 1 ring", "c /partyduel accept Reds", "tick 130");
        // b is not the leader and is refused; a's leave forfeits for Reds and ends the duel for
        // Blues too.
        List<String> out = type("b /leavefight", "a /leavefight");
        assertHas(out, "[b] ✘ ERROR - Only the party leader or spectators can use /leavefight during party duels!");
        assertHas(out, "[a] ✘ ERROR - Your party has forfeited the duel!");
        assertHas(out, "[c] ⚔ Party Duel Ended! ⚔");
    }

    @Test
    void arrowsAreHeldDuringThePartyDuelCountdown() throws Exception {
        start();
        twoParties();
        type("a /partyduel challenge Blues 1 ring", "c /partyduel accept Reds");
        // A 5-damage arrow during the countdown is cancelled, so c keeps 20 health.
        List<String> out = type("a shoot c 5", "c look");
        assertHas(out, "[c] (damage cancelled)");
        assertHas(out, "health 20.0");
    }
}
