/*
 * Extracts pot amounts from a hand-history summary line in which amounts follow "Total pot", "Main
 * pot" and "side-pot" labels. Both public methods cut the amount text out by marker substrings and
 * pass it to parseNumber, which drops an "Rs." prefix, commas and spaces before calling
 * CustomNumberParser. parsePot works on a lower-cased copy and returns either one total, or the
 * main pot followed by each side pot in text order.
 */
package com.evlador.parser.networks.coinpoker;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CoinPokerPotSplitter {

    /**
     * Example: "Total pot 1,234 | Rake 5" leaves "1,234" after the cuts, and parseNumber passes on
     * "1234".
     */
    public static long parseTotalPot(String text) {
        String potText = StringUtils.substringAfter(text, "Total pot ");
        potText = StringUtils.substringBefore(potText, " | ");
        potText = StringUtils.substringBefore(potText, " Main pot ");
        potText = StringUtils.removeEnd(potText, ".");
        return parseNumber(potText);
    }

    private static long parseNumber(String amount) {
        String corrected = StringUtils.removeStartIgnoreCase(amount, "Rs.").trim();
        corrected = corrected.replace(",", "");
        corrected = corrected.replace(" ", "");
        return CustomNumberParser.parse(corrected);
    }

    public static List<Long> parsePot(String text) {

        final String textLower = text.toLowerCase(Locale.ENGLISH);
        if (text.contains(" side-pot ")) {
            System.out.println(text);
        }

        // No "main pot" marker gives only the total. More than one also gives only the total,
        // taken up to ". main pot". Exactly one falls through to the main pot plus side pots.
        final int mainPots = StringUtils.countMatches(textLower, "main pot");
        final boolean hasNoSidePots = (mainPots == 0);
        final boolean globalPokerConvertedHandWithSplitPot = (mainPots > 1);


        if (hasNoSidePots) {

            final String amountString;
            if (textLower.contains("|")) {
                amountString = StringUtils.substringBetween(textLower, "total pot ", "|").trim();
            } else {
                amountString = StringUtils.substringAfter(textLower, "total pot ").trim();
            }

            return Collections.singletonList(parseNumber(amountString));
        }

        if (globalPokerConvertedHandWithSplitPot) {

            String amountString = StringUtils.substringBetween(textLower, "total pot ", ". main pot");

            return Collections.singletonList(parseNumber(amountString));
        }

        final String mainPotString = StringUtils.substringBetween(textLower, "main pot ", ". side-pot");
        final long mainPotAmount = parseNumber(mainPotString);

        final List<Long> result = new ArrayList<>();
        result.add(mainPotAmount);

        int i = 0;
        // Example: "main pot 60. side-pot-1 30. side-pot-2 10. | rake 0" yields 60, 30, 10. Each
        // side pot ends at the next ". side-pot", and the last one ends at ". | rake" or " |
        // rake", searched from the start of the text. If neither rake marker exists, end is -1 and
        // substring throws.
        while ((i = textLower.indexOf(" side-pot", i)) != -1) {
            i += " side-pot".length();

            // skip a suffix such as "-1" up to the next space
            if (textLower.charAt(i) == '-') {
                for (; textLower.charAt(i) != ' '; ++i) ;
            }

            // Steps over the space between the label and the amount.
            ++i;
            int end = textLower.indexOf(". side-pot", i);

            if (end == -1) {
                end = textLower.indexOf(". | rake");
                if (end < 0)
                    end = textLower.indexOf(" | rake");
            }

            String sidePot = textLower.substring(i, end);
            final long sidePotAmount = parseNumber(sidePot);
            result.add(sidePotAmount);
        }


        return result;
    }

}
