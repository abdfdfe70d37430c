/*
 * Checks the path of a 1v1 challenge: /duel sends a clickable request, and the target's accept or
 * deny answers it. The request can also expire, and bans or a busy arena can block it. setUp makes
 * arena a1 at 100 64 200 and puts alice back at 0 64 0, so each test starts with three players
 * outside the arena. The tests type each step and read the messages both sides receive.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 1v1 challenges: the request, its answer, its expiry and who may not be challenged.
 */
class DuelRequestTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "op alice",
                "alice tp world 100 64 200", "alice /dueladmin arena create DUEL a1", "alice tp world 0 64 0");
    }

    @Test
    void challengeSendsClickableRequestThatAcceptStarts() {
        // bob's request shows the format and clickable accept and deny actions. alice is told the
        // arena and the number of rounds.
        List<String> out = c.type("alice /duel bob a1 3");
        assertTrue(has(out, "[bob] ") && has(out, "Format: Best of 3"), out.toString());
        assertTrue(has(out, "<click: /duel accept>") && has(out, "<click: /duel deny>"), out.toString());
        assertTrue(has(out, "[alice] ✔ SUCCESS - Duel request sent to bob for arena a1 with 3 rounds!"), out.toString());

        // On accept both players see the start, and alice sees the arena and format again.
        out = c.type("bob /duel accept");
        assertTrue(has(out, "[bob] ⚔ Duel Started! ⚔") && has(out, "[alice] ⚔ Duel Started! ⚔"), out.toString());
        assertTrue(has(out, "[alice] Arena: a1 | Format: Best of 3"), out.toString());
    }

    @Test
    void denyTellsChallengerAndDropsRequest() {
        c.type("alice /duel bob a1 1");
        // The accept after the deny finds no request, which shows the deny removed it.
        List<String> out = c.type("bob /duel deny", "bob /duel accept");
        assertTrue(has(out, "[alice] ✘ ERROR - bob denied your duel request."), out.toString());
        assertTrue(has(out, "[bob] ✘ ERROR - You don't have any pending duel requests!"), out.toString());
    }

    @Test
    void requestExpiresAfterThirtySeconds() {
        c.type("alice /duel bob a1 1");
        // Nothing expires after 599 ticks. The 600th tick, 30 seconds at 20 ticks per second,
        // expires the request and tells the challenger.
        List<String> out = c.type("tick 599");
        assertFalse(has(out, "has expired"), out.toString());
        out = c.type("tick 1", "bob /duel accept");
        assertTrue(has(out, "[alice] ℹ INFO - Your duel request to bob has expired."), out.toString());
        assertTrue(has(out, "[bob] ✘ ERROR - You don't have any pending duel requests!"), out.toString());
    }

    @Test
    void bannedPlayerCannotBeChallengedNorChallenge() {
        // The punish line bans bob, so challenges fail in both directions and no request is ever
        // shown.
        c.type("alice /dueladmin punish bob 10");
        List<String> out = c.type("alice /duel bob a1 1", "bob /duel carol a1 1");
        assertTrue(has(out, "[alice] ✘ ERROR - bob is banned from duels!"), out.toString());
        assertTrue(has(out, "[bob] ✘ ERROR - You are banned from duels for"), out.toString());
        assertFalse(has(out, "DUEL REQUEST"), out.toString());
    }

    @Test
    void occupiedArenaRefusesSecondDuel() {
        // alice and bob hold a1. carol's challenge to dave is still sent, but accepting it must
        // fail with the arena busy and no duel started.
        c.type("join dave", "alice /duel bob a1 1", "bob /duel accept", "carol /duel dave a1 1");
        List<String> out = c.type("dave /duel accept");
        assertTrue(has(out, "[dave] ✘ ERROR - Arena 'a1' is not available right now!"), out.toString());
        assertFalse(has(out, "Duel Started"), out.toString());
    }
}
