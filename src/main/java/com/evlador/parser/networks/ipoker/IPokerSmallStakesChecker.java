/*
 * Finds a tournament buy-in in an iPoker hand history by adding up every plus-separated amount
 * inside the totalbuyin tag. If the tag is absent, it returns CANNOT_DETERMINE.
 */
package com.evlador.parser.networks.ipoker;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.Locale;

public class IPokerSmallStakesChecker extends SmallStakesChecker {

    @Override
    public long getBuyInCents(String handHistoryText) {
        // Lowercasing lets the tag match whatever its case in the text, and the English locale
        // keeps the conversion independent of the default locale.
        handHistoryText = handHistoryText.toLowerCase(Locale.ENGLISH);
        if (handHistoryText.contains("<totalbuyin>")) {
            // <totalbuyin>LRUSD$0.25 Micro$STT + USD$0.15 Fee STT + USD$0.60 STT $</totalbuyin>
            String buyInText = StringUtils.substringBetween(handHistoryText, "<totalbuyin>", "</totalbuyin>");
            long buyIn = 0;
            // Each part between plus signs is parsed on its own and added to the total. Text with
            // no plus sign yields a single part.
            for (String buyInPart : buyInText.split("\\+")) {
                buyIn += CustomNumberParser.parse(buyInPart);
            }
            return buyIn;
        }
        return CANNOT_DETERMINE;
    }

}
