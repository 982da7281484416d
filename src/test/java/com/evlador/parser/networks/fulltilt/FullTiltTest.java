/*
 * Checks the Full Tilt hand and tournament summary parsers on sample files: side pots, player
 * names that are prefixes of other names, knockout bounty awards, and a summary with no hero.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static com.evlador.parser.networks.Figures.assertSummary;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FullTiltTest {

    @Test
    void parsesSidePotsRakeAndTakes() throws IOException {
        // The pots are 6325 and 3150, with 300 rake. The takes sum to -300 (4025 - 625 - 3675 - 25
        // + 0), so only the rake leaves the table.
        assertHand(Samples.hands(getClass(), "ft_ring_sidepot_and_fold.txt").get(0), List.of(6325L, 3150L), 300,
                Map.of("Echo", 4025L, "Bravo", -625L, "Hero", -3675L, "Charlie", -25L, "Alpha", 0L));
    }

    @Test
    void tellsApartPlayersWhoseNameStartsWithAnother() throws IOException {
        // Tom2 must not be counted as Tom. With no rake, the 300 pot nets to +150 and -150.
        assertHand(Samples.hands(getClass(), "ft_ring_prefix_names.txt").get(0), List.of(300L), 0,
                Map.of("Tom", -150L, "Tom2", 150L, "Hero", 0L));
    }

    @Test
    void parsesTournamentSummary() throws IOException {
        assertSummary(Samples.summaries(getClass(), "ft_tournament_summary.txt").get(0), 1000, 100, 9, 2, 2700);
    }

    @Test
    void addsKnockoutBountyAwardsToHeroResult() throws IOException {
        // Two awards of a $5 bounty add 2 × 500 cents to the 2700 read from the unchanged file.
        String text = Samples.text(Samples.file(getClass(), "ft_tournament_summary.txt")).replace("Buy-In Chips: 1500",
                "Knockout Bounty: $5\nBuy-In Chips: 1500\nYou received 2 Knockout Bounty Awards");
        assertEquals(2700 + 2 * 500, new FullTiltTournamentSummaryParser(new StringReader(text), null).parseAll().get(0)
                .getHeroWinningsExcludingBounties());
    }

    @Test
    void unknownHeroOfSummaryIsFullTiltPlayer() throws IOException {
        assertEquals(new Player(PokerNetwork.FULL_TILT_POKER, "Unknown"),
                Samples.summaries(getClass(), "ft_tournament_summary_nohero.txt").get(0).getHero());
    }
}
