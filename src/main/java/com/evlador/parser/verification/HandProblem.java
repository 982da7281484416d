package com.evlador.parser.verification;

/**
 * A single inconsistency found while verifying a {@code Hand}.
 */
public enum HandProblem {

  /**
   * The net money across all seats does not add up: every chip a seat took must be offset by chips
   * that someone else put into the pot.
   */
  CHIPS_NOT_CONSERVED,

  /**
   * The hand was resolved without a shown winner although there was a pot to win, so all chips
   * were booked as rake.
   */
  NO_ONE_WON_THE_POT,

  /**
   * The hero's recorded equity share is not a probability (outside {@code [0,1]}).
   */
  EQUITY_SHARE_NOT_A_PROBABILITY,

  /**
   * The hero's luck-adjusted result exceeds everything his opponents put into the pot.
   */
  EQUITY_EXCEEDS_OPPONENTS_MONEY,

  /**
   * The hero's luck-adjusted result is below the amount he put into the pot, i.e. even a true
   * all-in equity of zero could not explain it.
   */
  EQUITY_BELOW_OWN_STAKE
}
