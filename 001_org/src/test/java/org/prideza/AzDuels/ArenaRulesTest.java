/*
 * Drives a simulated server with typed script lines and checks the echoed output and the world's
 * blocks for arena rules. Each test calls start() and arenas() before typing, and later lines rely
 * on arenas named 'ring' and 'pit' existing. The first two tests try breaks and places, then
 * change an arena's build flags or protected materials and check the effect. The last test puts
 * players into FFA and a party, then checks that each other kind of command is refused with its
 * own message.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;

import org.junit.jupiter.api.Test;

/**
 * Build protection in arenas and the command restrictions by state.
 */
class ArenaRulesTest extends ServerTestBase {

    @Test
    void buildingInAnArenaNeedsItsPermission() throws Exception {
        start();
        arenas();
        // The STONE block gives the first break a target inside 'ring'. The break at 60 64 60 is
        // expected to draw no message naming 'pit'.
        type("join bob", "block world 3 64 3 STONE");
        List<String> out = type("bob break 3 64 3", "bob place 3 65 3 DIRT", "bob break 60 64 60");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to break blocks in arena 'ring'! Breaking is disabled.");
        assertHas(out, "[bob] ✘ ERROR - You don't have permission to place blocks in arena 'ring'! Placing is disabled.");
        assertHasNot(out, "arena 'pit'");
        // Once breaking is enabled for 'ring', the same break must go through, so the cancel echo
        // must be absent.
        out = type("admin /dueladmin build break ring true", "bob break 3 64 3");
        assertHasNot(out, "[bob] (break cancelled)");
    }

    @Test
    void protectedMaterialStaysForPlayersInAMatch() throws Exception {
        start();
        arenas();
        type("admin /dueladmin build break pit true", "admin /dueladmin protect pit OBSIDIAN",
                "block world 201 64 201 OBSIDIAN", "block world 202 64 202 DIRT", "join bob", "bob /ffa join pit");
        List<String> out = type("bob break 201 64 201", "bob break 202 64 202");
        assertHas(out, "[bob] ✘ ERROR - You cannot break obsidian blocks in protected arena 'pit'!");
        assertEquals(Material.OBSIDIAN, c.getServer().getWorld("world").getBlockAt(201, 64, 201).getType());
        assertEquals(Material.AIR, c.getServer().getWorld("world").getBlockAt(202, 64, 202).getType());
    }

    @Test
    void commandsAreRestrictedByState() throws Exception {
        start();
        arenas();
        type("join alice", "join bob", "alice /ffa join pit", "bob /party create Reds");
        assertHas(type("alice /duel bob"), "[alice] ✘ ERROR - You cannot use duel commands while in FFA! Use /ffa leave first.");
        assertHas(type("alice /p list"), "[alice] ✘ ERROR - You cannot use party commands while in FFA! Use /ffa leave first.");
        assertHas(type("bob /ffa join pit"), "[bob] ✘ ERROR - You cannot use FFA commands while in a party! Leave the party first with /party leave.");
    }
}
