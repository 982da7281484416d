package com.evlador.parser.networks.coinpoker;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoinPokerHandParserTest {

    private Hand onlyHand(String sample) throws IOException {
        List<Hand> hands = Samples.hands(getClass(), sample);
        assertEquals(1, hands.size());
        return hands.get(0);
    }

    @Test
    void parsesCashHand() throws IOException {
        Hand hand = onlyHand("HH20240315_CoinPoker_Tbilisi_NLH_0.05-0.10.txt");
        assertEquals(List.of(905L), hand.getPots());
        assertEquals(45, hand.getRake());
        assertEquals(410, Samples.take(hand, "HeroCP"));
        assertEquals(-450, Samples.take(hand, "Bruno"));
    }

    @Test
    void splitsMainAndSidePot() throws IOException {
        Hand hand = onlyHand("HH20240317_CoinPoker_T556677_Sunday_Special.txt");
        assertEquals(List.of(360000L, 480000L), hand.getPots());
        assertEquals(230000, Samples.take(hand, "Jules"));
        assertEquals(270000, Samples.take(hand, "Ines"));
    }
}
