/*
 * Checks the pot shares returned by the hand evaluator for Hold'em and Omaha Hi-Lo. Each test
 * builds card sets from space-separated card text and passes them with an empty third card set. It
 * then compares each player's fraction of the pot against the expected figures within a tolerance.
 */
package com.evlador.parser.handenumerator;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class HandEvaluatorTest {

    private static double[] equities(String gameParentType, String board, String... holeCards) {
        List<CardSet> hands = new ArrayList<>();
        for (String hand : holeCards) {
            hands.add(cards(hand));
        }
        return new HandEvaluator().calculateEquityValue(
                new HandEvaluatorSettings(gameParentType, cards(board), new CardSet(), hands));
    }

    private static CardSet cards(String text) {
        CardSet cards = new CardSet();
        for (String card : text.split(" ")) {
            // Splitting an empty string on a space gives one empty piece, so this check is what
            // lets an empty board string mean no board cards.
            if (!card.isEmpty()) {
                cards.add(HandEnumeratorCard.getInstance(card));
            }
        }
        return cards;
    }

    @Test
    void acesAgainstKingsPreflopInHoldEm() {
        // all 1712304 boards; the same figure as a separate brute-force evaluator gives
        assertArrayEquals(new double[]{0.8126, 0.1874}, equities("HOLDEM", "", "Ah As", "Kd Kc"), 0.0001);
    }

    @Test
    void holdEmPlayersWhoBothPlayTheBoardSplitThePot() {
        // Both hands hold a deuce and a trey, and neither can reach five of its own suit. Every
        // river therefore leaves their best five cards equal, and each gets half.
        assertArrayEquals(new double[]{0.5, 0.5}, equities("HOLDEM", "Ts Js Qs Ks", "2c 3d", "2h 3c"), 1e-9);
    }

    @Test
    void omahaHiLoGivesTheHighHalfAndTheLowHalfToDifferentPlayers() {
        // trip kings or better always take the high; only A-6 can make a low
        assertArrayEquals(new double[]{0.5, 0.5},
                equities("OMAHA_HI_LO", "2c 3d 4h Kc", "Kd Ks Kh Qs", "Ad 6d Jc Js"), 1e-9);
    }
}
