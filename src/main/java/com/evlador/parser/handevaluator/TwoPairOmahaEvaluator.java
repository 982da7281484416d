package com.evlador.parser.handevaluator;

import com.evlador.parser.handevaluator.classes.EquivalenceClass;

public class TwoPairOmahaEvaluator {

    public EquivalenceClass highestTwoPair(final byte[] hand) {
        // We have found a two pair. Now we need to iterate through all possible choices of two cards from hand
        // in order to build a five card hand with the highest payout.
        EquivalenceClass highestTwoPair = null;
        byte[] ranks = new byte[5];
        for (byte i = 0; i < 3; i++) {
            ranks[0] = OmahaHandEvaluator.rank(hand[i]);
            for (byte j = (byte) (i + 1); j < 4; j++) {
                ranks[1] = OmahaHandEvaluator.rank(hand[j]);
                for (byte k = 0; k < 3; k++) {
                    ranks[2] = OmahaHandEvaluator.rank(hand[k + 4]);
                    for (byte l = (byte) (k + 1); l < 4; l++) {
                        ranks[3] = OmahaHandEvaluator.rank(hand[l + 4]);
                        if (!OmahaHandEvaluator.allDifferent(ranks, 4)) {
                            for (byte m = (byte) (l + 1); m < 5; m++) {
                                ranks[4] = OmahaHandEvaluator.rank(hand[m + 4]);
                                if (OmahaHandEvaluator.gotThreeRanks_(ranks, 5)) {
                                    EquivalenceClass equivalenceClass = evaluateTwoPair(ranks);
                                    if (highestTwoPair == null) {
                                        highestTwoPair = equivalenceClass;
                                    } else if (equivalenceClass.compareTo(highestTwoPair) > 0) {
                                        highestTwoPair = equivalenceClass;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return highestTwoPair;
    }

    private EquivalenceClass evaluateTwoPair(final byte[] ranks) {
        byte[] safeCopy = new byte[5];
        System.arraycopy(ranks, 0, safeCopy, 0, ranks.length);
        OmahaHandEvaluator.reverseSort(safeCopy);
        // What we want to do here is repeatedly rotate the ranks until the non-adjacent cards match.
        // As we know we have exactly two pair, we should only have to do this rotation at most once.
        if (safeCopy[1] == safeCopy[2]) {
            OmahaHandEvaluator.rotate(safeCopy);
        } else if (safeCopy[3] == safeCopy[4]) {
            OmahaHandEvaluator.swapElements(safeCopy, 2, 4);
        }
        return OmahaHandEvaluator.getEquivalenceClass(2, safeCopy);
    }
}
