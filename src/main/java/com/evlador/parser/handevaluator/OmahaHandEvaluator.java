package com.evlador.parser.handevaluator;

import com.evlador.parser.handevaluator.classes.EquivalenceClass;
import com.evlador.parser.handevaluator.classes.EquivalenceClasses;

public class OmahaHandEvaluator extends HandEvaluator {

	// groupids of the hand categories
	private static final int GID_STRAIGHT_FLUSH = 8;
	private static final int GID_FOUR_OF_A_KIND = 7;
	private static final int GID_FULL_HOUSE = 6;
	private static final int GID_FLUSH = 5;
	private static final int GID_STRAIGHT = 4;
	private static final int GID_THREE_OF_A_KIND = 3;
	public static final int GID_TWO_PAIR = 2;
	private static final int GID_ONE_PAIR = 1;
	private static final int GID_HIGH_CARD = 0;
	private static final int GID_OMAHA_LOW = -1;

	private static final EquivalenceClasses EQUIVALENCE_CLASSES = EquivalenceClasses.getInstance();
	/**
	 * There is one shared instance. The constructor is protected, so subclasses can still be
	 * created.
	 */
	private static HandEvaluator instance = new OmahaHandEvaluator();

	protected OmahaHandEvaluator() {
	}

	public static HandEvaluator getInstance() {
		return instance;
	}

	/**
	 * Calculate the highest hand for the cards provided
	 */
	@Override
	public EquivalenceClass calculateEquivalenceClassHigh(byte[] hand) {
		// First 4 cards are hole cards and 5-9 are board
		// Check what sort of hand is available as some hands are supersets of
		// others. eg Full House are a superset of Two Pair which is a superset of One Pair.

		// Flush
		EquivalenceClass highestFlush = highestFlush(hand);
		// Straight flush is made up from a flush and a straight, so check it now
		if (highestFlush != null && highestFlush.getGroupid() == GID_STRAIGHT_FLUSH) {
			return highestFlush;
		}

		// Four of a kind
		EquivalenceClass highestFourOfAKind = highestFourOfAKind(hand);
		if (highestFourOfAKind != null) {
			return highestFourOfAKind;
		}

		// Full House is made from a three of a kind and a pair so check now
		EquivalenceClass highestFullHouse = highestFullHouse(hand);
		if (highestFullHouse != null) {
			return highestFullHouse;
		}

		// Now we can check Flush since it's a subset of Straight Flush and we've already checked that
		if (highestFlush != null && highestFlush.getGroupid() == GID_FLUSH) {
			return highestFlush;
		}

		// Straight
		EquivalenceClass highestStraight = highestStraight(hand);
		if (highestStraight != null) {
			return highestStraight;
		}

		// Three of a kind
		EquivalenceClass highestThreeOfAKind = highestThreeOfAKind(hand);
		if (highestThreeOfAKind != null) {
			return highestThreeOfAKind;
		}

		// Two Pair
		EquivalenceClass highestTwoPair = new TwoPairOmahaEvaluator().highestTwoPair(hand);
		if (highestTwoPair != null) {
			return highestTwoPair;
		}

		// One Pair
		EquivalenceClass highestPair = highestPair(hand);
		if (highestPair != null) {
			return highestPair;
		}

		// High Card
		return highestHighCard(hand);
	}

	@Override
	public EquivalenceClass calculateEquivalenceClassLow(int numberOfPlayerCards, byte[] cards) {
		return lowestOmahaLowHand(numberOfPlayerCards, cards);
	}

	/**
	 * Return the result for the highest flush value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest flush value
	 */
	public EquivalenceClass highestFlush(byte[] hand) {
		EquivalenceClass highestFlush = null;
		byte[] flush = new byte[5];
		// An Omaha hand uses exactly two of the four player cards and three of the five board
		// cards. Here i and j pick the player pair (6 ways) and k, l and m pick the board triple
		// (10 ways), giving 60 combinations. Every highest* method and the low search use this
		// same loop shape.
		for (int i = 0; i < 3; i++) {
			int suit = (hand[i] & 3);
			flush[0] = hand[i];
			for (int j = i + 1; j < 4; j++) {
				// Only cards of the first card's suit go down to the next level, so a combination
				// is evaluated only when all five cards share that suit.
				if (suit == (hand[j] & 3)) {
					flush[1] = hand[j];
					for (int k = 0; k < 3; k++) {
						if (suit == (hand[k + 4] & 3)) {
							flush[2] = hand[k + 4];
							for (int l = k + 1; l < 4; l++) {
								if (suit == (hand[l + 4] & 3)) {
									flush[3] = hand[l + 4];
									for (int m = l + 1; m < 5; m++) {
										if (suit == (hand[m + 4] & 3)) {
											flush[4] = hand[m + 4];
											EquivalenceClass equivalenceClass = evaluateFlush(flush);
											if (highestFlush == null) {
												highestFlush = equivalenceClass;
											} else {
												if (equivalenceClass.compareTo(highestFlush) > 0) {
													highestFlush = equivalenceClass;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return highestFlush;
	}

	/**
	 * Return the result for the highest straight value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest straight value
	 */
	public EquivalenceClass highestStraight(byte[] hand) {
		EquivalenceClass highestStraight = null;
		byte[] selectedRanks = new byte[5];
		for (int i = 0; i < 3; i++) {
			selectedRanks[0] = rank(hand[i]);
			for (int j = i + 1; j < 4; j++) {
				selectedRanks[1] = rank(hand[j]);
				for (int k = 0; k < 3; k++) {
					selectedRanks[2] = rank(hand[k + 4]);
					for (int l = k + 1; l < 4; l++) {
						selectedRanks[3] = rank(hand[l + 4]);
						for (int m = l + 1; m < 5; m++) {
							selectedRanks[4] = rank(hand[m + 4]);
							boolean allDifferent = true;
							for (int s = 0; s < 4; s++) {
								for (int t = s + 1; t < 5; t++) {
									if (selectedRanks[s] == selectedRanks[t]) {
										allDifferent = false;
									}
								}
							}
							if (allDifferent) {
								byte highestRank = selectedRanks[0];
								byte lowestRank = selectedRanks[0];
								for (int s = 1; s < 5; s++) {
									if (selectedRanks[s] > highestRank) {
										highestRank = selectedRanks[s];
									}
									if (selectedRanks[s] < lowestRank) {
										lowestRank = selectedRanks[s];
									}
								}
								boolean isFiveHighStraight = true;
								byte[] desiredRanks = { 0, 1, 2, 3, 12 };
								for (byte desiredRank : desiredRanks) {
									if (!contains(selectedRanks, desiredRank)) {
										isFiveHighStraight = false;
										break;
									}
								}

								// Five distinct ranks form a straight when they span exactly four
								// steps, for example 4,5,6,7,8 since 4 + 4 = 8. The ranks
								// 0,1,2,3,12 are the one wrapped case, with rank 12 playing low.
								boolean isStraight = lowestRank + 4 == highestRank || isFiveHighStraight;
								if (isStraight) {
									EquivalenceClass equivalenceClass = evaluateStraight(selectedRanks);
									if (highestStraight == null) {
										highestStraight = equivalenceClass;
									} else {
										if (equivalenceClass.compareTo(highestStraight) > 0) {
											highestStraight = equivalenceClass;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return highestStraight;
	}

	/**
	 * Return the result for the lowest omaha low hand value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the omaha low hand value
	 */
	public EquivalenceClass lowestOmahaLowHand(int numberOfPlayerCards, byte[] hand) {
		EquivalenceClass lowestCards = null;
		byte[] selectedRanks = new byte[5];
		// Ranks before numberOfPlayerCards go to playerCardRanks and the rest to holeCardRanks.
		// Only the validity check uses this split, while the loops below read indexes 0-3 and 4-8
		// directly.
		byte[] playerCardRanks = new byte[numberOfPlayerCards];
		byte[] holeCardRanks = new byte[hand.length - numberOfPlayerCards];
		for (int i = 0; i < numberOfPlayerCards; i++) {
			playerCardRanks[i] = rank(hand[i]);
		}
		int holeCardIndex = 0;
		for (int i = numberOfPlayerCards; i < hand.length; i++) {
			holeCardRanks[holeCardIndex] = rank(hand[i]);
			holeCardIndex++;
		}
		for (int i = 0; i < 3; i++) {
			selectedRanks[0] = rank(hand[i]);
			for (int j = i + 1; j < 4; j++) {
				selectedRanks[1] = rank(hand[j]);
				for (int k = 0; k < 3; k++) {
					selectedRanks[2] = rank(hand[k + 4]);
					for (int l = k + 1; l < 4; l++) {
						selectedRanks[3] = rank(hand[l + 4]);
						for (int m = l + 1; m < 5; m++) {
							selectedRanks[4] = rank(hand[m + 4]);
							boolean allDifferent = true;
							for (int s = 0; s < 4; s++) {
								for (int t = s + 1; t < 5; t++) {
									if (selectedRanks[s] == selectedRanks[t]) {
										allDifferent = false;
									}
								}
							}
							if (allDifferent) {
								byte highestRank = selectedRanks[0];
								byte lowestRank = selectedRanks[0];
								for (int s = 1; s < 5; s++) {
									if (selectedRanks[s] > highestRank) {
										highestRank = selectedRanks[s];
									}
									if (selectedRanks[s] < lowestRank) {
										lowestRank = selectedRanks[s];
									}
								}

								boolean validOmahaHand = checkIfValidOmahaHand(selectedRanks, playerCardRanks,
										holeCardRanks);
								if (validOmahaHand) {
									EquivalenceClass equivalenceClass = evaluateOmahaLow(selectedRanks);
									if (lowestCards == null) {
										lowestCards = equivalenceClass;
									} else {
										// A null evaluateOmahaLow result never replaces a low
										// already found. A compareOmahaLow result below zero means
										// the new hand is lower and wins. The method returns null
										// when no combination qualifies.
										if (equivalenceClass != null && equivalenceClass.compareOmahaLow(lowestCards) < 0) {
											lowestCards = equivalenceClass;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return lowestCards;
	}

	private boolean checkIfValidOmahaHand(byte[] selectedRanks, byte[] playerCardRanks, byte[] holeCardRanks) {
		// ensure that three come from the hole cards and two from the player cards
		int holeCardCount = 0;
		int playerCardCount = 0;
		// Matching is by rank, not by card. Every entry in holeCardRanks and playerCardRanks equal
		// to a selected rank is counted. A rank present in both arrays therefore counts on both
		// sides, and a rank repeated within one array counts once per copy.
		for (byte rank : selectedRanks) {
			for (byte hcr : holeCardRanks) {
				if (rank == hcr) {
					holeCardCount++;
				}
			}
			for (byte hcr : playerCardRanks) {
				if (rank == hcr) {
					playerCardCount++;
				}
			}
		}
		return holeCardCount >= 3 && playerCardCount >= 2;
	}

	/**
	 * Return the result for the highest four of a kind value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest four of a kind value
	 */
	public EquivalenceClass highestFourOfAKind(byte[] hand) {
		EquivalenceClass highestFourOfAKind = null;
		byte desiredRank;
		byte[] cardsFound = new byte[5];
		for (int i = 0; i < 3; i++) {
			cardsFound[0] = hand[i]; // we'll store each card here
			for (int j = i + 1; j < 4; j++) {
				cardsFound[1] = hand[j];
				for (int k = 0; k < 3; k++) {
					cardsFound[2] = hand[k + 4];
					// If five cards hold four of a kind, any three of them contain at least two of
					// the quad rank. A combination with no repeat among its first three cards is
					// therefore skipped, and desiredRank is that repeated rank.
					if (rank(cardsFound[0]) == rank(cardsFound[1]) || rank(cardsFound[0]) == rank(cardsFound[2])) {
						desiredRank = rank(cardsFound[0]);
					} else if (rank(cardsFound[1]) == rank(cardsFound[2])) {
						desiredRank = rank(cardsFound[1]);
					} else {
						continue;
					}
					for (int l = k + 1; l < 4; l++) {
						cardsFound[3] = hand[l + 4];
						int count = 0;
						for (int cardIndex = 0; cardIndex < 4; cardIndex++) {
							byte card = cardsFound[cardIndex];
							if (rank(card) == desiredRank) {
								count++;
							}
						}
						// With four cards chosen, at least three must already match, and the fifth
						// card must raise the count to four.
						if (count >= 3) {
							for (int m = l + 1; m < 5; m++) {
								cardsFound[4] = hand[m + 4];
								int count2 = 0;
								for (int cardIndex = 0; cardIndex < 5; cardIndex++) {
									byte card = cardsFound[cardIndex];
									if (rank(card) == desiredRank) {
										count2++;
									}
								}
								if (count2 >= 4) {
									EquivalenceClass equivalenceClass = evaluateFourOfAKind(cardsFound);
									if (highestFourOfAKind == null) {
										highestFourOfAKind = equivalenceClass;
									} else {
										if (equivalenceClass.compareTo(highestFourOfAKind) > 0) {
											highestFourOfAKind = equivalenceClass;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return highestFourOfAKind;
	}

	/**
	 * Return the result for the highest three of a kind value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest three of a kind value
	 */
	public EquivalenceClass highestThreeOfAKind(byte[] hand) {
		EquivalenceClass highestThreeOfAKind = null;
		byte[] cardsFound = new byte[5];
		for (int i = 0; i < 3; i++) {
			cardsFound[0] = hand[i];
			for (int j = i + 1; j < 4; j++) {
				cardsFound[1] = hand[j];
				for (int k = 0; k < 3; k++) {
					cardsFound[2] = hand[k + 4];
					for (int l = k + 1; l < 4; l++) {
						cardsFound[3] = hand[l + 4];
						// If five cards hold trips, any four of them still contain a repeated
						// rank, so four distinct ranks end this branch early.
						if (!allRanksDifferent(cardsFound, 4)) {
							for (int m = l + 1; m < 5; m++) {
								cardsFound[4] = hand[m + 4];
								// Exactly three ranks means either trips with two kickers or two
								// pair. The loop below keeps only combinations where one rank
								// appears three times.
								if (gotThreeRanks(cardsFound, 5)) {
									boolean match = false;
									for (int s = 0; s < 3; s++) {
										for (int t = s + 1; t < 4; t++) {
											if (rank(cardsFound[s]) == rank(cardsFound[t])) {
												for (int u = t + 1; u < 5; u++) {
													if (rank(cardsFound[s]) == rank(cardsFound[u])) {
														match = true;
														break;
													}
												}
											}
											if (match) {
												break;
											}
										}
										if (match) {
											break;
										}
									}
									if (match) {
										EquivalenceClass equivalenceClass = evaluateThreeOfAKind(cardsFound);
										if (highestThreeOfAKind == null) {
											highestThreeOfAKind = equivalenceClass;
										} else {
											if (equivalenceClass.compareTo(highestThreeOfAKind) > 0) {
												highestThreeOfAKind = equivalenceClass;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return highestThreeOfAKind;
	}

	/**
	 * Return the result for the highest full house value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest full house value
	 */
	public EquivalenceClass highestFullHouse(byte[] hand) {
		EquivalenceClass highestFullHouse = null;
		byte[] cardsFound = new byte[5];
		for (int i = 0; i < 3; i++) {
			cardsFound[0] = hand[i];
			for (int j = i + 1; j < 4; j++) {
				cardsFound[1] = hand[j];
				for (int k = 0; k < 3; k++) {
					cardsFound[2] = hand[k + 4];
					// Any three cards of a full house contain a repeated rank.
					if (rank(cardsFound[0]) == rank(cardsFound[1]) || rank(cardsFound[0]) == rank(cardsFound[2]) || rank(cardsFound[1]) == rank(cardsFound[2])) {
						for (int l = k + 1; l < 4; l++) {
							cardsFound[3] = hand[l + 4];
							// Any four cards of a full house show exactly two ranks, either 3+1 or
							// 2+2.
							if (gotTwoRanks(cardsFound, 4)) {
								for (int m = l + 1; m < 5; m++) {
									cardsFound[4] = hand[m + 4];
									if (gotTwoRanks(cardsFound, 5)) {
										EquivalenceClass equivalenceClass = evaluateFullHouse(cardsFound);
										if (highestFullHouse == null) {
											highestFullHouse = equivalenceClass;
										} else {
											if (equivalenceClass.compareTo(highestFullHouse) > 0) {
												highestFullHouse = equivalenceClass;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return highestFullHouse;
	}

	private boolean gotTwoRanks(byte[] cards, int length) {
		byte[] ranks = { -1, -1 };
		// This keeps up to two distinct ranks, with -1 marking an empty slot, and a third distinct
		// rank returns false at once. It returns true only for exactly two ranks, so cards that
		// all share one rank fail.
		rankLoop: for (int cardIndex = 0; cardIndex < length; cardIndex++) {
			byte cardRank = rank(cards[cardIndex]);
			for (int i = 0; i < ranks.length; i++) {
				if (cardRank == ranks[i]) {
					continue rankLoop;
				}
				if (ranks[i] == -1) {
					ranks[i] = cardRank;
					continue rankLoop;
				}
			}
			return false;
		}
		return ranks[0] != ranks[1] && ranks[0] != -1 && ranks[1] != -1;
	}

	/**
	 * Checks whether the passed in cards have three ranks
	 * 
	 * @param cards
	 *            the cards to check
	 * @param length
	 *            the number of cards to look at
	 * @return true if there are three different ranks found in the set of cards
	 */
	public static boolean gotThreeRanks(byte[] cards, int length) {
		// This uses the same scheme with three slots and returns true only for exactly three
		// distinct ranks among the first length cards.
		byte[] ranks = { -1, -1, -1 };
		rankLoop: for (int cardIndex = 0; cardIndex < length; cardIndex++) {
			byte rank = rank(cards[cardIndex]);
			for (int i = 0; i < ranks.length; i++) {
				if (rank == ranks[i]) {
					continue rankLoop;
				}
				if (ranks[i] == -1) {
					ranks[i] = rank;
					continue rankLoop;
				}
			}
			return false;
		}
		for (byte rank : ranks) {
			if (rank == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This is the same test as gotThreeRanks, but it works on ranks already extracted rather than
	 * on cards.
	 */
	public static boolean gotThreeRanks_(byte[] ranks, int length) {
		byte[] ranksFound = { -1, -1, -1 };
		rankLoop: for (int rankIndex = 0; rankIndex < length; rankIndex++) {
			byte rank = ranks[rankIndex];
			for (int i = 0; i < ranksFound.length; i++) {
				if (rank == ranksFound[i]) {
					continue rankLoop;
				}
				if (ranksFound[i] == -1) {
					ranksFound[i] = rank;
					continue rankLoop;
				}
			}
			return false;
		}
		for (byte rank : ranksFound) {
			if (rank == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the EquivalenceClass implied by the cards passed as the argument.
	 * 
	 * @param flush
	 *            the cards to be evaluated
	 * @return the EquivalenceClass implied by the cards passed as the argument
	 */
	private EquivalenceClass evaluateFlush(byte[] flush) {
		byte[] ranks = toRanks(flush);
		reverseSort(ranks);
		// This is the same five-high reordering as in evaluateStraight, and it must happen before
		// the straight-flush lookup.
		if (ranks[0] == 12 && ranks[1] == 3 && ranks[2] == 2 && ranks[3] == 1 && ranks[4] == 0) {
			rotate(ranks);
		}
		EquivalenceClass straightFlush = getEquivalenceClass(GID_STRAIGHT_FLUSH, ranks);
		// A null straight-flush lookup is taken to mean the ranks are not consecutive, so the same
		// ranks are looked up as a plain flush.
		if (straightFlush != null) {
			return straightFlush;
		}
		return getEquivalenceClass(GID_FLUSH, ranks);
	}

	/**
	 * Returns the EquivalenceClass implied by the ranks passed as the argument.
	 * 
	 * @param ranks
	 *            the ranks to be evaluated
	 * @return the EquivalenceClass implied by the ranks passed as the argument
	 */
	private EquivalenceClass evaluateStraight(byte[] ranks) {
		// The copy is required because the caller's nested loops refill selectedRanks slot by
		// slot. Sorting it in place would scramble ranks that outer loop levels still rely on.
		byte[] safeCopy = new byte[5];
		System.arraycopy(ranks, 0, safeCopy, 0, ranks.length);
		reverseSort(safeCopy);
		// A five-high straight sorts as 12,3,2,1,0. Rotating it to 3,2,1,0,12 makes rank 12 the
		// lowest card for the lookup. No other sorted straight has 12 followed by 3.
		if (safeCopy[0] == 12 && safeCopy[1] == 3) {
			rotate(safeCopy);
		}
		return getEquivalenceClass(GID_STRAIGHT, safeCopy);
	}

	/**
	 * Returns the EquivalenceClass implied by the ranks passed as the argument.
	 * 
	 * @param ranks
	 *            the ranks to be evaluated
	 * @return the EquivalenceClass implied by the ranks passed as the argument
	 */
	private EquivalenceClass evaluatePair(byte[] ranks) {
		// The copy is needed for the same reason as in evaluateStraight.
		byte[] safeCopy = new byte[5];
		System.arraycopy(ranks, 0, safeCopy, 0, ranks.length);
		reverseSort(safeCopy);
		// This moves the pair to the front and keeps the kickers descending. For example,
		// 9,7,7,4,2 becomes 7,7,9,4,2, 9,7,5,5,2 becomes 5,5,9,7,2, and 9,7,5,3,3 becomes
		// 3,3,9,7,5.
		if (safeCopy[1] == safeCopy[2]) {
			swapElements(safeCopy, 0, 2);
		} else if (safeCopy[2] == safeCopy[3]) {
			swapElements(safeCopy, 0, 2);
			swapElements(safeCopy, 1, 3);
		} else if (safeCopy[3] == safeCopy[4]) {
			swapElements(safeCopy, 0, 2);
			swapElements(safeCopy, 1, 3);
			swapElements(safeCopy, 0, 4);
		}
		return getEquivalenceClass(GID_ONE_PAIR, safeCopy);
	}

	/**
	 * Returns the EquivalenceClass implied by the cards passed as the argument.
	 * 
	 * @param cards
	 *            the cards to be evaluated
	 * @return the EquivalenceClass implied by the cards passed as the argument
	 */
	private EquivalenceClass evaluateFourOfAKind(byte[] cards) {
		byte[] ranks = toRanks(cards);
		reverseSort(ranks);
		// After sorting, a kicker above the quad rank comes first. Rotating moves it last, so
		// 10,5,5,5,5 becomes 5,5,5,5,10.
		if (ranks[0] != ranks[1]) {
			rotate(ranks);
		}
		return getEquivalenceClass(GID_FOUR_OF_A_KIND, ranks);
	}

	/**
	 * Returns the EquivalenceClass implied by the cards passed as the argument.
	 * 
	 * @param cards
	 *            the cards to be evaluated
	 * @return the EquivalenceClass implied by the cards passed as the argument
	 */
	private EquivalenceClass evaluateFullHouse(byte[] cards) {
		byte[] ranks = toRanks(cards);
		reverseSort(ranks);
		// When the pair outranks the trips, the trips are moved to the front: 9,9,4,4,4 becomes
		// 4,4,4,9,9.
		if (ranks[0] != ranks[2]) {
			swapElements(ranks, 0, 4);
			swapElements(ranks, 1, 3);
		}
		return getEquivalenceClass(GID_FULL_HOUSE, ranks);
	}

	/**
	 * Returns the EquivalenceClass implied by the cards passed as the argument.
	 * 
	 * @param cards
	 *            the cards to be evaluated
	 * @return the EquivalenceClass implied by the cards passed as the argument
	 */
	private EquivalenceClass evaluateThreeOfAKind(byte[] cards) {
		byte[] ranks = toRanks(cards);
		reverseSort(ranks);
		// After sorting, the trips sit at slots 0-2, 1-3 or 2-4. Here 9,7,4,4,4 becomes 4,4,4,9,7,
		// and the branch below turns 9,6,6,6,2 into 6,6,6,9,2. The kickers stay in descending
		// order.
		if (ranks[2] == ranks[4]) {
			// swap 0 to 3 and 1 to 4
			swapElements(ranks, 0, 3);
			swapElements(ranks, 1, 4);
		} else if (ranks[1] == ranks[3]) {
			// swap 0 to 3
			swapElements(ranks, 3, 0);
		}
		return getEquivalenceClass(GID_THREE_OF_A_KIND, ranks);
	}

	/**
	 * Return the result for the highest pair value
	 * 
	 * @param hand
	 *            the cards to evaluate (indexes 0-3 are the player's cards; indexes 4-8 are the board
	 *            cards)
	 * @return an EquivalenceClass representing the highest pair value
	 */
	public EquivalenceClass highestPair(byte[] hand) {
		EquivalenceClass highestPair = null;
		byte[] selectedRanks = new byte[5];
		for (int i = 0; i < 3; i++) {
			selectedRanks[0] = rank(hand[i]);
			for (int j = i + 1; j < 4; j++) {
				selectedRanks[1] = rank(hand[j]);
				for (int k = 0; k < 3; k++) {
					selectedRanks[2] = rank(hand[k + 4]);
					for (int l = k + 1; l < 4; l++) {
						selectedRanks[3] = rank(hand[l + 4]);
						for (int m = l + 1; m < 5; m++) {
							selectedRanks[4] = rank(hand[m + 4]);
							if (!allDifferent(selectedRanks, 5)) {
								EquivalenceClass equivalenceClass = evaluatePair(selectedRanks);
								if (highestPair == null) {
									highestPair = equivalenceClass;
								} else {
									if (equivalenceClass.compareTo(highestPair) > 0) {
										highestPair = equivalenceClass;
									}
								}
							}
						}
					}
				}
			}
		}
		return highestPair;
	}

	/**
	 * Swap elements in the given array
	 */
	public static void swapElements(byte[] array, int i, int j) {
		byte tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	private boolean contains(byte[] array, byte value) {
		for (byte b : array) {
			if (b == value) {
				return true;
			}
		}
		return false;
	}

	private EquivalenceClass highestHighCard(byte[] hand) {
		// This holds the indexes already taken. The value -1 never matches a real index from 0 to
		// 8.
		byte[] highestCardIndices = { -1, -1, -1, -1, -1 }; // needs to be excluded from the next one
		byte[] ranks = new byte[5];
		// first two will come from player's cards
		for (int holeCardSpot = 0; holeCardSpot < 2; holeCardSpot++) {
			byte highestCardIndex = -1;
			for (byte index = 0; index < 4; index++) {
				if (!contains(highestCardIndices, index)) {
					if (highestCardIndex == -1) {
						highestCardIndex = index;
					} else {
						// Whole card bytes are compared. Because the rank sits in the high bits,
						// this orders cards by rank, and suit only decides between equal ranks.
						if (hand[index] > hand[highestCardIndex]) {
							highestCardIndex = index;
						}
					}
				}
			}
			highestCardIndices[holeCardSpot] = highestCardIndex;
			ranks[holeCardSpot] = rank(hand[highestCardIndex]);
		}
		// next three will come from board
		for (int boardCardSpot = 2; boardCardSpot < 5; boardCardSpot++) {
			byte highestCardIndex = -1;
			for (byte index = 4; index < 9; index++) {
				if (!contains(highestCardIndices, index)) {
					if (highestCardIndex == -1) {
						highestCardIndex = index;
					} else {
						if (hand[index] > hand[highestCardIndex]) {
							highestCardIndex = index;
						}
					}
				}
			}
			highestCardIndices[boardCardSpot] = highestCardIndex;
			ranks[boardCardSpot] = rank(hand[highestCardIndex]);
		}
		reverseSort(ranks);
		int groupid = GID_HIGH_CARD;
		return getEquivalenceClass(groupid, ranks);
	}

	/**
	 * Returns the EquivalenceClass implied by the ranks passed as the argument.
	 * 
	 * @param ranks
	 *            the ranks to be evaluated
	 * @return the EquivalenceClass implied by the ranks passed as the argument
	 */
	private EquivalenceClass evaluateOmahaLow(byte[] ranks) {
		// The copy is needed for the same reason as in evaluateStraight.
		byte[] safeCopy = new byte[5];
		System.arraycopy(ranks, 0, safeCopy, 0, ranks.length);
		reverseSort(safeCopy);
		return getEquivalenceClass(GID_OMAHA_LOW, safeCopy);
	}

	/**
	 * Get an EquivalenceClass for the groupid and cards. The returned EquivalenceClass has an
	 * appropriate groupid and and index for the given list of card ranks.
	 * 
	 * @param groupid
	 *            the groupid for the new EquivalenceClass
	 * @param ranks
	 *            the ranks to be converted into a NumericRepresentation
	 */
	public static EquivalenceClass getEquivalenceClass(int groupid, byte[] ranks) {
		// GID_OMAHA_LOW ranks go to a separate low lookup. Every other groupid is combined with
		// its ranks in the order given, which is why the evaluate* methods reorder ranks before
		// calling this.
		if (groupid != GID_OMAHA_LOW) {
			int intRepresentation = EquivalenceClasses.fromBytes(groupid, ranks);
			return EQUIVALENCE_CLASSES.getEquivalenceClassFromIntRepresentation(intRepresentation);
		} else {
			return EquivalenceClasses.getOmahaLow(ranks);
		}
	}

	/**
	 * Moves the first element to the end of the array, shifting the other four elements one place
	 * towards the start
	 * 
	 * @param array
	 */
	public static void rotate(byte[] array) {
		// The array must have at least five elements, and only slots 0 to 4 move.
		byte tmp = array[0];
		System.arraycopy(array, 1, array, 0, 4);
		array[4] = tmp;
	}

	/**
	 * Check that all cards are of a different rank
	 * 
	 * @param ranks
	 *            the ranks of all the cards
	 * @return true if all ranks are different, false otherwise
	 */
	public static boolean allDifferent(byte[] ranks, int length) {
		for (int s = 0; s < length - 1; s++) {
			for (int t = s + 1; t < length; t++) {
				if (ranks[s] == ranks[t]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check that all cards are of a different rank
	 * 
	 * @param cardsFound
	 *            the cards to check
	 * @return true if all ranks are different, false otherwise
	 */
	public static boolean allRanksDifferent(byte[] cardsFound, int length) {
		for (int i = 0; i < length - 1; i++) {
			for (int j = i + 1; j < length; j++) {
				if (rank(cardsFound[i]) == rank(cardsFound[j])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Find the rank of the passed in byte
	 * 
	 * @param b
	 *            the card
	 * @return its rank
	 */
	public static byte rank(byte b) {
		// Cards are encoded as rank * 4 + suit. The rank sits in the high bits and the low two
		// bits (hand[i] & 3 elsewhere) hold the suit. For example, byte 45 has rank 11 and suit 1.
		return (byte) (b >> 2);
	}

	/*
	 * Get the ranks of the cards and return as an array. Ranks are in the order they were in the
	 * original card input
	 */
	public static byte[] toRanks(byte[] cards) {
		// The result always has five slots. A cards array with more than five elements throws, and
		// one with fewer leaves trailing zeros.
		byte[] ranks = new byte[5];
		for (int i = 0; i < cards.length; i++) {
			byte card = cards[i];
			ranks[i] = rank(card);
		}
		return ranks;
	}

	/** Reverse sort card ranks */
	public static void reverseSort(byte[] array) {
		// This is an insertion sort in descending order over the first five elements only.
		for (int i = 0; i < 5; i++) {
			for (int j = i; j > 0 && array[j - 1] < array[j]; j--) {
				swapElements(array, j, j - 1);
			}
		}
	}
}
