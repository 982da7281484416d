package com.evlador.parser.networks.ongamenetwork;

import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OngameNetworkHandParserTest {

    private static final String SAMPLE = "ongame_cash_Lisbon.txt";

    @Test
    void parsesCashHand() throws IOException {
        Hand hand = Samples.hands(getClass(), SAMPLE).get(0);
        assertEquals(List.of(1250L), hand.getPots());
        assertEquals(60, hand.getRake());
        assertEquals(570, Samples.take(hand, "HeroPlayer"));
    }

    @Test
    void returnsPreflopRaiseCalledAllInForLess() throws IOException {
        Hand hand = Samples.hands(getClass(), SAMPLE).get(1);
        assertEquals(1110, Samples.take(hand, "HeroPlayer"));
        assertEquals(-970, Samples.take(hand, "Villain2"));
        assertEquals(-200, Samples.take(hand, "ShortyNL"));
        assertEquals(60, hand.getRake());
    }
}
