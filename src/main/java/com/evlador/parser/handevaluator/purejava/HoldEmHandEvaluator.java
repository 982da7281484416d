/*
 * Finds the best Hold'em high hand by trying every five-card subset of the given cards and ranking
 * each through the shared equivalence classes. Each subset's ranks are ordered the way
 * OmahaHandEvaluator arranges them, so they form a lookup key. No low hand is evaluated.
 */
package com.evlador.parser.handevaluator.purejava;

import com.evlador.parser.handevaluator.HandEvaluator;
import com.evlador.parser.handevaluator.OmahaHandEvaluator;
import com.evlador.parser.handevaluator.classes.EquivalenceClass;

public class HoldEmHandEvaluator extends HandEvaluator {

    private static final HandEvaluator instance = new HoldEmHandEvaluator();

    public static HandEvaluator getInstance() {
        return instance;
    }

    /**
     * The best five of the cards: the hole cards and the board
     */
    @Override
    public EquivalenceClass calculateEquivalenceClassHigh(byte[] cards) {
        EquivalenceClass best = null;
        // Each mask with five bits set picks one subset; for seven cards, 21 of the 128 masks
        // qualify. With fewer than five cards no mask qualifies, and the result is null.
        for (int mask = 0; mask < 1 << cards.length; mask++) {
            if (Integer.bitCount(mask) == 5) {
                byte[] hand = new byte[5];
                int n = 0;
                for (int i = 0; i < cards.length; i++) {
                    if ((mask & 1 << i) != 0) {
                        hand[n++] = cards[i];
                    }
                }
                EquivalenceClass equivalenceClass = evaluate(hand);
                // Keeps whichever class compares greater, so the order of the cards does not
                // matter.
                if (best == null || equivalenceClass.compareTo(best) > 0) {
                    best = equivalenceClass;
                }
            }
        }
        return best;
    }

    @Override
    public EquivalenceClass calculateEquivalenceClassLow(int numHoleCards, byte[] cards) {
        // No low is evaluated here; callers always get null.
        return null;
    }

    private static EquivalenceClass evaluate(byte[] hand) {
        // ranks as OmahaHandEvaluator arranges them: the most frequent first, then the higher
        int[] counts = new int[13];
        boolean flush = true;
        for (byte card : hand) {
            counts[OmahaHandEvaluator.rank(card)]++;
            // A card byte keeps its suit in the low two bits, so the hand is a flush only if every
            // card shares the first card's suit.
            flush &= (card & 3) == (hand[0] & 3);
        }
        byte[] ranks = new byte[5];
        int n = 0;
        for (int count = 4; count > 0; count--) {
            for (byte rank = 12; rank >= 0; rank--) {
                if (counts[rank] == count) {
                    for (int i = 0; i < count; i++) {
                        ranks[n++] = rank;
                    }
                }
            }
        }
        // An ace first with a five next can only be A-5-4-3-2: a single ace leads only when every
        // rank is single.
        if (ranks[0] == 12 && ranks[1] == 3) {
            OmahaHandEvaluator.rotate(ranks); // five-high straight
        }
        // only the hand's own category knows these ranks
        for (int groupid = 8; groupid >= 0; groupid--) {
            // A flush is looked up only in groupids 8 and 5, and any other hand only in the
            // remaining groups, from best to worst. The first group that has these ranks as a key
            // wins. For example, K-K-7-7-2 off-suit gives ranks 11,11,5,5,0, and that key exists
            // only in group 2.
            if ((groupid == 8 || groupid == 5) == flush) {
                EquivalenceClass equivalenceClass = OmahaHandEvaluator.getEquivalenceClass(groupid, ranks);
                if (equivalenceClass != null) {
                    return equivalenceClass;
                }
            }
        }
        return null;
    }
}
