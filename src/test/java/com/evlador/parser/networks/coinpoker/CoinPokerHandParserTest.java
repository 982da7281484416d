package com.evlador.parser.networks.coinpoker;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.evlador.parser.networks.Figures.assertHand;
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
        assertHand(hand, List.of(905L), 45, Map.of("HeroCP", 410L, "Bruno", -450L));
    }

    @Test
    void splitsMainAndSidePot() throws IOException {
        Hand hand = onlyHand("HH20240317_CoinPoker_T556677_Sunday_Special.txt");
        assertEquals(List.of(360000L, 480000L), hand.getPots());
        assertEquals(230000, Samples.take(hand, "Jules"));
        assertEquals(270000, Samples.take(hand, "Ines"));
    }
}
