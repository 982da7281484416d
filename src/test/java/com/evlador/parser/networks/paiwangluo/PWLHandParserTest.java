package com.evlador.parser.networks.paiwangluo;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PWLHandParserTest {

    private static final String SAMPLE = "HH20240315-203045 - 5501234 - RING - $0.05-$0.10 - HOLDEM - NL - TBL No.25060125.txt";

    @Test
    void parsesCashHand() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), SAMPLE);
        assertEquals(1, hands.size());
        Hand hand = hands.get(0);
        // The hero wins the 450 and 5 the blinds lost, less the rake: 455 - 45 = 410.
        assertEquals(45, hand.getRake());
        assertEquals(410, Samples.take(hand, "Hero"));
        assertEquals(-450, Samples.take(hand, "Big Blind"));
        assertEquals(-5, Samples.take(hand, "Small Blind"));
    }

    @Test
    void keepsMuckedCardsOfOtherPlayers() throws IOException {
        // no sample line reaches the SHOWS or MUCKS case: the loser's showdown line is given in the form MUCKS reads
        String text = Samples.text(Samples.file(getClass(), SAMPLE))
                .replace("Big Blind : Showdown [Ah Ad Kh 9s 7d] (One pair)", "Big Blind : Mucks [Ah Ad]");
        Hand hand = HandFactory.createHands(text).get(0);
        // String.valueOf gives "null" instead of throwing when a player has no cards. Hero's cards
        // must stay alongside the mucked ones.
        assertEquals("Cards{[Ah, Ad]}", String.valueOf(hand.getCardsMap().get(new Player(PokerNetwork.PAIWANGLUO, "Big Blind"))));
        assertEquals("Cards{[Kc, Ks]}", String.valueOf(hand.getCardsMap().get(new Player(PokerNetwork.PAIWANGLUO, "Hero"))));
    }

    @Test
    void keepsTheSmallBlindWhenNoDealerIsSet() throws IOException {
        // without a "Set dealer" line the small blind was skipped as if it were that line
        String text = Samples.text(Samples.file(getClass(), SAMPLE)).replaceFirst("Dealer : Set dealer \\[6\\] *\\R", "");
        Hand hand = HandFactory.createHands(text).get(0);
        assertEquals(-5, Samples.take(hand, "Small Blind"));
        assertEquals(410, Samples.take(hand, "Hero"));
    }

    @Test
    void keepsTheResultsWhenTheTotalPotLineIsMissing() throws IOException {
        // without the "Total Pot" line the showdown loop read past the summary's win lines
        String text = Samples.text(Samples.file(getClass(), SAMPLE)).replaceFirst("Total Pot\\(\\$9\\.05\\)\\R", "");
        List<Hand> hands = HandFactory.createHands(text);
        assertEquals(1, hands.size());
        assertEquals(410, Samples.take(hands.get(0), "Hero"));
        assertEquals(-450, Samples.take(hands.get(0), "Big Blind"));
    }
}
