/*
 * Tests the /azduels ar regeneration commands: wand clicks mark two corners, create saves the box
 * as snapshots/<name>.schem, and reset writes the saved blocks back into the world. Block states
 * are read straight from the world to confirm what a reset restored. The zone survives a restart,
 * and delete removes both its entry and its snapshot file. An auto-reset period is measured in
 * server ticks advanced by the "tick" script step.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/**
 * /azduels ar: the selection wand, and arena regeneration zones saved, reset, listed, deleted and
 * reset on a period through ArenaResetManager.
 */
class ArenaRegenCommandTest extends ServerTestBase {

    private World world() {
        return c.getServer().getWorld("world");
    }

    /** An op "admin" selects the box 10 64 10 to 12 66 12 (a stone block and a gold block in it) and saves it as "zone". */
    private List<String> createZone() {
        // The "block" steps set blocks directly with no player involved. The left click marks
        // position 1 and the right click marks position 2, a box of 3 by 3 by 3 blocks.
        type("join admin", "op admin", "admin /azduels ar wand",
                "block world 10 64 10 STONE", "block world 11 64 10 GOLD_BLOCK",
                "admin interact left 10 64 10", "admin interact right 12 66 12");
        return type("admin /azduels ar create zone");
    }

    @Test
    void wandClicksSelectTheCorners() throws Exception {
        start();
        List<String> out = type("join admin", "op admin", "admin /azduels ar wand", "admin look");
        assertHas(out, "[admin] inventory: [0=IRON_HOE x1 \"Arena Selection Wand\"]");
        out = type("admin interact left 10 64 10", "admin interact right 12 66 12");
        assertHas(out, "[admin] Position 1 set to: 10, 64, 10");
        assertHas(out, "[admin] Position 2 set to: 12, 66, 12");
        assertHas(out, "[admin] ✓ Both positions selected! Use /azduels ar create <name> to create the arena.");
        // bob has not been opped, so the wand is refused.
        assertHas(type("join bob", "bob /azduels ar wand"), "[bob] You don't have permission to use this command!");
    }

    @Test
    void resetBringsBackWhatWasBrokenAndPlaced() throws Exception {
        start();
        List<String> out = createZone();
        assertHas(out, "[admin] Arena regeneration zone 'zone' created successfully!");
        assertHasNot(out, "integrated");
        // The snapshots/ folder did not exist before this first save.
        assertTrue(new File(dataFolder(), "snapshots/zone.schem").isFile());

        // Breaking the gold block and placing dirt at the far corner change the zone. The reset
        // must bring back the gold, turn the dirt back to air and leave the stone untouched.
        type("admin break 11 64 10", "admin place 12 66 12 DIRT");
        assertEquals(Material.AIR, world().getBlockAt(11, 64, 10).getType());
        assertHas(type("admin /azduels ar reset zone"), "[admin] Arena 'zone' reset successfully!");
        assertEquals(Material.GOLD_BLOCK, world().getBlockAt(11, 64, 10).getType());
        assertEquals(Material.AIR, world().getBlockAt(12, 66, 12).getType());
        assertEquals(Material.STONE, world().getBlockAt(10, 64, 10).getType());

        // a new snapshot of the zone is the one a reset restores
        type("admin place 12 66 12 DIRT", "admin interact left 10 64 10", "admin interact right 12 66 12",
                "admin /azduels ar create zone", "admin break 12 66 12", "admin /azduels ar reset zone");
        assertEquals(Material.DIRT, world().getBlockAt(12, 66, 12).getType());
    }

    @Test
    void createNeedsASelectionAndResetAKnownZone() throws Exception {
        start();
        type("join admin", "op admin");
        // Without two positions, create refuses and no snapshot file is written; reset of an
        // unknown zone is refused too.
        assertHas(type("admin /azduels ar create zone"),
                "[admin] You need to select both positions first! Use the wand to select an area.");
        assertHas(type("admin /azduels ar reset zone"), "[admin] No arena regeneration zone named 'zone'!");
        assertFalse(new File(dataFolder(), "snapshots/zone.schem").exists());
    }

    @Test
    void listAndDeleteKeepToTheSavedZones() throws Exception {
        start();
        createZone();
        // The zone is kept in arena-bindings.yml and snapshots/ across a restart.
        restart();
        type("join admin", "op admin");
        List<String> out = type("admin /azduels ar list");
        assertHas(out, "[admin] Arena Regeneration Zones:");
        assertHas(out, "[admin] - zone");

        // delete also removes the snapshot file, after which the list shows None and a second
        // delete finds no zone.
        assertHas(type("admin /azduels ar delete zone"), "[admin] Arena regeneration zone 'zone' deleted successfully!");
        assertFalse(new File(dataFolder(), "snapshots/zone.schem").exists());
        assertHas(type("admin /azduels ar list"), "[admin] None");
        assertHas(type("admin /azduels ar delete zone"), "[admin] No arena regeneration zone named 'zone'!");
    }

    @Test
    void autoresetResetsTheZoneOnItsPeriod() throws Exception {
        start();
        createZone();
        // 10 seconds is under the 30-second minimum. 30 is accepted, and the list then marks the
        // zone as auto-reset.
        assertHas(type("admin /azduels ar autoreset zone 10"), "[admin] Minimum auto-reset interval is 30 seconds!");
        assertHas(type("admin /azduels ar autoreset zone 30"), "[admin] Auto-reset for arena 'zone' set to 30 seconds!");
        assertHas(type("admin /azduels ar list"), "[admin] - zone (auto-reset)");

        // 30 seconds is 600 ticks at 20 per second: after 599 ticks the gold block is still
        // broken, and the 600th tick restores it.
        type("admin break 11 64 10", "tick 599");
        assertEquals(Material.AIR, world().getBlockAt(11, 64, 10).getType());
        type("tick 1");
        assertEquals(Material.GOLD_BLOCK, world().getBlockAt(11, 64, 10).getType());

        // Deleting the zone stops its resets.
        type("admin /azduels ar delete zone", "block world 11 64 10 AIR", "tick 600");
        assertEquals(Material.AIR, world().getBlockAt(11, 64, 10).getType());
    }
}
