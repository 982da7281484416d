/*
 * Checks the hand values built by the hand descriptions. For Hold'em and Omaha high it checks the
 * category and the ranks picked as the best five cards, and that compareTo orders hands. It also
 * checks the Omaha low ordering by compareOmahaLow, where a negative result means the first low is
 * better. The helpers turn card text into hole cards and a board, splitting the board on spaces.
 */
package com.evlador.parser.handevaluator;

import com.evlador.parser.handevaluator.classes.EquivalenceClass;
import com.evlador.parser.model.Cards;
import com.evlador.parser.model.GameParentType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandEvaluationTest {

    private final HandDescriptions descriptions = HandDescriptions.getInstance();

    private EquivalenceClass high(GameParentType type, String board, String... holeCards) {
        return descriptions.toEquivalenceClass(type, new Cards(holeCards), new Cards(board.split(" ")));
    }

    private EquivalenceClass low(String board, String... holeCards) {
        return descriptions.toOmahaLowEquivalenceClass(new Cards(holeCards), new Cards(board.split(" ")));
    }

    @Test
    void holdEmBestOfSevenTakesTheHigherCategoryAndTheHigherKicker() {
        EquivalenceClass flush = high(GameParentType.HOLDEM, "3h 4c 5d 9h Kh", "Ah", "2h");
        assertEquals("Flush", flush.getDescription());
        // Ranks are listed high to low, so the five hearts read ace, king, nine, trey, deuce.
        assertEquals("A, K, 9, 3, 2", flush.getCards());

        EquivalenceClass aceKicker = high(GameParentType.HOLDEM, "Ks 9c 7h 4d 2s", "Ah", "Kd");
        // The shared pair of kings leads, then the ace kicker, so the same board with a queen
        // kicker loses.
        assertEquals("K, K, A, 9, 7", aceKicker.getCards());
        assertTrue(aceKicker.compareTo(high(GameParentType.HOLDEM, "Ks 9c 7h 4d 2s", "Kh", "Qc")) > 0);
    }

    @Test
    void omahaUsesTwoHoleCardsAndThreeBoardCards() {
        // Omaha needs exactly two hole cards and three board cards. The ace of hearts with three
        // board hearts is no flush, and no straight fits, so ace-king plus the board's ten, eight
        // and five is best.
        EquivalenceClass hand = high(GameParentType.OMAHA, "2h 5h 8h Th 3c", "Ah", "Kc", "Qd", "Js");
        assertEquals("High Card", hand.getDescription());
        assertEquals("A, K, T, 8, 5", hand.getCards());
    }

    @Test
    void wheelRanksBelowSixHighStraight() {
        EquivalenceClass wheel = high(GameParentType.OMAHA, "3c 4d 5h Qs 9d", "Ah", "2s", "Jc", "Td");
        EquivalenceClass sixHigh = high(GameParentType.OMAHA, "3c 4d 5h Qs 9d", "6c", "2d", "Jh", "Tc");
        assertEquals("Straight", wheel.getDescription());
        // The wheel ranks as a five-high straight, so the six-high straight beats it even though
        // the wheel holds an ace.
        assertTrue(sixHigh.compareTo(wheel) > 0);
    }

    @Test
    void lowBeatsWorseLowAndNoLowLoses() {
        EquivalenceClass sevenLow = low("2c 5d 7h Ks Qd", "Ah", "3s", "Kc", "Kd");
        EquivalenceClass eightLow = low("2c 5d 7h Ks Qd", "Ah", "8s", "Jc", "Td");
        EquivalenceClass noLow = low("2c 5d 7h Ks Qd", "Jh", "Ts", "9c", "9d");
        // Seven-five-three-two-ace beats eight-seven-five-two-ace, and an eight low beats a hand
        // whose hole cards are all above eight.
        assertTrue(sevenLow.compareOmahaLow(eightLow) < 0);
        assertTrue(eightLow.compareOmahaLow(noLow) < 0);
    }

    @Test
    void lowWithTheLowerTopCardBeatsALowWithASmallerRankSum() {
        // Lows compare from the top card down, so 7-6-4-3-2 (sum 22) beats 8-4-3-2-A (sum 18).
        // With getOmahaLow's bit ids that is 110 against 143.
        EquivalenceClass sevenSixLow = low("2c 3d 4h Ks Qd", "7h", "6s", "Kc", "Kd");
        EquivalenceClass eightFourLow = low("2c 3d 4h Ks Qd", "8h", "As", "Jc", "Td");
        assertTrue(sevenSixLow.compareOmahaLow(eightFourLow) < 0);
    }

    @Test
    void localizedDescriptionComesFromHandnames() {
        EquivalenceClass trips = high(GameParentType.HOLDEM, "7c 7d Ks 4d 2s", "7h", "Qc");
        assertEquals("Three of a Kind", descriptions.getLocalizedDescription(trips));
    }
}
