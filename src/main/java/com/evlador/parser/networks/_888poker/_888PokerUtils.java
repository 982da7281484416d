/*
 * Converts an amount string in either comma-thousands or dot-thousands style into a long using
 * CustomNumberParser. Characters other than digits, spaces, dots and commas are dropped first.
 */
package com.evlador.parser.networks._888poker;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.util.CustomNumberParser;

public class _888PokerUtils {

    // 511,935.20
    // 511.935,20
    public static long parseMoney(String moneyString) {

        String cleanedString = clean(moneyString);

        // European style is assumed when the third-last character is a comma or the fourth-last is
        // a dot. In that case dots and commas are swapped through a temporary underscore, so
        // "511.935,20" becomes "511,935.20". "1.000" also matches and becomes "1,000".
        boolean looksEuropean = cleanedString.length() > 3 && cleanedString.charAt(cleanedString.length() - 3) == ','
                || cleanedString.length() > 4 && cleanedString.charAt(cleanedString.length() - 4) == '.';

        if (looksEuropean) {
            String temp1 = StringUtils.replace(cleanedString, ".", "_");
            String temp2 = StringUtils.replace(temp1, ",", ".");
            String temp3 = StringUtils.replace(temp2, "_", ",");

            return CustomNumberParser.parse(temp3);
        }

        return CustomNumberParser.parse(cleanedString);
    }

    /**
     * Strips currency signs and any other symbols, then trims leading and trailing spaces.
     */
    private static String clean(String moneyString) {
        StringBuilder sb = new StringBuilder();
        for (char ch : moneyString.toCharArray()) {
            if (ch >= '0' && ch <= '9' || ch == ' ' || ch == '.' || ch == ',') {
                sb.append(ch);
            }
        }
        return sb.toString().trim();
    }
}
