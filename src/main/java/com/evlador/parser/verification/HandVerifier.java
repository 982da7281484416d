package com.evlador.parser.verification;

import com.evlador.parser.model.GameProperties;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Result;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.summary.HandPlayerSummary;
import com.evlador.parser.summary.HandSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a single {@link Hand} against the accounting identities the data has to satisfy, one hand
 * at a time and without any other parser for a second opinion.
 */
public final class HandVerifier {

  private HandVerifier() {
  }

  /**
   * Verifies a hand, computing its summary on the fly. A hand that cannot be analysed at all
   * verifies as {@link HandVerification.Verdict#UNVERIFIABLE} rather than throwing.
   */
  public static HandVerification verify(final Hand hand) {
    final HandSummary summary;
    try {
      summary = new HandSummary(hand);
    } catch (final Throwable t) {
      return HandVerification.unverifiable(t);
    }
    return verify(hand, summary);
  }

  /**
   * Verifies a hand against an already computed summary.
   */
  public static HandVerification verify(final Hand hand, final HandSummary summary) {
    final List<HandVerification.Finding> findings = new ArrayList<>();
    checkChipsAreConserved(hand, summary, findings);
    checkThePotWentToAPlayer(hand, findings);
    checkAllInEquityIsInsideThePot(hand, summary, findings);
    return HandVerification.of(findings);
  }

  /**
   * What leaves the table must equal what came in minus the rake, plus anything added to the pot.
   *
   * <p>Hands with a cash-out are skipped: a cash-out credits a player without anything being taken
   * from the others.</p>
   */
  private static void checkChipsAreConserved(final Hand hand, final HandSummary summary,
      final List<HandVerification.Finding> findings) {
    if (siteTookPartInTheHand(hand)) {
      return;
    }
    long sumOfTakes = 0;
    for (final SeatPlayer seat : hand.getSeatPlayer()) {
      sumOfTakes += summary.getPlayerSummary(seat.getPlayer().getName()).getTake();
    }
    // Tournaments carry no rake; chips added to the pot are owed to the players on top.
    final long owed = (hand.isTournament() ? 0 : -hand.getRake()) + addedToPot(hand);
    if (sumOfTakes != owed) {
      findings.add(new HandVerification.Finding(HandProblem.CHIPS_NOT_CONSERVED,
          (hand.isTournament() ? "tournament" : "ring game") + ": takes sum to " + sumOfTakes
              + ", should be " + owed + " (pot " + hand.getTotalPotIncludingRake() + ", rake "
              + hand.getRake() + ")"));
    }
  }

  /**
   * A ring game pot does not just vanish: it goes to a shown winner or it is rake. A parser that
   * cannot name a winner books everything as rake, which the conservation check cannot detect
   * because it offsets the pot and the rake against each other. Hands with a cash-out are exempt,
   * because those credit a player without taking anything from the others.
   */
  private static void checkThePotWentToAPlayer(final Hand hand,
      final List<HandVerification.Finding> findings) {
    if (hand.isTournament() || siteTookPartInTheHand(hand)) {
      return;
    }
    if (hand.getTotalPotIncludingRake() <= 0) {
      return;
    }
    for (final Result result : hand.getResultDeclarations()) {
      if (result.getAmount() > 0) {
        return;
      }
    }
    findings.add(new HandVerification.Finding(HandProblem.NO_ONE_WON_THE_POT,
        "ring game: no player is shown winning the pot of " + hand.getTotalPotIncludingRake()
            + ", so all of it was booked as rake " + hand.getRake()));
  }

  static boolean siteTookPartInTheHand(final Hand hand) {
    for (final Result result : hand.getResultDeclarations()) {
      if (result.isCashOut()) {
        return true;
      }
    }
    return false;
  }

  /**
   * When the hero went all-in, his equity share and luck-adjusted result have to be arithmetically
   * possible for the pot.
   */
  private static void checkAllInEquityIsInsideThePot(final Hand hand, final HandSummary summary,
      final List<HandVerification.Finding> findings) {
    final HandPlayerSummary hero = hand.getHero() == null ? null
        : summary.getPlayerSummary(hand.getHero());
    if (hero == null || hero.getAllInStreet() == null) {
      return;
    }

    final double share = hero.getEquityPercentage();
    final long luckAdjustedResult = hero.getTake() + hero.getEquityValueDiffInCents();
    final long everythingOthersPutIn = hand.getTotalPotIncludingRake() - hand.getRake()
        - hero.getAmountBet();
    final long everythingHePutIn = -hero.getAmountBet();

    HandProblem problem;
    String why;
    if (share < 0 || share > 1) {
      problem = HandProblem.EQUITY_SHARE_NOT_A_PROBABILITY;
      why = "equity share " + share + " is not a probability";
    } else if (luckAdjustedResult > everythingOthersPutIn) {
      problem = HandProblem.EQUITY_EXCEEDS_OPPONENTS_MONEY;
      why = "luck-adjusted result " + luckAdjustedResult + " exceeds the " + everythingOthersPutIn
          + " his opponents put in";
    } else if (luckAdjustedResult < everythingHePutIn) {
      problem = HandProblem.EQUITY_BELOW_OWN_STAKE;
      why = "luck-adjusted result " + luckAdjustedResult + " is below the " + everythingHePutIn
          + " he could lose";
    } else {
      return;
    }
    findings.add(new HandVerification.Finding(problem,
        "all-in on the " + hero.getAllInStreet() + ": " + why + " (pot "
            + hand.getTotalPotIncludingRake() + ", rake " + hand.getRake() + ", he bet "
            + hero.getAmountBet() + ", took " + hero.getTake() + ", equity diff "
            + hero.getEquityValueDiffInCents() + ")"));
  }

  private static long addedToPot(final Hand hand) {
    final Object added = hand.getProperties() == null ? null
        : hand.getProperties().get(GameProperties.Key.ADDED_TO_POT);
    return added instanceof Long ? ((Long) added).longValue() : 0;
  }

  /**
   * Whether the hero went all-in in the hand, so that the equity check applies to it.
   */
  public static boolean hasAllInEquity(final Hand hand, final HandSummary summary) {
    final HandPlayerSummary hero = hand.getHero() == null ? null
        : summary.getPlayerSummary(hand.getHero());
    return hero != null && hero.getAllInStreet() != null;
  }
}
