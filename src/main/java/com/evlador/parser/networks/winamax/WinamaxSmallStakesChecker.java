/*
 * Reads the buy-in from Winamax hand-history text by matching a "buyin: X€ + Y€" entry, first with
 * two-decimal amounts and then with whole amounts. It returns the sum of both parsed parts, the
 * freeroll marker, or the undetermined marker.
 */
package com.evlador.parser.networks.winamax;

import com.evlador.parser.SmallStakesChecker;
import com.evlador.parser.logger.Log;
import com.evlador.parser.util.CustomNumberParser;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinamaxSmallStakesChecker extends SmallStakesChecker {
    @Override
    public long getBuyInCents(String handHistoryText) {
        // parse buy-in information
        // Example: buyin: 0.25€ + 0.03€
        if(handHistoryText.contains("reeroll ")) {
            // Freerolls/reerolls are reported like play money (-100).
            return FREEROLL;
        }
        // Lowercasing runs after the "reeroll " check, so that check is case-sensitive, while
        // "Buyin" in any case still matches below.
        handHistoryText = handHistoryText.toLowerCase(Locale.ENGLISH);
        if (handHistoryText.contains("buyin")) {
            String regex = "buyin:\\s*(\\d+\\.\\d{2})€\\s*\\+\\s*(\\d+\\.\\d{2})€";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(handHistoryText);
            boolean found = matcher.find();

            // Fallback for whole amounts such as "buyin: 5€ + 1€"; a mixed form like "0.50€ + 1€"
            // matches neither pattern.
            if (!found) {
                regex = "buyin:\\s*(\\d+)€\\s*\\+\\s*(\\d+)€";
                pattern = Pattern.compile(regex);
                matcher = pattern.matcher(handHistoryText);
                found = matcher.find();
            }

            if (found) {
                if (matcher.groupCount() == 2) {
                    try {
                        String value1Str = matcher.group(1);
                        String value2Str = matcher.group(2);

                        long value = CustomNumberParser.parse(value1Str) + CustomNumberParser.parse(value2Str);
                        // A zero sum, e.g. "0.00€ + 0.00€", is reported as a freeroll instead of
                        // zero.
                        if (value == 0L) { //freeroll/reeroll/play-money
                            return FREEROLL;
                        } else {
                            return value;
                        }
                    } catch (NumberFormatException e) {
                        // The logged text is the lowercased copy, not the caller's original
                        // string.
                        Log.error("Cannot parse Winamax buy-in from: " + handHistoryText + " - " + e.getMessage());
                        return CANNOT_DETERMINE;
                    }
                }
            }
        }

        return CANNOT_DETERMINE;
    }
}
