/*
 * Covers kit administration through the scripted server. Kits are created from what the admin
 * holds and checked as kits/<name>.yml files. They are handed out and inspected by inventory slot,
 * and re-read after the test edits their YAML on disk. A "/" command typed with no player name
 * runs as the console, whose replies carry the [console] prefix.
 */
package org.prideza.AzDuels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/**
 * /dueladmin kit create|delete, givekit, savekit and reload. (kit edit, kit save and kit seticon: KitEditingTest.)
 */
class AdminKitTest extends ServerTestBase {

    /**
     * Looks up an online player by exact name, so it fails with a NullPointerException for a
     * player who has not joined.
     */
    private PlayerInventory inventory(String name) {
        return c.getServer().getPlayerExact(name).getInventory();
    }

    @Test
    void kitCreateAndDelete() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD");
        // Creating sword a second time must be refused, leaving the first kit file in place.
        List<String> out = type("admin /dueladmin kit create sword", "admin /dueladmin kit create sword");
        assertHas(out, "[admin] ✔ SUCCESS - Kit 'sword' created successfully!");
        assertHas(out, "[admin] ✘ ERROR - Kit 'sword' already exists!");
        assertTrue(new File(dataFolder(), "kits/sword.yml").isFile());
        out = type("admin /dueladmin kit delete sword", "admin /dueladmin kit delete sword");
        assertHas(out, "[admin] ✔ SUCCESS - Kit 'sword' deleted successfully!");
        assertHas(out, "[admin] ✘ ERROR - Kit 'sword' not found!");
        assertFalse(new File(dataFolder(), "kits/sword.yml").exists());
        // After the restart the console cannot find sword, so the delete removed the kit from disk
        // and not only from memory.
        restart();
        assertHas(type("join admin", "/dueladmin givekit sword admin"), "[console] Kit not found: sword");
    }

    @Test
    void givekitGivesAKitOrTheKitBoundToAnArena() throws Exception {
        start();
        arenas();
        // bob must be online to receive a kit, and sword is bound to ring so the ring:sword form
        // below can resolve it.
        type("join bob", "admin give DIAMOND_SWORD", "admin /dueladmin kit create sword", "admin /dueladmin bindkit sword ring");
        assertHas(type("admin /dueladmin givekit sword bob"), "[admin] ✔ SUCCESS - Gave kit 'sword' to bob");
        assertEquals(Material.DIAMOND_SWORD, inventory("bob").getItem(0).getType());
        // Clearing bob first means the final slot-0 check can only pass through the console's
        // arena-bound give.
        inventory("bob").clear();
        // ring:sword gives the kit bound to ring, pit has no bound kit, and the console gets usage
        // when it names no player.
        List<String> out = type("/dueladmin givekit ring:sword bob", "/dueladmin givekit pit:sword bob", "/dueladmin givekit sword");
        assertHas(out, "[console] Gave arena-bound kit 'sword' to bob!");
        assertHas(out, "[console] No kit bound to arena: pit");
        assertHas(out, "[console] Console must specify a player: /duel admin givekit <kitname> <player>");
        assertEquals(Material.DIAMOND_SWORD, inventory("bob").getItem(0).getType());
    }

    @Test
    void savekitSavesTheInventoryAsTheAdminsOwnKit() throws Exception {
        start();
        type("join admin", "op admin", "admin give GOLDEN_APPLE 3");
        assertHas(type("admin /dueladmin savekit mine"), "[admin] ✔ SUCCESS - Player kit 'mine' saved successfully!");
        restart();
        // After the restart, the saved player kit is listed and givekit puts all 3 golden apples
        // into slot 0. kiteditor edit still reports mine as not found.
        List<String> out = type("join admin", "op admin", "admin /kiteditor list", "admin /dueladmin givekit mine",
                "admin /kiteditor edit mine");
        assertHas(out, "[admin] ℹ INFO - • mine - Player kit");
        assertHas(out, "[admin] ✘ ERROR - Kit not found: mine");
        assertEquals(Material.GOLDEN_APPLE, inventory("admin").getItem(0).getType());
        assertEquals(3, inventory("admin").getItem(0).getAmount());
    }

    @Test
    void reloadReadsTheKitFilesAgain() throws Exception {
        start();
        type("join admin", "op admin", "admin give DIAMOND_SWORD", "admin /dueladmin kit create sword", "join bob");
        Path file = new File(dataFolder(), "kits/sword.yml").toPath();
        // Swapping the item type inside the saved file takes effect only once reload rereads the
        // kits, which bob receiving a STONE_SWORD shows.
        Files.writeString(file, Files.readString(file).replace("DIAMOND_SWORD", "STONE_SWORD"));
        type("admin /dueladmin reload", "admin /dueladmin givekit sword bob");
        assertEquals(Material.STONE_SWORD, inventory("bob").getItem(0).getType());
    }
}
