/*
 * Parses one cash hand and one tournament summary from this network's samples, checks that each
 * file yields exactly one item and checks its money figures.
 */
package com.evlador.parser.networks.unibet;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UnibetHandParserTest {

    @Test
    void parsesCashHand() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "unibet_cash_Amsterdam.txt");
        assertEquals(1, hands.size());
        Hand hand = hands.get(0);
        // Of the players in this hand, only Hero's take of 715 is checked.
        assertHand(hand, List.of(1485L), 30, Map.of("Hero", 715L));
    }

    @Test
    void readsTournamentSummary() throws IOException {
        List<TournamentSummary> summaries = Samples.summaries(getClass(), "unibet_summary_55512345.txt");
        assertEquals(1, summaries.size());
        TournamentSummary summary = summaries.get(0);
        // Amounts are in cents of the summary's currency: a 4.60 buy-in plus 0.40 rake, and 9.66
        // won, all in euros.
        assertEquals(460, summary.getBuyInExcludingRake());
        assertEquals(40, summary.getRake());
        assertEquals(6, summary.getTotalEntrants());
        assertEquals(2, summary.getHeroPosition());
        assertEquals(966, summary.getHeroWinningsExcludingBounties());
        assertEquals("EUR", summary.getCurrency());
    }
}
