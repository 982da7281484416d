/*
 * Spreads a rake over an ordered list of pots, filling each pot up to its size before moving to
 * the next one.
 */
package com.evlador.parser.equitycalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RakeSplitter {

    private RakeSplitter() {
    }

    public static List<Double> split(final long rake, final List<Long> pots) {
        if (pots.isEmpty()) {
            return Collections.emptyList();
        }

        // A single pot takes the whole rake, even when the rake is larger than that pot.
        if (pots.size() == 1) {
            return Collections.singletonList((double) rake);
        }

        long remaining = rake;
        final List<Double> rakes = new ArrayList<>();

        for (final long pot : pots) {
            // For example, rake 150 and pots [100, 200] give 100 and then 50. The outer max keeps
            // an entry from going below zero.
            final long fromThisPot = Math.max(0, Math.min(remaining, pot));
            rakes.add((double) fromThisPot);
            remaining -= fromThisPot;
        }

        return rakes;
    }

}
