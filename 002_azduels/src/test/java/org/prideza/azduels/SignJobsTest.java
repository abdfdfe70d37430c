/*
 * Creates [queue] and [arena] signs from typed sign text and with /ds addsign, then clicks and
 * breaks them and reads their lines back from the world. lines() strips colour codes, so the
 * checks compare plain text. Arena1 is built before each test so that arena signs have something
 * to name. Signs made with addsign stay protected across restarts until they are deleted.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.block.Sign;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * [queue] and [arena] signs, clicking them, /ds addsign, /ds delsign and /delsign.
 */
class SignJobsTest extends JobTestBase {

    @BeforeEach
    void setUp() {
        arena();
    }

    private String[] lines(int x, int y, int z) {
        // The block's state is cast to Sign, so the given spot must hold a sign.
        Sign sign = (Sign) c.getServer().getWorld("world").getBlockAt(x, y, z).getState();
        return Arrays.stream(sign.getLines()).map(ChatColor::stripColor).toArray(String[]::new);
    }

    @Test
    void queueSignIsWrittenAndClickingItJoinsAndLeaves() {
        // The four sign lines are given split by |, and the kit keeps its typed case on the sign.
        assertHas(c.type("alice sign 5 64 5 [queue]|NoDebuff||"), "[alice] Queue sign created for kit: NoDebuff");
        assertHas(c.type("bob interact right 5 64 5"), "[bob] Joined queue for kit: NoDebuff");
        // While bob waits, the sign shows 1 in queue.
        assertArrayEquals(new String[]{"QUEUE", "NoDebuff", "1 in queue", "0 in match"}, lines(5, 64, 5));
        assertHas(c.type("bob interact right 5 64 5"), "[bob] Left queue for kit: NoDebuff");
        assertHas(c.type("bob /duel leave"), "[bob] You are not in a queue!");
    }

    // A new [queue] sign kept "{queue_size}" on its third line.
    @Test
    void newQueueSignShowsTheQueueSize() {
        c.type("alice sign 5 64 5 [queue]|nodebuff||");
        assertArrayEquals(new String[]{"QUEUE", "nodebuff", "0 in queue", "0 in match"}, lines(5, 64, 5));
    }

    @Test
    void signsNeedAdminAndAKnownKitOrArena() {
        // Bob is not an admin, so the sign is refused.
        assertHas(c.type("bob sign 5 64 5 [queue]|nodebuff||"), "[bob] You don't have permission to create queue signs!");
        assertHas(c.type("alice sign 5 64 5 [queue]|Nope||"), "[alice] Kit 'Nope' doesn't exist!");
        assertHas(c.type("alice sign 5 64 5 [arena]|Nope||"), "[alice] Arena 'Nope' doesn't exist!");
    }

    @Test
    void arenaSignShowsStatusAndAnswersClicks() {
        assertHas(c.type("alice sign 6 64 5 [arena]|Arena1||"), "[alice] Arena sign created for arena: Arena1");
        // A new arena sign shows Available and 0 of 2 players.
        assertArrayEquals(new String[]{"Arena", "Arena1", "Available", "0/2"}, lines(6, 64, 5));
        assertHas(c.type("bob interact right 6 64 5"), "[bob] Arena Arena1 is available for duels!");
        c.type("join carol");
        // Once carol's challenge is accepted, Arena1 is taken and the sign reports it in use.
        c.type("carol /duel alice nodebuff", "alice /duel accept carol");
        assertHas(c.type("bob interact right 6 64 5"), "[bob] Arena Arena1 is currently in use!");
    }

    @Test
    void addsignProtectsTheSignUntilDelsign() throws Exception {
        // A plain oak sign is placed and alice aims at it, since addsign acts on the sign she is
        // looking at.
        c.type("block world 7 64 5 oak_sign", "alice target 7 64 5");
        assertHas(c.type("alice /ds addsign nodebuff"), "[alice] Queue sign created for kit 'nodebuff'!");
        assertArrayEquals(new String[]{"QUEUE", "nodebuff", "0 in queue", "0 in match"}, lines(7, 64, 5));
        assertHas(c.type("bob break 7 64 5"), "[bob] You cannot break queue signs! Use /ds delsign to remove them.");
        // Kept over a restart; the stand-in world keeps no blocks, so the sign is put back and written again
        restart();
        // The blocks are gone after the restart, so the sign is placed again, and breaking it is
        // still refused, so the protected spot was saved.
        assertHas(c.type("block world 7 64 5 oak_sign", "bob break 7 64 5"), "[bob] You cannot break queue signs!");
        c.type("alice target 7 64 5", "alice /ds addsign nodebuff");
        assertHas(c.type("alice /ds delsign"), "[alice] Queue sign deleted!");
        // delsign blanks all four lines.
        assertArrayEquals(new String[]{"", "", "", ""}, lines(7, 64, 5));
        restart();
        // After another restart the spot is no longer protected.
        assertFalse(has(c.type("block world 7 64 5 oak_sign", "bob break 7 64 5"), "cancelled"));
    }

    @Test
    void delsignCommandDoesWhatDsDelsignDoes() {
        c.type("block world 7 64 5 oak_sign", "alice target 7 64 5", "alice /ds addsign nodebuff", "bob target 7 64 5");
        assertHas(c.type("bob /delsign"), "[bob] You don't have permission to use this command!");
        assertHas(c.type("alice /delsign"), "[alice] Queue sign deleted!");
        assertFalse(has(c.type("bob break 7 64 5"), "cancelled"));
        c.type("alice target 1 64 1");
        // Aiming at a block without a sign gets the looking message, and an arena sign is not
        // taken as a queue sign.
        assertHas(c.type("alice /delsign"), "[alice] You must be looking at a sign!");
        c.type("alice sign 6 64 5 [arena]|Arena1||", "alice target 6 64 5");
        assertHas(c.type("alice /delsign"), "[alice] This is not a queue sign!");
    }

    @Test
    void addsignWithABetQueuesForThatBet() {
        // The bet given to addsign makes the sign join the $50 queue.
        c.type("block world 7 64 5 oak_sign", "alice target 7 64 5", "alice /ds addsign nodebuff 50");
        assertHas(c.type("bob interact right 7 64 5"), "[bob] Joined queue for kit: nodebuff");
        assertArrayEquals(new String[]{"QUEUE", "nodebuff", "1 in queue", "0 in match"}, lines(7, 64, 5));
        assertHas(c.type("alice /ds list"), "[alice] QUEUE nodebuff ($50.0) In Queue: 1 In Match: 0");
    }
}
