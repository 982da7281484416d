/*
 * Pulls pot amounts out of a hand-summary line. parseTotalPot returns a single total, while
 * parsePot lower-cases the text and counts "main pot" to choose between returning the total alone
 * or the main pot followed by each side pot. Both paths parse the amount through parseNumber.
 */
package com.evlador.parser.networks.pokerstars;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PokerStarsPotSplitter {

    public static long parseTotalPot(String text) {
        String potText = StringUtils.substringAfter(text, "Total pot ");
        String potTextWithoutRake = StringUtils.substringBefore(potText, " | ");
        // This second cut keeps only the total when a breakdown follows. For example, "$10 Main
        // pot $6. Side pot $4." becomes "$10".
        potTextWithoutRake = StringUtils.substringBefore(potTextWithoutRake, " Main pot ");
        String potAmountText = StringUtils.removeEnd(potTextWithoutRake, ".");
        return parseNumber(potAmountText);
    }

    /**
     * Strips a leading "Rs." in any letter case, then surrounding whitespace, before the text goes
     * to CustomNumberParser.
     */
    private static long parseNumber(String amount) {
        String corrected = StringUtils.removeStartIgnoreCase(amount, "Rs.").trim();
        return CustomNumberParser.parse(corrected);
    }

    public static List<Long> parsePot(String text) {
        String textLower = text.toLowerCase(Locale.ENGLISH);
        int mainPotCount = StringUtils.countMatches(textLower, "main pot");
        boolean hasNoSidePots = mainPotCount == 0;
        // Counted on lower-cased text, so "Main pot" and "main pot" both count.
        boolean globalPokerConvertedHandWithSplitPot = mainPotCount > 1;
        if (hasNoSidePots) {
            String amountString = StringUtils.substringBetween(textLower, "total pot ", " | rake ");
            return Collections.singletonList(parseNumber(amountString));
        } else if (globalPokerConvertedHandWithSplitPot) {
            // more than one main pot: only the total pot is used
            String amountString = StringUtils.substringBetween(textLower, "total pot ", ". main pot");
            return Collections.singletonList(parseNumber(amountString));
        } else {
            // With exactly one main pot, its amount sits between "main pot " and the first ". side
            // pot".
            String mainPotString = StringUtils.substringBetween(textLower, "main pot ", ". side pot");
            long mainPotAmount = parseNumber(mainPotString);
            List<Long> result = new ArrayList<>();
            result.add(mainPotAmount);

            // parse the rest of the side pots. They can be "Side pot 3-" for a split pot
            int i = 0;
            while ((i = textLower.indexOf(" side pot", i)) != -1) {
                i += " side pot".length();
                // A hyphenated label such as "side pot-2 $4" is skipped up to its space, leaving i
                // on that space.
                if (textLower.charAt(i) == '-') {
                    while (textLower.charAt(i) != ' ') {
                        i++;
                    }
                }
                // Step past the space that precedes the amount.
                i++;
                // A side pot ends at the next ". side pot". The last one ends at the rake marker,
                // tried first with a preceding period and then without.
                int end = textLower.indexOf(". side pot", i);
                if (end == -1) {
                    end = textLower.indexOf(". | rake");
                    if (end < 0) { // missing period
                        end = textLower.indexOf(" | rake");
                    }
                }
                String sidePotString = textLower.substring(i, end);
                long sidePotAmount = parseNumber(sidePotString);
                result.add(sidePotAmount);
            }
            return result;
        }
    }

}
