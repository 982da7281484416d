package com.evlador.parser.networks.barriere;

import com.evlador.parser.HandFactory;
import com.evlador.parser.Samples;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.summary.HandSummary;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BarrierePokerHandParserTest {

    private Hand cashHand() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "BarrierePoker_Paris01_20120315.txt");
        assertEquals(1, hands.size());
        return hands.get(0);
    }

    @Test
    void parsesCashHand() throws IOException {
        Hand hand = cashHand();
        // 905 minus 45 of rake leaves 860; the winner's 450 in makes a take of 410, and the loser
        // is down the 450 called.
        assertEquals(905, hand.getTotalPotIncludingRake());
        assertEquals(45, hand.getRake());
        assertEquals(410, Samples.take(hand, "HeroFR"));
        assertEquals(-450, Samples.take(hand, "Bruno"));
    }

    @Test
    void keepsShownCardsAfterTheParserMovesOn() throws IOException {
        Hand hand = cashHand();
        // String.valueOf makes a missing entry show as "null" in the failure message instead of
        // throwing.
        assertEquals("Cards{[Kc, Ks]}", String.valueOf(hand.getCardsMap().get(new Player(PokerNetwork.BARRIERE_POKER, "HeroFR"))));
        assertEquals("Cards{[Ah, Ad]}", String.valueOf(hand.getCardsMap().get(new Player(PokerNetwork.BARRIERE_POKER, "Bruno"))));
    }

    /** Slip: "Alexandre posts the big blind" was read as the seated "Alex", and the hand failed. */
    @Test
    void readsTheLongestSeatedName() throws IOException {
        List<Hand> hands = Samples.hands(getClass(), "BarrierePoker_Lille02_20130424.txt");
        assertEquals(1, hands.size());
        assertEquals(28, Samples.take(hands.get(0), "MarcelH"));
    }

    /** Slip: the hand had no pot, so the all-in equity was worked out over a pot total of 0. */
    @Test
    void givesAnAllInEquity() throws IOException {
        Hand hand = Samples.hands(getClass(), "BarrierePoker_Lyon07_20130422.txt").get(0);
        double equity = new HandSummary(hand).getPlayerSummary("MarcelH").getEquityPercentage();
        // NaN fails both comparisons, so a division by a zero pot is caught here as well.
        assertTrue(equity > 0 && equity < 1, String.valueOf(equity));
    }

    @Test
    void stopsAtAFileEndingOnAHandHeader() throws IOException {
        // a file ending, without a newline, on a hand's header line left the word reader spinning at the end of the file
        String text = Samples.text(Samples.file(getClass(), "BarrierePoker_Lille02_20130424.txt"))
                + "\nBarrierePoker.fr Game #229100702: Table Lille02 \u20ac0.05/\u20ac0.10 6 Handed No Limit Hold'em 2013/04/24 22:11:10 +02:00";
        // The call runs on another thread and is cut off after 10 s, so a loop fails the test
        // instead of hanging the build.
        List<Hand> hands = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HandFactory.createHands(text));
        // The lone header must not add a hand.
        assertEquals(1, hands.size());
        assertEquals(28, Samples.take(hands.get(0), "MarcelH"));
    }
}
