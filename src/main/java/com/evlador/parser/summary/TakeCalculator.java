/*
 * Computes one player's net result for a hand: the amount won in the result declarations minus the
 * amount the player put in over antes, blinds and all four streets. Everything is computed once in
 * the constructor from lists read off the Hand, and the getters return the stored values. Within
 * each street, a RAISES_TO sets the player's total for that street, while any other action adds to
 * it.
 */
package com.evlador.parser.summary;

import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.PlayerAction;
import com.evlador.parser.model.PlayerActionType;
import com.evlador.parser.model.Result;

import java.util.List;

public final class TakeCalculator {

	private final List<PlayerAction> riverActions;
	private final List<PlayerAction> turnActions;

	private final List<PlayerAction> flopActions;
	private final List<Result> resultDeclarations;
	private final List<PlayerAction> blinds;
	private final List<PlayerAction> preflopActions;
	private final Player player;
	private final long amountBet;
	private final long amountWon;
	private final long take;

	public TakeCalculator(Hand hand, Player player) {
		this.player = player;
		this.blinds = hand.getBlindsAndAntes();
		this.preflopActions = hand.getPreflopActions();
		this.flopActions = hand.getFlopActions();
		this.turnActions = hand.getTurnActions();
		this.riverActions = hand.getRiverActions();
		this.resultDeclarations = hand.getResultDeclarations();
		this.amountBet = calculateAmountBet();
		this.amountWon = calculateAmountWon();
		// This is negative when the player lost: putting in 6 and winning nothing gives -6.
		this.take = amountWon -amountBet;
	}

	public long getTakeForPlayer() {
		return take;
	}

	public long getAmountBet() {
		return amountBet;
	}

	public long getAmountWon() {
		return amountWon;
	}
	private long calculateAmountBet() {
		long preflop = calculatedAmountBettedPreflop();
		long flop = calculateAmountBettedOnFlop();
		long turn = calculateAmountBettedOnTurn();
		long river = calculateAmountBettedOnRiver();
		return preflop + flop + turn + river;
	}

	private long calculateAmountBettedOnRiver() {
		return calculateAmountBettedOnStreet(riverActions);
	}

	private long calculateAmountBettedOnTurn() {
		return calculateAmountBettedOnStreet(turnActions);
	}

	private long calculateAmountBettedOnFlop() {
		return calculateAmountBettedOnStreet(flopActions);

	}

	private long calculateAmountWon() {
		long amountWon = 0;
		// All result entries for the player are added, so shares from more than one declaration
		// accumulate.
		for (Result result : resultDeclarations) {
			if (result.getPlayer().equals(player)) {
				amountWon+= result.getAmount();
			}
		}
		return amountWon;
	}

	/**
	 * Antes and every blind posted count in full. Preflop actions start from the largest blind, so
	 * a raise-to counts that blind as part of its amount. Example: posting a small blind of 1 and
	 * a big blind of 2, then raising to 6, gives 3 + 6 - 2 = 7; calling 4 after a big blind of 2
	 * gives 2 + 6 - 2 = 6.
	 */
	private long calculatedAmountBettedPreflop() {
		long antes = addAnte();
		int blinds = 0;
		long maxBlindPaid = 0;
		for (PlayerAction playerAction : this.blinds) {
			PlayerActionType actionType = playerAction.getActionType();
			if ((actionType == PlayerActionType.POSTS_BIG_BLIND || actionType == PlayerActionType.POSTS_SMALL_BLIND
					|| actionType == PlayerActionType.POSTS_GIANT_BLIND || actionType == PlayerActionType.STRADDLES) &&
					playerAction.getPlayer().equals(player)) {
				blinds += playerAction.getAmount();
				maxBlindPaid = Math.max(maxBlindPaid, playerAction.getAmount());
			}
		}
		long bets = maxBlindPaid;
		for (PlayerAction playerAction : preflopActions) {
			if (playerAction.getPlayer().equals(player)) {
				if (playerAction.getActionType() == PlayerActionType.RAISES_TO) {
					bets = playerAction.getAmount();
				} else {
					bets += playerAction.getAmount();
				}
			}
		}
		if (bets == maxBlindPaid) { // nothing put in preflop beyond the posted blinds
			return antes + blinds;
		} else {
			return antes + blinds + bets - maxBlindPaid;
		}
	}

	private long addAnte() {
		long antes = 0;
		for (PlayerAction playerAction : blinds) {
			if (playerAction.getActionType() == PlayerActionType.POSTS_ANTE &&
					playerAction.getPlayer().equals(player)) {
				antes += playerAction.getAmount();
			}
		}
		return antes;
	}


	private long calculateAmountBettedOnStreet(List<PlayerAction> actions) {
		return addActions(0L, actions);
	}

	/**
	 * A raise-to amount replaces the running street total instead of adding to it. Betting 10 and
	 * then re-raising to 40 gives 40, and betting 10 and then calling 30 more also gives 40.
	 */
	private long addActions(long total, List<PlayerAction> actions) {
		for (PlayerAction playerAction : actions) {
			if (playerAction.getPlayer().equals(player)) {
				if (playerAction.getActionType() == PlayerActionType.RAISES_TO) {
					total = playerAction.getAmount();
				} else {
					total += playerAction.getAmount();
				}
			}
		}
		return total;
	}


}
