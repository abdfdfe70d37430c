/*
 * Sets alice's stats with admin commands and puts bob in the nodebuff queue, then reads them back
 * through papi. Each papi line prints its placeholders' values separated by spaces.
 */
package org.prideza.azduels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The %azduels_...% placeholders. */
class PlaceholderTest extends JobTestBase {

    @Test
    void placeholdersShowStatsEloAndQueues() throws Exception {
        // The queue is created before bob joins it, so its size and display can be read.
        c.type("alice /ds createqueue nodebuff",
                "alice /ds setelo alice nodebuff 1500", "alice /ds edit alice add wins 4",
                "alice /ds edit alice add losses 1", "bob /duel queue nodebuff");
        List<String> out = c.type(
                "papi alice %azduels_wins% %azduels_losses% %azduels_elo% %azduels_elo_rank% %azduels_kit_elo_nodebuff%",
                "papi alice %azduels_top_elo_1% %azduels_top_elo_1_value% %azduels_+elo% %azduels_-elo% %azduels_status%",
                "papi bob %azduels_status% %azduels_in_queue% %azduels_queue_size_nodebuff% %azduels_queue_display_nodebuff%");
        // 1500 elo shows the rank Gold and puts alice first on the board. +25 and -25 are the
        // default changes, and the queue display has no bet in it.
        assertEquals(List.of("[papi] 4 1 1500 Gold 1500", "[papi] alice 1500 +25 -25 Available",
                "[papi] In Queue true 1 QUEUE nodebuff In Queue: 1 In Match: 0"), out);
    }
}
