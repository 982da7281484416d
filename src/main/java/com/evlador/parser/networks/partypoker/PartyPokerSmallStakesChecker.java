package com.evlador.parser.networks.partypoker;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.util.CustomNumberParser;

public class PartyPokerSmallStakesChecker extends SmallStakesChecker {

    @Override
    public long getBuyInCents(String handHistoryText) {
        // Closes the gap after the currency sign, e.g. "$ 1.10" becomes "$1.10", before any cut is
        // taken.
        handHistoryText = handHistoryText.replace("$ ", "$").replaceAll("€ ", "€");
        // Without the leading letter, this matches "Freeroll" in either case.
        if (handHistoryText.contains("reeroll ")) {
            // #2 $9 BIG CHANCES reeroll Table 3 ($75 Added, $25+2.25, 20 BB / 40 BB Blinds, No Limit Hold'em )
            return FREEROLL;
        }

        if (handHistoryText.contains("Buy-in") && handHistoryText.contains("Hold'em ")) {
            // Miseria Jackpot Double-Up $1.10
            // Buy-in $1.10 + $0.50, No Limit Hold'em (30 players)
            // #18651 $1+$0.40 Step 1 $2.00 guaranteed Table 12 ($20 Added, 100 BB / 200 BB Blinds, No Limit Hold'em (30 players))

            int cut = handHistoryText.indexOf(" Hold'em ");

            // USD is assumed unless the text contains EUR
            String currency = handHistoryText.contains(" EUR ") ? " EUR " : " USD ";
            // 9 is the length of " Hold'em ". The buy-in lies between it and the next currency
            // marker. With no marker after it, this branch gives way to the "(Buyin " one.
            int endCut = handHistoryText.indexOf(currency, cut + 9);
            if (cut > 0 && endCut > 0) {
                String buyInText = handHistoryText.substring(cut + 9, endCut);
                return CustomNumberParser.parse(buyInText);
            }
        }
        if (handHistoryText.contains("(Buyin ")) {
            //  (Buyin $1+$1.00, No Limit Hold'em (Abbreviated) - 6 players)
            //  (Buyin Freeroll, No Limit Hold'em)
            int cut = handHistoryText.indexOf("(Buyin ");
            // 7 is the length of "(Buyin ". The cut ends at the first ')', so "(Abbreviated)" ends
            // it early and leaves trailing text in the second part.
            int endCut = handHistoryText.indexOf(")", cut + 7);
            if (cut > 0 && endCut > 0) {
                String buyInText = handHistoryText.substring(cut + 7, endCut);
                // Only the first two '+' parts are added; any further parts are ignored.
                if (buyInText.contains("+")) {
                    String[] buyInParts = buyInText.split("\\+");
                    long buyIn = CustomNumberParser.parse(buyInParts[0].trim());
                    if (buyInParts.length > 1) {
                        buyIn += CustomNumberParser.parse(buyInParts[1].trim());
                    }
                    return buyIn;
                } else {
                    return CustomNumberParser.parse(buyInText.trim());
                }
            }
        }
        return CANNOT_DETERMINE;
    }

}
