/*
 * Reads a tournament buy-in in cents from hand text: it takes the stakes between the first space
 * after "Tournament #" and " - Table", returns FREEROLL for localized free labels, and otherwise
 * sums the "+"-separated amounts.
 */
package com.evlador.parser.networks._888poker;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.commonslangrepackaged.StringUtils;

import java.util.Locale;

public class _888PokerSmallStakesChecker extends SmallStakesChecker {

    @Override
    public long getBuyInCents(String handText) {
        final String tournamentPart = StringUtils.substringAfter(handText, "Tournament #");
        final String tournamentStakes = StringUtils.substringBetween(tournamentPart, " ", " - Table");

        // Free labels are checked first because they carry no amount; only "kostenlos" ignores
        // case.
        if (tournamentStakes.contains("Free") || tournamentStakes.contains("Gratis") || tournamentStakes.contains("Grátis") ||
                tournamentStakes.contains("Бесплатно") ||
                tournamentStakes.contains("Gratuit") ||
                tournamentStakes.toLowerCase(Locale.ENGLISH).contains("kostenlos")) {
            return FREEROLL;
        }

        // Drops spaces beside currency signs, so "$ 1 + $ 0.10" becomes "$1 +$0.10".
        String stakesStr = tournamentStakes.replace("$ ", "$")
                .replaceAll("€ ", "€")
                .replace(" $", "$")
                .replaceAll(" €", "€");

        final String[] stakesArray = stakesStr.split("\\+");

        long stake = 0L;
        stake = _888PokerUtils.parseMoney(stakesArray[0].trim());
        // Only the first two parts are summed.
        if (stakesArray.length > 1) {
            stake += _888PokerUtils.parseMoney(stakesArray[1].trim());
        }
        return stake;
    }

}
