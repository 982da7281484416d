package com.evlador.parser.networks.winamax;

import com.evlador.parser.Samples;
import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.TournamentSummary;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each test parses a sample file from this package and checks pots, rake and each player's net
 * take in cents.
 */
class WinamaxTest {

    @Test
    void cashHandFromTextAndFile() throws IOException {
        Hand hand = Samples.hands(getClass(), "cash.txt").get(0);
        // flop all-in: mendiant's set of sevens beats a pair of kings
        assertEquals(List.of(1555L), hand.getPots());
        // The pot of 1555 less the 77 rake leaves 1478, and mendiant's 770 stake makes 1478 - 770
        // = 708.
        assertEquals(List.of(77L, 708L, -770L), List.of(hand.getRake(),
                Samples.take(hand, "mendiant"), Samples.take(hand, "HeroKing")));
    }

    @Test
    void showdownWithASidePotGoesToTheBetterHands() throws IOException {
        Hand hand = Samples.hands(getClass(), "side-pot.txt").get(0);
        assertEquals(List.of(1200L, 1200L), hand.getPots());
        // The takes sum to minus the rake: 743 + 142 - 1000 = -115.
        assertEquals(115, hand.getRake());
        // aces take the main pot, kings the side pot over queen high
        assertEquals(743, Samples.take(hand, "Pascal31"));
        assertEquals(142, Samples.take(hand, "HeroKing"));
        assertEquals(-1000, Samples.take(hand, "ZoeLaFolle"));
    }

    @Test
    void tournamentSummary() throws IOException {
        TournamentSummary summary = Samples.summaries(getClass(), "summary.txt").get(0);
        assertEquals("412314237", summary.getTournamentNumber());
        // 45€ + 5€, 87th of 1520 for 120€
        assertEquals(List.of(4500L, 500L, 1520, 87, 12000L), List.of(summary.getBuyInExcludingRake(), summary.getRake(),
                summary.getTotalEntrants(), summary.getHeroPosition(), summary.getHeroWinningsExcludingBounties()));
    }

    @Test
    void potWonWithoutShowdownGetsTheHoldUp() throws IOException {
        // the hold-up money goes to a pot won without a showdown too, as to a showdown pot
        Hand hand = Samples.hands(getClass(), "hold-up.txt").get(0);
        // A take of 45 means the 30 added sits on top of the pot the player won.
        assertEquals(30L, hand.getProperties().get(GameProperties.Key.ADDED_TO_POT));
        assertEquals(45, Samples.take(hand, "Skaniacl"));
    }

    @Test
    void tellsApartPlayersWhoseNameStartsWithAnother() throws IOException {
        // mendiant's actions were given to "mendi", seated before him, and his pot to HeroKing
        Hand hand = Samples.hands(getClass(), "prefix-names.txt").get(0);
        assertEquals(List.of(1555L), hand.getPots());
        // This is the same hand as the cash sample with "mendi" added, so the rake and takes must
        // stay the same.
        assertEquals(List.of(77L, 708L, -770L, -10L), List.of(hand.getRake(),
                Samples.take(hand, "mendiant"), Samples.take(hand, "HeroKing"), Samples.take(hand, "mendi")));
    }
}
