package com.evlador.parser.networks.ongamenetwork;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.verification.HandVerification;
import com.evlador.parser.verification.HandVerifier;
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
        // The hero wins the 970 and 200 the others lost, less the rake: 1170 - 60 = 1110.
        assertEquals(1110, Samples.take(hand, "HeroPlayer"));
        assertEquals(-970, Samples.take(hand, "Villain2"));
        assertEquals(-200, Samples.take(hand, "ShortyNL"));
        assertEquals(60, hand.getRake());
    }

    /** Slip: the dead blind was counted toward its poster's bet, so the raiser got 25 cents too little back. */
    @Test
    void deadBlindDoesNotCountTowardThePostersBet() throws IOException {
        Hand hand = Samples.hands(getClass(), "ongame_cash_Porto_deadblind.txt").get(0);
        assertEquals(150, Samples.take(hand, "MiguelRT"));
        // The verdict is VALID only if the chips in the hand balance once the dead blind is kept
        // out of the bet.
        assertEquals(HandVerification.Verdict.VALID, HandVerifier.verify(hand).getVerdict());
    }

    @Test
    void skipsAHandTheHeroIsNotDealtInto() throws IOException {
        // with the hero not dealt in, the blinds loop ran on into the next hand, which was lost and its actions given to
        // the first
        String text = Samples.text(Samples.file(getClass(), SAMPLE)).replaceFirst("Dealing to HeroPlayer: \\[Ah, Kh\\]\\R", "");
        List<Hand> hands = HandFactory.createHands(text);
        assertEquals(1, hands.size());
        assertEquals(150075443872000059L, hands.get(0).getHandNumber()); // R5-75443872-59
        assertEquals(1110, Samples.take(hands.get(0), "HeroPlayer"));
        assertEquals(-970, Samples.take(hands.get(0), "Villain2"));
        assertEquals(60, hands.get(0).getRake());
    }
}
