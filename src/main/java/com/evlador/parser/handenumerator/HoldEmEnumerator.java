package com.evlador.parser.handenumerator;

/**
 * Task for threads that enumerate Hold'em equity calculations. The boards are
 * dealt and the pots awarded as in {@link OmahaHighEnumerator}, but each
 * player's hand is the best five of his two hole cards and the five board
 * cards.
 */
public class HoldEmEnumerator extends OmahaHighEnumerator {

	public HoldEmEnumerator(int threadInstance, int threadCount, CardSet deck,
			CardSet[] holeCards, CardSet boardCards) {
		super(threadInstance, threadCount, holeCards, boardCards, deck.toLongArray(), boardCards.encode());
	}

	@Override
	protected int evaluatePlayer(int player, long[] cardsAsLongs) {
		// two hole cards make a single combination: both of them
		return bestFiveOfSeven(board5 | holeCardCombinationsEncoded[player][0]);
	}

	/**
	 * The value of the best five cards of an encoded seven-card hand: the best
	 * of the hands left by taking out each pair of its cards.
	 */
	private static int bestFiveOfSeven(long hand) {
		long[] cards = new long[7];
		long rest = hand;
		for (int i = 0; i < 7; i++) {
			cards[i] = Long.lowestOneBit(rest);
			rest ^= cards[i];
		}
		int best = 0;
		for (int first = 0; first < 6; first++) {
			for (int second = first + 1; second < 7; second++) {
				best = Math.max(best, HandEvalOld.hand5Eval(hand & ~(cards[first] | cards[second])));
			}
		}
		return best;
	}
}
