/*
 * Holds one seated player's results for one hand, all computed once in the constructor from the
 * owning HandSummary. Net take and amount bet come from TakeCalculator, rake from RakeCalculator,
 * and the all-in flag from the player's own actions; for the hero only, it also finds the street
 * of an all-in. Equity is requested from the HandSummary's EquityCalculator only when
 * skipEquityCalculation is false and such a street was found. Identity and ordering rest on a key
 * drawn from a shared counter, not on the player or the hand.
 */
package com.evlador.parser.summary;

import com.evlador.parser.equitycalculator.PlayerEquity;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.Position;
import com.evlador.parser.model.SeatPlayer;
import com.evlador.parser.model.Street;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HandPlayerSummary implements Comparable<HandPlayerSummary> {

    /**
     * Shared across all instances; each construction takes the next value, which gives each new
     * summary its own key for equals, hashCode and compareTo tie-breaks.
     */
    private static final AtomicInteger sequence = new AtomicInteger();
    private final int key = sequence.incrementAndGet();
    private final Player player;
    private final HandSummary handSummary;
    private final SeatPlayer seatPlayer;
    private final long take;
    private final Position position;
    private final boolean wentAllIn;
    private final long equityValueDiffInCents;
    private final double equityPercentage;
    private final Street allInStreet;
    private final long rakePaid;
    private final long amountBet;

    public HandPlayerSummary(HandSummary handSummary, SeatPlayer seatPlayer, boolean skipEquityCalculation) {
        this.handSummary = handSummary;
        this.seatPlayer = seatPlayer;
        this.player = seatPlayer.getPlayer();
        this.position = seatPlayer.getPosition();
        Hand hand = handSummary.getHand();
        TakeCalculator takeCalculator = new TakeCalculator(hand, player);
        this.take = takeCalculator.getTakeForPlayer();
        this.amountBet = takeCalculator.getAmountBet();
        this.rakePaid = new RakeCalculator(handSummary).calculateRakeForPlayer(player);
        this.wentAllIn = wentAllIn(player, handSummary.getAllActions());
        // The all-in street, and with it equity, is worked out only for the hero; other players
        // keep a null street and zero equity.
        boolean hero = handSummary.getHand().getHero().equals(player);
        this.allInStreet = hero ? calculateAllInStreet(handSummary.getHand(), player) : null;

        // Both no-equity branches store zero, so a zero does not tell a skipped calculation apart
        // from a hand without a qualifying all-in.
        if (skipEquityCalculation) {
            this.equityPercentage = 0D;
            this.equityValueDiffInCents = 0;
        } else if (allInStreet == null) {
            this.equityPercentage = 0D;
            this.equityValueDiffInCents = 0;
        } else {
            PlayerEquity equity = handSummary.getEquityCalculator().calculateEquityPercentage(player);
            this.equityPercentage = equity.getEquityPercentage();
            this.equityValueDiffInCents = equity.getEquityDiffInCents();
        }

    }

    /**
     * Returns true as soon as any action by the player in the whole hand is flagged all-in;
     * whether anyone called it does not matter here, unlike in isAllIn.
     */
    private static boolean wentAllIn(Player player, List<PlayerAction> allActions) {
        for (PlayerAction action : allActions) {
            if (action.getPlayer().equals(player)) {
                if (action.isAllIn()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Player getPlayer() {
        return player;
    }

    public HandSummary getHandSummary() {
        return handSummary;
    }

    public Position getPosition() {
        return position;
    }

    public SeatPlayer getSeatPlayer() {
        return seatPlayer;
    }

    public long getTake() {
        return take;
    }

    /**
     * Checks streets from the river back to preflop, so the latest street with a qualifying all-in
     * wins. An all-in on the river yields null, as does a card map with at most one entry.
     */
    private Street calculateAllInStreet(Hand hand, Player player) {
        if (hand.getCardsMap().size() <= 1) {
            return null;
        }
        if (isAllIn(hand.getRiverActions(), player)) {
            return null;
        }
        if (isAllIn(hand.getTurnActions(), player)) {
            return Street.TURN;
        }
        if (isAllIn(hand.getFlopActions(), player)) {
            return Street.FLOP;
        }
        if (isAllIn(hand.getPreflopActions(), player)) {
            return Street.PREFLOP;
        }
        return null;
    }

    /**
     * Returns true when some action on the street, by anyone, is all-in or capped, and the player
     * called, bet or raised on that street without a later fold. Example: A bets all-in and B
     * calls; A and B both get true, while C, who only checked, gets false.
     */
    private boolean isAllIn(List<PlayerAction> actions, Player player) {
        Set<Player> nonFolder = new HashSet<>();
        boolean isAllIn = false;
        for (PlayerAction action : actions) {
            PlayerActionType actionType = action.getActionType();
            if (actionType == PlayerActionType.FOLDS) {
                nonFolder.remove(action.getPlayer());
            }
            if (action.isAllIn() || action.isCapped()) {
                isAllIn = true;
            }
            if (actionType == PlayerActionType.CALLS || actionType == PlayerActionType.RAISES_TO || actionType == PlayerActionType.BETS) {
                nonFolder.add(action.getPlayer());
            }
        }
        return isAllIn && nonFolder.contains(player);
    }

    @Override
    public int compareTo(HandPlayerSummary o) {
        // Orders by hand start time, then by construction order, so distinct summaries of the same
        // hand are kept apart.
        int i = handSummary.getStartTime().compareTo(o.handSummary.getStartTime());
        if (i == 0) {
            return Long.signum(key - o.key);
        } else {
            return i;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HandPlayerSummary that = (HandPlayerSummary) o;
        // Two summaries built separately for the same player and hand are not equal.
        return key == that.key;
    }

    @Override
    public int hashCode() {
        return key;
    }

    public boolean isWentAllIn() {
        return wentAllIn;
    }

    public Street getAllInStreet() {
        return allInStreet;
    }

    public double getEquityPercentage() {
        return equityPercentage;
    }

    public long getEquityValueDiffInCents() {
        return equityValueDiffInCents;
    }

    public long getRakePaid() {
        return rakePaid;
    }

    public long getAmountBet() {
        return amountBet;
    }

}
