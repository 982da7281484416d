/*
 * Finds a tournament buy-in in a PokerStars hand history. It takes the token right after the first
 * ', ' that follows 'Tournament ', which is either a freeroll marker or plus-separated amounts to
 * sum.
 */
package com.evlador.parser.networks.pokerstars;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.util.CustomNumberParser;

public class PokerStarsSmallStakesChecker extends SmallStakesChecker {

    @Override
    public long getBuyInCents(String handHistoryText) {
        // The check cut > 0 requires 'Tournament ' somewhere after index 0; 11 is its length, so
        // the comma search starts just past it.
        int cut = handHistoryText.indexOf("Tournament ");
        if (cut > 0) {
            cut = handHistoryText.indexOf(", ", cut + 11);
            if (cut > 0) {
                // The token ends at the next space, so a plus-joined amount is kept whole. A token
                // that is neither a freeroll nor plus-joined yields CANNOT_DETERMINE.
                String buyInText = handHistoryText.substring(cut + 2, handHistoryText.indexOf(" ", cut + 2));
                if (buyInText.contains("reeroll")) {
                    return FREEROLL;
                } else if (buyInText.contains("+")) {
                    // Only the first three parts are added; any further parts are ignored.
                    String[] buyInParts = buyInText.split("\\+");
                    long buyIn = CustomNumberParser.parse(buyInParts[0]);
                    if (buyInParts.length > 1) {
                        buyIn += CustomNumberParser.parse(buyInParts[1]);
                    }
                    if (buyInParts.length > 2) {
                        buyIn += CustomNumberParser.parse(buyInParts[2]);
                    }
                    return buyIn;
                }
            }
        }
        return CANNOT_DETERMINE;
    }

}
