/*
 * Checks that hands and tournament summaries from the sim network are tagged with that network,
 * and that parsing gives the expected pot, rake, takes and summary figures.
 */
package com.evlador.parser.networks.sharkscopepokersim;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.model.TournamentSummary;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static com.evlador.parser.networks.Figures.assertSummary;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SharkScopePokerSimTest {

    @Test
    void parsesHandThroughPokerStarsParser() throws IOException {
        Hand hand = Samples.hands(getClass(), "sss_cash_SimAlcyone.txt").get(0);
        assertEquals(PokerNetwork.SHARKSCOPE_POKER_SIM, hand.getPokerNetwork());
        // The takes 4775, -5000, -25, -50 and 0 add up to -300, the negative of the rake, against
        // one pot of 10075.
        assertHand(hand, List.of(10075L), 300,
                Map.of("SimPlayer1", 4775L, "SimHero", -5000L, "SimPlayer3", -25L, "SimPlayer5", -50L, "SimPlayer6", 0L));
    }

    @Test
    void parsesTournamentSummary() throws IOException {
        TournamentSummary summary = Samples.summaries(getClass(), "sss_summary_3456789012.txt").get(0);
        assertEquals(PokerNetwork.SHARKSCOPE_POKER_SIM, summary.getPokerNetwork());
        assertSummary(summary, 460, 40, 6, 1, 1794);
    }
}
