/*
 * Exercises the duel queue from commands and from signs. The admin from arenas() places and
 * targets a sign block, registers it, and players join by right-clicking it. assertOnce is used
 * where a join or leave must be reported exactly one time, so a doubled message fails the test as
 * surely as a missing one.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /duel createqueue|joinqueue|leavequeue, queue matching, and queue and FFA signs.
 */
class QueueAndSignTest extends ServerTestBase {

    @Test
    void createAndLeaveQueue() throws Exception {
        start();
        arenas();
        type("join alice");
        List<String> out = type("alice /duel createqueue ring", "alice look", "alice /duel leavequeue");
        assertOnce(out, "[alice] ✔ SUCCESS - Joined queue");
        assertHas(out, "[alice]   Arena: ring");
        assertOnce(out, "[alice] ✔ SUCCESS - Left the queue");
        // A second leave, with no queue left to leave, must give the error exactly once.
        assertOnce(type("alice /duel leavequeue"), "[alice] ✘ ERROR - You are not in any queue");
    }

    @Test
    void queueSignCreateClickAndBreak() throws Exception {
        start();
        arenas();
        // The sign block must exist and be the admin's target before addsign, which acts on the
        // targeted block.
        type("join bob", "block world 50 64 50 OAK_SIGN", "admin target 50 64 50");
        List<String> out = type("admin /dueladmin addsign queue ring 0");
        assertHas(out, "[admin] ✔ SUCCESS - Created queue arena-specific (ring) duel sign!");
        out = type("bob interact right 50 64 50");
        assertOnce(out, "SUCCESS - Joined");
        assertHas(out, "[bob] ✔ SUCCESS - Joined queue for arena 'ring'!");
        // A player without the right gets an error and the break is cancelled, so the sign stays
        // in place and still works.
        out = type("bob break 50 64 50");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to break duel signs!");
        assertHas(out, "[bob] (break cancelled)");
        // Bob leaves the queue first, so if the removed sign still worked, a new join message
        // would appear; none may.
        out = type("admin break 50 64 50", "bob /duel leavequeue", "bob interact right 50 64 50");
        assertHas(out, "[admin] ✔ SUCCESS - Duel sign removed!");
        assertHasNot(out, "Joined queue");
    }

    @Test
    void ffaSignJoinsTheArena() throws Exception {
        start();
        arenas();
        // Unlike the queue sign, the FFA sign takes only the arena name.
        type("join bob", "block world 50 64 50 OAK_SIGN", "admin target 50 64 50", "admin /dueladmin addsign ffa pit");
        List<String> out = type("bob interact right 50 64 50");
        assertHas(out, "[bob] ✔ SUCCESS - Joined FFA arena: pit");
    }
}
