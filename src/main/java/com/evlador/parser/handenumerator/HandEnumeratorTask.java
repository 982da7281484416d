/*
 * A Callable task that returns nothing and exposes its results through win, split and partial-pot
 * arrays.
 */
package com.evlador.parser.handenumerator;

import java.util.concurrent.Callable;

public interface HandEnumeratorTask extends Callable<Void> {

    @Override
    Void call() throws Exception;

    long[] getWins();
    long[] getSplits();
    double[] getPartialPots();
}
