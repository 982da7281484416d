/*
 * Captures one evaluation's inputs and derives from them the deck of unseen cards and the number
 * of boards to enumerate. The constructor starts from a fresh deck and removes the board, the dead
 * cards and every hole-card set from it. It then sets nPots to the number of ways to complete a
 * five-card board from the cards that remain. Accessors hand out new CardSet instances rather than
 * the stored fields.
 */
package com.evlador.parser.handenumerator;

import com.evlador.parser.guavarepackaged.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * Handles settings before enumeration.
 */
public final class HandEvaluatorSettings {

    private final String gameParentType;

    private final CardSet[] holeCards;

    private final CardSet boardCards;

    private final CardSet deadCards;

    private final double nPots;

    private final CardSet deck;

    public HandEvaluatorSettings(String gameParentType, CardSet boardCards, CardSet deadCards,
                                 List<CardSet> holeCards) {
        this.deck = CardSet.freshDeck();

        // Five-card boards are rejected, which keeps choose in calculateNumberOfEnumerations
        // between 1 and 5, as numberOfPermutations requires.
        Preconditions.checkArgument(boardCards.size() <= 4,
                "Expected 0 to 4 boards cards but found " + boardCards.size());

        this.gameParentType = gameParentType;

        this.boardCards = boardCards;

        this.deadCards = deadCards;

        deck.removeAll(boardCards.getCards());

        deck.removeAll(deadCards.getCards());

        CardSet[] cardSets = holeCards.toArray(new CardSet[0]);

        this.holeCards = new CardSet[cardSets.length];

        int i = 0;

        // Hole sets are stored in list order, which fixes the player index used by the evaluator's
        // result arrays.
        for (CardSet cardSet : cardSets) {
            this.holeCards[i] = cardSet;
            i++;
            deck.removeAll(cardSet.getCards());
        }

        this.nPots = calculateNumberOfEnumerations();
    }

    /**
     * Returns the falling product chooseFrom × (chooseFrom − 1) × … over choose factors: (48, 5)
     * gives 205,476,480 and (5, 5) gives 120. With choose = 1 the loop does not run and chooseFrom
     * is returned.
     */
    private static long numberOfPermutations(int chooseFrom, int choose) {
        Preconditions.checkArgument(choose >= 1);
        Preconditions.checkArgument(choose <= 5);
        Preconditions.checkArgument(chooseFrom >= choose);

        long result = chooseFrom;

        for (int i = chooseFrom - 1; i >= chooseFrom - choose + 1; i--) {
            result *= i;
        }

        return result;
    }

    /**
     * Returns a deep copy.
     *
     * @return array of CardSets.
     */
    public CardSet[] holeCards() {
        CardSet[] result = new CardSet[holeCards.length];
        for (int i = 0; i < holeCards.length; i++) {
            result[i] = new CardSet(holeCards[i]);
        }
        return result;
    }

    /**
     * Returns a deep copy.
     *
     * @return a copy of the board cards.
     */
    public CardSet boardCards() {
        return new CardSet(boardCards);
    }

    /**
     * The total number of pots.
     *
     * @return number of potential enumerations.
     */
    public double nPots() {
        return nPots;
    }

    /**
     * A deep copy of the CardSet.
     *
     * @return the deck that does not have cards handled yet.
     */
    public CardSet deck() {
        return new CardSet(deck);
    }

    public String getGameParentType() {
        return gameParentType;
    }

    private long calculateNumberOfEnumerations() {
        // Counts combinations as a falling product divided by choose!. For example, 48 unseen
        // cards with an empty board give 205,476,480 / 120 = 1,712,304, and with four board cards
        // the count is simply the deck size.
        final int choose = 5 - boardCards.size();
        final long numerator = numberOfPermutations(deck.size(), choose);
        final long denominator = numberOfPermutations(choose, choose);
        return numerator / denominator;
    }

    @Override
    public String toString() {
        return "HandEvaluatorSettings{" +
                "holeCards=" + (holeCards == null ? null : Arrays.asList(holeCards)) +
                ", boardCards=" + boardCards +
                ", deadCards=" + deadCards +
                ", nPots=" + nPots +
                ", deck=" + deck +
                '}';
    }
}
