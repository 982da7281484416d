/*
 * Computes Omaha hi-lo pot shares for each enumerated board on top of the high-only enumerator.
 * The constructor builds a low mask for every two-card hole pair of each player. For each board,
 * potResults tries every three-of-five board subset with every hole pair, keeping the largest
 * hand5Eval value and the smallest qualifying low mask. The high half goes to the best high hand,
 * the low half only when someone qualifies, and with no low the high winners take the whole pot.
 */
package com.evlador.parser.handenumerator;

import java.util.Collection;

/**
 * Template task for threads that enumerate Omaha hi-lo equity calculations. 
 *
 */
public class OmahaHiLoEnumerator extends OmahaHighEnumerator {

	/**
	 * Bit 0 is not used by any playable rank, whose bits are 1 to 8, so a card above eight sets
	 * bit 0 and lowValue rejects the hand.
	 */
	private static final int CANNOT_PLAY_LOW = 1;
	/**
	 * Lows are ranked by comparing masks as integers, so the highest card decides first, e.g. bits
	 * 1 to 5 (62) beat bits 2 to 6 (124).
	 */
	private static final int NO_QUALIFYING_LOW = Integer.MAX_VALUE;

	/**
	 * For each player, the low-hi set bit mask of the low contribution of 2
	 * hole cards for each combination of two chosen cards in that player's hole
	 * cards.
	 */
	private final int[][] holeCombinationLowMasks;
	private final int[] bestHigh;
	private final int[] bestLow;
	
	public OmahaHiLoEnumerator(int threadInstance, int threadInstancesTotal,
			CardSet[] holeCards, CardSet boardCards, long[] deckAsLongs, long boardCardsAsLong) {
		super(threadInstance, threadInstancesTotal, holeCards, boardCards, deckAsLongs, boardCardsAsLong);
		holeCombinationLowMasks = determineHoleCombinationLowMasks(holeCards);
		bestHigh = new int[nPlayers];
		bestLow = new int[nPlayers];
	}

	private int[][] determineHoleCombinationLowMasks(CardSet[] holeCards) {
		int[][] lowMasks = new int[holeCards.length][];
		for (int i = 0; i < holeCards.length; i++) {
			Collection<HandEnumeratorCard> cards = holeCards[i].getCards();
			HandEnumeratorCard[] handCards = cards.toArray(new HandEnumeratorCard[0]);
			int cardCount = handCards.length;
			// n cards give n(n-1)/2 pairs, e.g. four cards give six masks, filled in j<k order.
			lowMasks[i] = new int[cardCount * (cardCount - 1) / 2];
			int count = 0;
			for (int j = 0; j < cardCount - 1; j++) {
				for (int k = j + 1; k < cardCount; k++) {
					// Equal ranks share one bit, so a pair leaves fewer than five bits once the
					// board is added.
					lowMasks[i][count++] = lowBit(handCards[j]) | lowBit(handCards[k]);
				}
			}
		}
		return lowMasks;
	}

	private static int lowBit(HandEnumeratorCard card) {
		return lowBitForRankOrdinal(card.getRank().ordinal());
	}

	private static int lowBitForEncodedCard(long encodedCard) {
		// The lowest set bit's position modulo 13 is taken as the rank ordinal.
		return lowBitForRankOrdinal(Long.numberOfTrailingZeros(encodedCard) % 13);
	}

	private static int lowBitForRankOrdinal(int rankOrdinal) {
		// Ordinal 12 maps to low rank 1 and the others shift by two, so ordinal 6 gives 8 and
		// ordinals 7 to 11 cannot play low.
		int lowRank = rankOrdinal == 12 ? 1 : rankOrdinal + 2;
		return lowRank <= 8 ? 1 << lowRank : CANNOT_PLAY_LOW;
	}

	private static int lowValue(int combinedMask) {
		// A low needs five distinct ranks of eight or lower and no card above eight
		if ((combinedMask & 1) == 0 && Integer.bitCount(combinedMask) == 5) {
			return combinedMask;
		}
		return NO_QUALIFYING_LOW;
	}

	@Override
	protected void potResults() {
		long[] boardCards = getCardsAsLongs(board5);
		int[] boardLowBits = new int[5];
		for (int i = 0; i < 5; i++) {
			boardLowBits[i] = lowBitForEncodedCard(boardCards[i]);
		}
		
		for (int player = 0; player < nPlayers; player++) {
			long[] highCombinations = holeCardCombinationsEncoded[player];
			int[] lowCombinations = holeCombinationLowMasks[player];
			int high = 0;
			int low = NO_QUALIFYING_LOW;
			for (int first = 0; first < 3; first++) {
				for (int second = first + 1; second < 4; second++) {
					for (int third = second + 1; third < 5; third++) {
						long candidateBoard = boardCards[first] | boardCards[second] | boardCards[third];
						int candidateBoardLow = boardLowBits[first] | boardLowBits[second] | boardLowBits[third];
						for (int holeIndex = 0; holeIndex < highCombinations.length; holeIndex++) {
							int candidateHigh = HandEvalOld.hand5Eval(candidateBoard | highCombinations[holeIndex]);
							if (candidateHigh > high) {
								high = candidateHigh;
							}
							// Uses the same index as the high combination, so both per-player
							// arrays must list hole pairs in the same order.
							int candidateLow = lowValue(candidateBoardLow | lowCombinations[holeIndex]);
							if (candidateLow < low) {
								low = candidateLow;
							}
						}
					}
				}
			}
			bestHigh[player] = high;
			bestLow[player] = low;
		}
		// The high award checks for a qualifying low itself, to choose between half and the whole
		// pot.
		awardHalf(bestHigh, true);
		if (anyQualifyingLow()) {
			awardHalf(bestLow, false);
		}
	}

	private boolean anyQualifyingLow() {
		for (int player = 0; player < nPlayers; player++) {
			if (bestLow[player] != NO_QUALIFYING_LOW) {
				return true;
			}
		}
		return false;
	}
	
	private void awardHalf(int[] values, boolean high) {
		int best = high ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		for (int player = 0; player < nPlayers; player++) {
			if (high ? values[player] > best : values[player] < best) {
				best = values[player];
			}
		}
		if (!high && best == NO_QUALIFYING_LOW) {
			return;
		}
		int winners = 0;
		for (int player = 0; player < nPlayers; player++) {
			if (values[player] == best) {
				winners += 1;
			}
		}
		// Two high winners get 0.25 each when a low qualifies and 0.5 each when none does.
		double share = (high && !anyQualifyingLow() ? 1.0 : 0.5) / winners;
		for (int player = 0; player < nPlayers; player++) {
			if (values[player] == best) {
				partialPots[player] += share;
				if (winners > 1) {
					// Each tied half counts separately, so a player tying both halves gains two
					// splits.
					splits[player] += 1;
				}
			}
		}
	}
}
