/*
 * Reads pot amounts from a summary line with "Total pot", "Main pot" and "Side pot" labels. Each
 * amount is the token up to the next space; main and side pots also lose a trailing period before
 * CustomNumberParser reads them. parsePot returns the total alone, the main pot and one side pot,
 * or the main pot followed by numbered side pots in text order.
 */
package com.evlador.parser.networks.fulltilt;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FullTiltPotSplitter {

    public long parseTotalPot(String text) {
        final String amount = StringUtils.substringBetween(text.toLowerCase(Locale.ENGLISH), "total pot ", " ");
        return CustomNumberParser.parse(amount);
    }

    public List<Long> parsePot(String text) {


        final String textLower = text.toLowerCase(Locale.ENGLISH);
        if (text.contains("Main pot")) {
            // Without "Side pot 1 " the line has one unnumbered side pot, so "Main pot 6. Side pot
            // 4. |" gives 6 and 4.
            if (!(text.contains("Side pot 1 "))) {

                final long mainPot = CustomNumberParser.parse(StringUtils.removeEnd(StringUtils.substringBetween(textLower, "main pot ", " "), "."));
                final long sidePot = CustomNumberParser.parse(StringUtils.removeEnd(StringUtils.substringBetween(textLower, "side pot ", " "), "."));

                return Collections.unmodifiableList(Arrays.asList(mainPot, sidePot));
            } else {

                final long mainPot = CustomNumberParser.parse(StringUtils.removeEnd(StringUtils.substringBetween(textLower, "main pot ", " "), "."));

                final List<Long> result = new ArrayList<>();
                result.add(mainPot);

                int index = 0;
                // Searching from index + 1 moves past the previous match. The offset 11 covers the
                // 9 characters of "side pot ", one digit and a space, so "Side pot 2 1.50. |"
                // gives "1.50".
                while ((index = textLower.indexOf("side pot ", index + 1)) != -1) {
                    // skip "side pot N " to reach the amount
                    final String sidePotText = StringUtils.substringBefore(text.substring(index + 11), " ");
                    final String amount = StringUtils.removeEnd(sidePotText, ".");
                    final long sidePot = CustomNumberParser.parse(amount);
                    result.add(sidePot);
                }

                return result;
            }
        } else {
            // Without a "Main pot" label, the total is the only pot.
            final String amount = StringUtils.substringBetween(textLower, "total pot ", " ");
            return Collections.singletonList(CustomNumberParser.parse(amount));
        }

    }
}
