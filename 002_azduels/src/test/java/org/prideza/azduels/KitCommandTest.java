/*
 * Saves, loads, deletes and re-icons kits as the op alice, then reads the results from inventories
 * and from the kit selector. iconOf opens bob's selector through /duel bob, looks at it and closes
 * it. It then picks the line that quotes the kit's name.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /ds savekit|loadkit|deletekit|kiticon|seticon. */
class KitCommandTest extends JobTestBase {

    /** The kit's icon line in the kit selector that /duel bob opens. */
    private String iconOf(String kit) {
        // The closing close leaves no window open for the commands that follow.
        List<String> out = c.type("alice /duel bob", "alice look", "alice close");
        // The name is matched inside quotes and in lower case, so a kit saved as Archer is found
        // as archer. With no match, the whole output comes back so that the failed assertion shows
        // it.
        return out.stream().filter(l -> l.contains("\"" + kit + "\"")).findFirst().orElse("none: " + out);
    }

    @Test
    void kitJobs() {
        // The kit is saved from alice's inventory as Archer and loaded onto bob as archer, so
        // names ignore case.
        List<String> out = c.type("alice give IRON_SWORD", "alice give GOLDEN_APPLE 5", "alice /ds savekit Archer",
                "alice /ds loadkit bob archer", "bob look");
        assertTrue(out.contains("[alice] Kit 'Archer' saved!"), out::toString);
        assertTrue(out.contains("[bob] inventory: [0=IRON_SWORD x1, 1=GOLDEN_APPLE x5]"), out::toString);

        out = c.type("alice /ds loadkit nodebuff", "alice look");
        assertTrue(out.contains("[alice] Kit 'nodebuff' loaded!"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[alice] inventory: [0=DIAMOND_SWORD x1, 1=ENDER_PEARL x16")), out::toString);

        out = c.type("alice /ds kiticon Archer BOW");
        assertEquals(List.of("[alice] Kit icon for 'Archer' set to BOW!"), out);
        // iconOf runs twice, once for the check and once for the failure message.
        assertTrue(iconOf("archer").contains("BOW x1"), iconOf("archer"));

        // hold 1 selects slot 1, the five golden apples, which seticon then takes as the icon.
        out = c.type("alice /ds loadkit archer", "alice hold 1", "alice /ds seticon archer");
        assertTrue(out.contains("[alice] Kit icon set."), out::toString);
        assertTrue(iconOf("archer").contains("GOLDEN_APPLE x5"), iconOf("archer"));

        out = c.type("alice /ds deletekit archer", "alice /ds loadkit archer", "alice /ds list");
        assertTrue(out.contains("[alice] Kit 'archer' deleted!"), out::toString);
        assertTrue(out.contains("[alice] Kit 'archer' does not exist!"), out::toString);
        // A deleted kit no longer shows in the admin list.
        assertFalse(out.contains("[alice] archer - Enabled"), out::toString);
    }

    @Test
    void iconCommandsRefuseUnknownKitsMaterialsAndAnEmptyHand() {
        List<String> out = c.type("alice /ds kiticon nodebuff NOT_A_THING", "alice /ds kiticon Nope BOW",
                "alice /ds seticon Nope", "alice /ds seticon nodebuff");
        // Each refusal answers its own command, in order: unknown material, unknown kit twice, and
        // nothing in the hand.
        assertEquals(List.of("[alice] Invalid material: NOT_A_THING", "[alice] Kit Nope not found!",
                "[alice] Kit Nope not found!", "[alice] Hold the item to use as the icon!"), out);
        // None of the refused commands changed the nodebuff icon.
        assertTrue(iconOf("nodebuff").contains("DIAMOND_SWORD x1"), iconOf("nodebuff"));
    }
}
