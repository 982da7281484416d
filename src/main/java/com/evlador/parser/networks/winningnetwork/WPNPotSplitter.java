package com.evlador.parser.networks.winningnetwork;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WPNPotSplitter {

    /**
     * Takes the text after "Total pot " up to " | " or " Main pot " and drops a trailing dot.
     * Example: "Total pot 150 Main pot 100. Side pot 50. | Rake 0" gives 150.
     */
    public static long parseTotalPot(String s) {
        String potString = StringUtils.substringAfter(s, "Total pot ");
        potString = StringUtils.substringBefore(potString, " | ");
        potString = StringUtils.substringBefore(potString, " Main pot ");
        potString = StringUtils.removeEnd(potString, ".");
        return parseNumber(potString);
    }

    private static long parseNumber(String s) {
        return CustomNumberParser.parse(s);
    }

    /**
     * Returns the main pot first, then side pots in order. Example: "total pot 150 main pot 100.
     * side pot 50. | rake 0" gives [100, 50]. Without "main pot" it returns only the total.
     */
    public static List<Long> parsePot(String s) {
        String potString = s.toLowerCase(Locale.ENGLISH);

        // Adding " | rake 0" gives every string a closing " | rake " marker, which the
        // substringBetween call and the side-pot scan rely on as the end delimiter.
        if (!s.contains(" | rake ")) {
            potString += " | rake 0";
        }

        int mainPotCount = StringUtils.countMatches(potString, "main pot");
        boolean hasNoSidePots = (mainPotCount == 0);

        // When no side-pots, return making main pot equal to total pot.
        if (hasNoSidePots) {
            String potNumberString = StringUtils.substringBetween(potString, "total pot ", " | rake ");
            return Collections.singletonList(parseNumber(potNumberString));
        }

        // Follow process below when there are side-pots.

        String mainPotString = StringUtils.substringBetween(potString, "main pot ", ". side pot");
        long mainPot = parseNumber(mainPotString);

        // Collect all side-pots. There can be different kinds of tokens in code below, like:
        // - 2 side pot
        // - 4 side pot-3
        // - 5 side pot-4
        // - 4 uncalled bet returned
        // - 2 side pot-7. rake
        // - 7. rake

        List<Long> pots = new ArrayList<Long>();
        pots.add(mainPot);
        int k = 0;
        while ((k = potString.indexOf(" side pot", k)) != -1) { // will stop once there is no more side-pot token
            String sidePot;
            k += " side pot".length();

            // handle "-4 " in "side pot-4 "
            if (potString.charAt(k) == '-') {
                // Skips a suffix such as "-4" in "side pot-4 " up to the space.
                while (potString.charAt(k) != ' ') { // skip to first space
                    k++;
                }
            }
            k++;

            int start = k;
            // A side pot ends at the next ". side pot", else at ". | rake", else at " | rake". The
            // two fallback searches scan from the start of the string.
            k = potString.indexOf(". side pot", k);
            if (k == -1) {
                k = potString.indexOf(". | rake");
            }
            if (k == -1) {
                k = potString.indexOf(" | rake");
            }
            sidePot = potString.substring(start, k);
            long sidePotNumber = parseNumber(sidePot);
            pots.add(sidePotNumber);
        }

        return pots;

    }
}
