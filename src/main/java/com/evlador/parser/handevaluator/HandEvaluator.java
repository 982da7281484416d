package com.evlador.parser.handevaluator;

import com.evlador.parser.handevaluator.classes.EquivalenceClass;

public abstract class HandEvaluator {
	// High hand evaluation
	public abstract EquivalenceClass calculateEquivalenceClassHigh(byte[] cards);

	// Low hand evaluation, given the number of hole cards at the start of the array
	public abstract EquivalenceClass calculateEquivalenceClassLow(final int numHoleCards, byte[] cards);
}
