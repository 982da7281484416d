/*
 * Computes each player's equity by splitting board enumeration across a fixed pool of threads and
 * summing the per-task results. calculateEquityValue reads the deck, hole cards, board and game
 * type from the settings and builds one enumerator task per thread for that game type. It runs
 * them all with invokeAll, then folds every task's win and partial-pot counts into one array
 * divided by the settings' pot count. The pool is static, so every instance and every call shares
 * the same threads.
 */
package com.evlador.parser.handenumerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Calculates equity by enumerating the remaining boards across a pool of threads.
 */
public final class HandEvaluator {

    /**
     * Sizes both the pool and the number of tasks created per call, so one call submits exactly as
     * many tasks as the pool has threads.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors();

    private static final ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
        // Incremented before use, so threads are named from 1 upward.
        private final AtomicLong threadCounter = new AtomicLong();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, String.format("Hand Evaluator Thread %d",threadCounter.incrementAndGet()));
        }
    });

    /**
     * Calculate equity distribution for the calculator
     *
     * @param handEvaluatorSettings immutable settings representing a fresh evaluation.
     * @return the equity for each active player
     */
    public double[] calculateEquityValue(HandEvaluatorSettings handEvaluatorSettings) {

        List<HandEnumeratorTask> handEnumeratorTasks = new ArrayList<>();

        final CardSet deck = handEvaluatorSettings.deck();
        final CardSet[] holeHands = handEvaluatorSettings.holeCards();
        final CardSet boardCards = handEvaluatorSettings.boardCards();
        final String gameParentType = handEvaluatorSettings.getGameParentType();

        // one task per thread; each task enumerates its own share of the boards
        for (int i = 0; i < THREAD_COUNT; i++) {
            handEnumeratorTasks.add(createEnumeratorTask(gameParentType, deck, holeHands, boardCards, i));
        }

        try {
            // invokeAll blocks until every task has finished, which is why the counts read
            // afterwards are complete. An exception thrown inside a task is held in its Future,
            // and the returned futures are discarded here.
            threadPool.invokeAll(handEnumeratorTasks);
            return calculateExpectedReturn(handEvaluatorSettings, handEnumeratorTasks);
        } catch (InterruptedException e) {
            return new double[]{0.0};
        }
    }

    /**
     * Omaha enumerators take the deck as a long array and the board in encoded form, while Hold'em
     * takes the CardSets directly. An unknown game type throws before any task is submitted.
     */
    private HandEnumeratorTask createEnumeratorTask(String gameParentType, CardSet unusedDeck, CardSet[] holeHands, CardSet boardCards, int i) {
        switch (gameParentType) {
            case "OMAHA_HI_LO":
                return new OmahaHiLoEnumerator(i, THREAD_COUNT, holeHands, boardCards, unusedDeck.toLongArray(), boardCards.encode());
            case "OMAHA":
                return new OmahaHighEnumerator(i, THREAD_COUNT, holeHands, boardCards, unusedDeck.toLongArray(), boardCards.encode());
            case "HOLDEM":
                return new HoldEmEnumerator(i, THREAD_COUNT, unusedDeck, holeHands, boardCards);
            default:
                throw new RuntimeException();
        }
    }

    private double[] calculateExpectedReturn(HandEvaluatorSettings handEvaluatorSettings, List<HandEnumeratorTask> handEnumeratorTasks) {
        final CardSet[] holeCards = handEvaluatorSettings.holeCards();
        final double nPots = handEvaluatorSettings.nPots();
        final int nPlayers = holeCards.length;
        long[] wins = new long[nPlayers];
        double[] partialPots = new double[nPlayers];
        for (HandEnumeratorTask e : handEnumeratorTasks) {
            //for each thread perform the following addition.
            for (int i = 0; i < nPlayers; i++) {
                wins[i] += e.getWins()[i];
                partialPots[i] += e.getPartialPots()[i];
            }
        }
        double[] expectedReturn = new double[nPlayers];

        // calculate the expected value for each player.
        for (int i = 0; i < nPlayers; i++) {
            long win = wins[i];
            double partialPot = partialPots[i];
            // Example: two Hold'em hands with no board leave 48 cards, so nPots is C(48,5) =
            // 1,712,304. A player with 856,000 outright wins and 2,000.5 in split shares gets
            // (856,000 + 2,000.5) / 1,712,304 ≈ 0.501.
            expectedReturn[i] = ((double) win + partialPot) / nPots;
        }

        return expectedReturn;
    }

}
