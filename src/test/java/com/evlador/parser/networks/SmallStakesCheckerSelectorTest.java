/*
 * Checks that the small-stakes checker chosen for each of three networks reads a tournament
 * buy-in, in cents, from a game line.
 */
package com.evlador.parser.networks;

import com.evlador.parser.model.PokerNetwork;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SmallStakesCheckerSelectorTest {

    @Test
    void buyInsOfTournamentHandsOf888PartyPokerAndWinamax() {
        // Ten dollars plus a one-dollar fee gives 1100 cents, so the fee is included.
        assertEquals(1100, buyIn(PokerNetwork._888_POKER,
                "Tournament #123456789 $10 + $1 - Table #5 9 Max (Real Money)"));
        // A single buy-in amount with no separate fee gives 1000.
        assertEquals(1000, buyIn(PokerNetwork.PARTY_POKER,
                "NL Texas Hold'em $10 USD Buy-in Trny:152345678 Level:4  Blinds-Antes(100/200 -25) - Wednesday, October 12, 22:10:45 EDT 2016"));
        // 45€ + 5€ gives 5000 cents, read with the euro sign after each amount.
        assertEquals(5000, buyIn(PokerNetwork.WINAMAX_POKER,
                "Winamax Poker - Tournament \"Sunday Surprise\" buyIn: 45€ + 5€ level: 6 - HandId: #412314237-16-1417358011 - Holdem no limit (25/100/200) - 2014/11/30 14:33:31 UTC"));
    }

    private static long buyIn(PokerNetwork network, String gameLine) {
        return SmallStakesCheckerSelector.getSmallStakesChecker(network).getBuyInCents(gameLine);
    }
}
