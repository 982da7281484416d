/*
 * Checks CoinPoker cash and tournament hands for pots, rake and takes, and checks that a hand
 * cancelled right after its seat lines is skipped without taking in the hand that follows. The
 * cancelled-hand tests put a hand-written cancelled header in front of a sample's text and parse
 * the joined string with HandFactory.
 */
package com.evlador.parser.networks.coinpoker;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CoinPokerHandParserTest {

    /**
     * Loads a sample that must hold exactly one hand. The size check fails before get(0) if
     * parsing splits or merges hands.
     */
    private Hand onlyHand(String sample) throws IOException {
        List<Hand> hands = Samples.hands(getClass(), sample);
        assertEquals(1, hands.size());
        return hands.get(0);
    }

    @Test
    void parsesCashHand() throws IOException {
        Hand hand = onlyHand("HH20240315_CoinPoker_Tbilisi_NLH_0.05-0.10.txt");
        // Figures.assertHand takes, in this order, the expected pot list, the rake and the takes
        // of the named players.
        assertHand(hand, List.of(905L), 45, Map.of("HeroCP", 410L, "Bruno", -450L));
    }

    @Test
    void splitsMainAndSidePot() throws IOException {
        Hand hand = onlyHand("HH20240317_CoinPoker_T556677_Sunday_Special.txt");
        // The test checks two pots, 360000 and 480000, and the takes of only Jules and Ines.
        assertEquals(List.of(360000L, 480000L), hand.getPots());
        assertEquals(230000, Samples.take(hand, "Jules"));
        assertEquals(270000, Samples.take(hand, "Ines"));
    }

    @Test
    void skipsARingHandCancelledAfterTheSeats() throws IOException {
        // the seat loop ran past "Hand cancelled" into the next hand, which came back under the cancelled hand's number
        // with its seats doubled
        String cancelled = "CoinPoker Hand #3300011200: Hold'em No Limit (\u20AE0.05/\u20AE0.10) - 2024/03/15 20:29:45 GMT\n"
                + "Table 'Tbilisi' 6-max Seat #5 is the button\n"
                + "Seat 1: Alice (\u20AE10.00 in chips)\n"
                + "Seat 3: HeroCP (\u20AE10.00 in chips)\n"
                + "Hand cancelled\n\n\n";
        // The cancelled header carries the number just below the sample's hand, so a parse that
        // runs past "Hand cancelled" would report 3300011200 instead of 3300011201.
        List<Hand> hands = HandFactory.createHands(cancelled + Samples.text(Samples.file(getClass(), "HH20240315_CoinPoker_Tbilisi_NLH_0.05-0.10.txt")));
        assertEquals(1, hands.size());
        assertEquals(3300011201L, hands.get(0).getHandNumber());
        // The test expects only the sample's five seats; the two seats of the cancelled header
        // must not be added to them.
        assertEquals(5, hands.get(0).getSeatPlayer().length);
        assertHand(hands.get(0), List.of(905L), 45, Map.of("HeroCP", 410L, "Bruno", -450L));
    }

    @Test
    void skipsATournamentHandCancelledAfterTheSeats() throws IOException {
        // the same in a tournament hand
        String cancelled = "CoinPoker Hand #3300099176: Tournament #556677, Sunday Special \u20AE10+\u20AE1 Hold'em No Limit - Level VI (100/200) - 2024/03/17 19:40:30 GMT\n"
                + "Table '556677 3' 9-max Seat #8 is the button\n"
                + "Seat 2: Ines (900 in chips)\n"
                + "Seat 4: HeroCP (4,000 in chips)\n"
                + "Hand cancelled\n\n\n";
        // The same check with a tournament header. Its number again sits one below the sample
        // hand, 3300099177.
        List<Hand> hands = HandFactory.createHands(cancelled + Samples.text(Samples.file(getClass(), "HH20240317_CoinPoker_T556677_Sunday_Special.txt")));
        assertEquals(1, hands.size());
        assertEquals(3300099177L, hands.get(0).getHandNumber());
        assertEquals(List.of(360000L, 480000L), hands.get(0).getPots());
        assertEquals(230000, Samples.take(hands.get(0), "Jules"));
        assertEquals(270000, Samples.take(hands.get(0), "Ines"));
    }
}
