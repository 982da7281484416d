package com.evlador.parser.handenumerator;

/**
 * Evaluates poker hands in the encoded form of {@link HandEnumeratorCard#toEncoded()}: one bit per
 * card, bit {@code suit.ordinal() * 13 + rank.ordinal()}.
 */
public final class HandEvalOld {

    private static final int RANK_BITS = 0x1FFF;

    /**
     * Ace, deuce, trey, four and five: the lowest straight.
     */
    private static final int WHEEL = 0x100F;

    private static final int HIGH_CARD = 1;
    private static final int PAIR = 2;
    private static final int TWO_PAIR = 3;
    private static final int TRIPS = 4;
    private static final int STRAIGHT = 5;
    private static final int FLUSH = 6;
    private static final int FULL_HOUSE = 7;
    private static final int QUADS = 8;
    private static final int STRAIGHT_FLUSH = 9;

    private HandEvalOld() {
    }

    public static long encode(CardSet cards) {
        long encoded = 0;
        for (HandEnumeratorCard card : cards.getCards()) {
            encoded |= card.toEncoded();
        }
        return encoded;
    }

    /**
     * The value of the five cards in an encoded hand: higher for the better hand, equal for hands
     * of equal value, and always positive. It is the category shifted above the ranks that decide
     * between hands of that category, four bits each, the most significant first.
     */
    public static int hand5Eval(long hand) {
        int[] counts = new int[13];
        int rankMask = 0;
        boolean flush = false;
        for (int suit = 0; suit < 4; suit++) {
            int suitMask = (int) (hand >>> (suit * 13)) & RANK_BITS;
            flush |= Integer.bitCount(suitMask) == 5;
            rankMask |= suitMask;
            for (int rank = 0; rank < 13; rank++) {
                counts[rank] += (suitMask >>> rank) & 1;
            }
        }

        // ranks ordered by how often they occur, then from high to low
        int ranks = 0;
        int mostOfARank = 0;
        for (int count = 4; count >= 1; count--) {
            for (int rank = 12; rank >= 0; rank--) {
                if (counts[rank] == count) {
                    ranks = ranks << 4 | rank;
                    mostOfARank = Math.max(mostOfARank, count);
                }
            }
        }

        int distinctRanks = Integer.bitCount(rankMask);
        int lowestRank = Integer.numberOfTrailingZeros(rankMask);
        int straightHigh = -1;
        if (rankMask == WHEEL) {
            straightHigh = 3;
        } else if (distinctRanks == 5 && rankMask >>> lowestRank == 0x1F) {
            straightHigh = lowestRank + 4;
        }

        if (straightHigh >= 0) {
            return (flush ? STRAIGHT_FLUSH : STRAIGHT) << 20 | straightHigh;
        }
        if (mostOfARank == 4) {
            return QUADS << 20 | ranks;
        }
        if (mostOfARank == 3) {
            return (distinctRanks == 2 ? FULL_HOUSE : TRIPS) << 20 | ranks;
        }
        if (flush) {
            return FLUSH << 20 | ranks;
        }
        if (mostOfARank == 2) {
            return (distinctRanks == 3 ? TWO_PAIR : PAIR) << 20 | ranks;
        }
        return HIGH_CARD << 20 | ranks;
    }
}
