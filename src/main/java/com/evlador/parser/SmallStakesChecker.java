package com.evlador.parser;

public abstract class SmallStakesChecker {
	
	public static final int FREEROLL = -100;
	public static final int CANNOT_DETERMINE = -200;
		
	/**
	 * 
	 * @param gameLine line from the hand history
	 * @return the buy-in amount in cents
	 */
	public abstract long getBuyInCents( String gameLine );

	
}
