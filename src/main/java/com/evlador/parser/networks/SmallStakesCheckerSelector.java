/*
 * Maps a PokerNetwork constant to a new SmallStakesChecker for that network, or to null where no
 * checker is available.
 */
package com.evlador.parser.networks;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.model.PokerNetwork;
import com.evlador.parser.networks._888poker._888PokerSmallStakesChecker;
import com.evlador.parser.networks.ipoker.IPokerSmallStakesChecker;
import com.evlador.parser.networks.partypoker.PartyPokerSmallStakesChecker;
import com.evlador.parser.networks.pokerstars.PokerStarsSmallStakesChecker;
import com.evlador.parser.networks.winamax.WinamaxSmallStakesChecker;
import com.evlador.parser.networks.winningnetwork.WPNSmallStakesChecker;

public class SmallStakesCheckerSelector {
    /**
     * Each call builds a fresh instance. Only six networks get a checker; every other listed
     * constant and the default branch return null, so callers must handle a null result. A null
     * argument makes the switch itself throw a NullPointerException.
     */
    public static SmallStakesChecker getSmallStakesChecker(PokerNetwork pokerNetwork) {
        switch (pokerNetwork) {
            case _888_POKER:
                return new _888PokerSmallStakesChecker();
            case PARTY_POKER:
                return new PartyPokerSmallStakesChecker();
            case POKER_STARS:
                return new PokerStarsSmallStakesChecker();
            case FULL_TILT_POKER:
                return null;
            case IPOKER:
                return new IPokerSmallStakesChecker();
            case REVOLUTION:
                return null;
            case WINAMAX_POKER:
                return new WinamaxSmallStakesChecker();
            case WINNING_NETWORK:
                return new WPNSmallStakesChecker();
            case ONGAME:
                return null;
            case BARRIERE_POKER:
                return null;
            case CEREUS_NETWORK:
                return null;
            case MERGE_NETWORK:
                return null;
            case GGPOKER:
                return null;
            case PAIWANGLUO:
                return null;
            case BETCLIC:
                return null;
            case COINPOKER:
                return null;
            default:
                return null;
        }
    }
}
