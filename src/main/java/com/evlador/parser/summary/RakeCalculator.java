/*
 * Works out how much of a hand's rake one player paid, splitting it among players with
 * non-cash-out results in proportion to the amounts they won.
 */
package com.evlador.parser.summary;

import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Player;
import com.evlador.parser.model.Result;

import java.util.HashSet;
import java.util.Set;

public class RakeCalculator {

	private final HandSummary handSummary;

	public RakeCalculator(HandSummary handSummary) {
		this.handSummary = handSummary;
	}

	public long calculateRakeForPlayer(Player player) {
		Hand hand = handSummary.getHand();
		if (hand.getRake()==0) {
			return 0;
		}
		// A player with several non-cash-out results counts once here.
		Set<Player> set = new HashSet<>();
		for(Result resultDeclaration : handSummary.getResultDeclarations()) {
			if (!resultDeclaration.isCashOut()) {
				set.add(resultDeclaration.getPlayer());
			}
		}
		if (!set.contains(player)) {
			return 0;
		}
		// A sole winner pays the whole rake, with no division.
		if(set.size()==1) {
			return hand.getRake();
		}

		//Rake is paid from the pot - rake of the player winning the pot
		long potMinusRake = hand.getTotalPotIncludingRake()-hand.getRake();

		double rakePaid = 0;
		//CHECK for multi winner - pot
		for (Result result : handSummary.getResultDeclarations()) {
			if (result.getPlayer().equals(player) && !result.isCashOut()) {
				// With rake 5 and total pot 105, a result of 40 adds 40*5/100 = 2.
				rakePaid += ((double)result.getAmount() * hand.getRake()) / potMinusRake;
			}
		}
		// Shares are summed as doubles and rounded once.
		return Math.round(rakePaid);
	}
}
