package com.evlador.parser.handenumerator;

import java.util.Collection;

/**
 * Template task for threads that enumerate Omaha equity calculations. These
 * enumerations are in fact subtly different in a number of different Omaha
 * types, so while much of this code is generic, the evaluation aspects of this
 * class are Omaha High only.
 * <p>
 * We cannot assume (as Hold'em does) that each hole card will combine with any
 * board card, so we precompute hole card hands.
 * <p>
 * The hole card hands correspond to their indices in each player's CardSet of
 * hole cards.
 *
 */
public class OmahaHighEnumerator implements HandEnumeratorTask {

	/**
	 * The number of players in the hand.
	 */
	protected final int nPlayers;

	private final int startIx;
	private final int increment;

	/**
	 * Each player's number of outright wins.
	 */
	protected final long[] wins;

	/**
	 * Each player's number of split pots.
	 */
	protected final long[] splits;
	
	/**
	 * Each player's total relative amount of the pot won. See also
	 * {@link HandEnumeratorTask}.
	 */
	protected final double[] partialPots;

	/**
	 * Encoded board cards passed in from the input.
	 */
	private final long constantBoard;

	/**
	 * The number of constant cards passed in from the input.
	 */
	private final int nBoardCards;

	/**
	 * Encoded cards remaining in the deck, used to complete the board.
	 */
	private final long[] deck;

	/**
	 * used for determining winner at end of played-out board
	 */
	protected final int[] handValue;

	private final int limitIx1;
	private final int limitIx2;
	private final int limitIx3;
	private final int limitIx4;
	private final int limitIx5;

	/**
	 * Pre-computed combinations of all pairs of hole cards for each player, in
	 * encoded form.
	 */
	protected final long[][] holeCardCombinationsEncoded;
	
	/**
	 * The board as built up so far, holding one to five cards respectively.
	 */
	private long board1;
	private long board2;
	private long board3;
	private long board4;
	protected long board5;

	/**
	 * @param threadInstance A unique (non-negative) number for each of the
	 * threads executing in parallel
	 * @param threadInstancesTotal The total number of threads, so that this
	 * thread knows which part of the input to evaluate
	 * @param holeCards The hole cards of each player
	 * @param boardCards The known board cards
	 * @param deckAsLongs The encoded cards that must be distributed between this
	 * thread's HandEnumeratorTask and other sibling threads instances.
	 * @param boardCardsAsLong The long that represents the input board cards,
	 * possibly empty
	 */
	public OmahaHighEnumerator(int threadInstance, int threadInstancesTotal,
			CardSet[] holeCards, CardSet boardCards, long[] deckAsLongs,
			long boardCardsAsLong) {

		this.startIx = threadInstance;
		this.increment = threadInstancesTotal;

		deck = deckAsLongs;
		nBoardCards = boardCards.size();
		constantBoard = boardCardsAsLong;

		this.nPlayers = holeCards.length;
		wins = new long[nPlayers];
		splits = new long[nPlayers];
		partialPots = new double[nPlayers];
		handValue = new int[nPlayers];

		limitIx1 = deckAsLongs.length - 5;
		limitIx2 = deckAsLongs.length - 4;
		limitIx3 = deckAsLongs.length - 3;
		limitIx4 = deckAsLongs.length - 2;
		limitIx5 = deckAsLongs.length - 1;
		holeCardCombinationsEncoded = determinePlayerCandidateHoleCards(holeCards, nPlayers);
	}
	
	protected static long[] getCardsAsLongs(long board) {
		long[] cards = new long[5];
		int index = 0;
		for (int pos = 0; pos < 63; pos++) {
			long card = 1L << pos;
			if ((card & board) != 0) {
				cards[index++] = card;
				if (index == 5) {
					return cards;
				}
			}
		}
		return cards;
	}
	
	private long[][] determinePlayerCandidateHoleCards(CardSet[] holeCards, int nPlayers) {
		long[][] holeCardCombinationsEncoded = new long[nPlayers][];
		for (int i = 0; i < nPlayers; i++) {
			Collection<HandEnumeratorCard> cards = holeCards[i].getCards();
			HandEnumeratorCard[] handEnumeratorCards = cards.toArray(new HandEnumeratorCard[0]);
			int cardCount = handEnumeratorCards.length;
			holeCardCombinationsEncoded[i] = new long[cardCount * (cardCount - 1) / 2];
			int count = 0;
			for (int j = 0; j < cardCount - 1; j++) {
				for (int k = j + 1; k < cardCount; k++) {
					long first = handEnumeratorCards[j].toEncoded();
					long second = handEnumeratorCards[k].toEncoded();
					holeCardCombinationsEncoded[i][count++] = first | second;
				}
			}
		}
		return holeCardCombinationsEncoded;
	}

	@Override
	public long[] getWins() {
		return wins;
	}

	@Override
	public long[] getSplits() {
		return splits;
	}

	@Override
	public double[] getPartialPots() {
		return partialPots;
	}

	/**
	 * Enumerates every completion of the board, this thread taking every
	 * increment-th choice of the first dealt card.
	 */
	@Override
	public Void call() throws Exception {
		switch (nBoardCards) {
		case 0:
			for (int deckIx1 = startIx; deckIx1 <= limitIx1; deckIx1 += increment) {
				board1 = deck[deckIx1];
				for (int deckIx2 = deckIx1 + 1; deckIx2 <= limitIx2; deckIx2++) {
					board2 = board1 | deck[deckIx2];
					for (int deckIx3 = deckIx2 + 1; deckIx3 <= limitIx3; deckIx3++) {
						board3 = board2 | deck[deckIx3];
						for (int deckIx4 = deckIx3 + 1; deckIx4 <= limitIx4; deckIx4++) {
							board4 = board3 | deck[deckIx4];
							for (int deckIx5 = deckIx4 + 1; deckIx5 <= limitIx5; deckIx5++) {
								board5 = board4 | deck[deckIx5];
								potResults();
							}
						}
					}
				}
			}
			break;
		case 1:
			for (int deckIx2 = startIx; deckIx2 <= limitIx2; deckIx2 += increment) {
				board2 = constantBoard | deck[deckIx2];
				for (int deckIx3 = deckIx2 + 1; deckIx3 <= limitIx3; deckIx3++) {
					board3 = board2 | deck[deckIx3];
					for (int deckIx4 = deckIx3 + 1; deckIx4 <= limitIx4; deckIx4++) {
						board4 = board3 | deck[deckIx4];
						for (int deckIx5 = deckIx4 + 1; deckIx5 <= limitIx5; deckIx5++) {
							board5 = board4 | deck[deckIx5];
							potResults();
						}
					}
				}
			}
			break;
		case 2:
			for (int deckIx3 = startIx; deckIx3 <= limitIx3; deckIx3 += increment) {
				board3 = constantBoard | deck[deckIx3];
				for (int deckIx4 = deckIx3 + 1; deckIx4 <= limitIx4; deckIx4++) {
					board4 = board3 | deck[deckIx4];
					for (int deckIx5 = deckIx4 + 1; deckIx5 <= limitIx5; deckIx5++) {
						board5 = board4 | deck[deckIx5];
						potResults();
					}
				}
			}
			break;
		case 3:
			for (int deckIx4 = startIx; deckIx4 <= limitIx4; deckIx4 += increment) {
				board4 = constantBoard | deck[deckIx4];
				for (int deckIx5 = deckIx4 + 1; deckIx5 <= limitIx5; deckIx5++) {
					board5 = board4 | deck[deckIx5];
					potResults();
				}
			}
			break;
		case 4:
			for (int deckIx5 = startIx; deckIx5 <= limitIx5; deckIx5 += increment) {
				board5 = constantBoard | deck[deckIx5];
				potResults();
			}
			break;
		default:
			break;
		}

		return null;
	}

	protected void potResults() {
		int bestEval = 0;
		int winningPlayer = 0;
		int waysSplit = 0;
		long[] cardsAsLongs = getCardsAsLongs(board5);
		for (int player = 0; player < nPlayers; player++) {
			int bestEvalForPlayer = evaluatePlayer(player, cardsAsLongs);
			int[] handValue = this.handValue;
			int eval = bestEvalForPlayer;
			handValue[player] = bestEvalForPlayer;
			if (eval > bestEval) {
				bestEval = eval;
				waysSplit = 0;
				winningPlayer = player;
			} else if (eval == bestEval) {
				waysSplit += 1;
			}
		}

		if (waysSplit == 0) {
			wins[winningPlayer] += 1;
		} else {
			waysSplit += 1;
			double partialPot = 1.0 / waysSplit;
			for (int i = 0, tiesLeft = waysSplit; tiesLeft > 0; i++) {
				if (handValue[i] == bestEval) {
					partialPots[i] += partialPot;
					splits[i] += 1;
					tiesLeft--;
				}
			}
		}
	}

	protected int evaluatePlayer(int player, long[] cardsAsLongs) {
		int bestEvalForPlayer = 0;
		// exactly three board cards combine with exactly two hole cards
		for (int first = 0; first < 3; first++) {
			for (int second = first + 1; second < 4; second++) {
				for (int third = second + 1; third < 5; third++) {
					long candidateBoard = cardsAsLongs[first] | cardsAsLongs[second] | cardsAsLongs[third];
					long[] candidateHoleHands = this.holeCardCombinationsEncoded[player];
					for (int holeIndex = 0; holeIndex < candidateHoleHands.length; holeIndex++) {
						long candidateHoleHand = candidateHoleHands[holeIndex];
						long candidateHand = candidateBoard | candidateHoleHand;
						int evalForPlayer = HandEvalOld.hand5Eval(candidateHand);
						if (evalForPlayer > bestEvalForPlayer) {
							bestEvalForPlayer = evalForPlayer;
						}
					}
				}
			}
		}
		return bestEvalForPlayer;
	}
}
