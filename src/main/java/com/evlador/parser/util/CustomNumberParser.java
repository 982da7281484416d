/*
 * Converts a money string such as "1.000,50", "$12.5" or "1.5K" into a whole count of hundredths.
 * parse trims the text, notes a K suffix, and has cleanAmount normalise European separators so
 * that only digits and one dot remain. It then splits on the dot, scales by 100 (and by 1000 for
 * K), and returns the total.
 */
package com.evlador.parser.util;

import com.evlador.parser.commonslangrepackaged.StringUtils;

public class CustomNumberParser {

    public static long parse(String amount) {

        amount = amount.trim();

        // The suffix check ignores case, but removeEnd below strips only an uppercase K; a
        // lowercase k is dropped later by cleanAmount's filter of non-digits.
        boolean inK = amount.endsWith("K") || amount.endsWith("k");

        String cleanAmount;
        if (inK) {
            do {
                amount = StringUtils.removeEnd(amount, "K");
                cleanAmount = cleanAmount(amount);
            } while (StringUtils.endsWithIgnoreCase(cleanAmount, "K"));
        } else {
            cleanAmount = cleanAmount(amount);
        }

        long dollars;
        long cents;

        // Example "1.5K": cleanAmount gives "1.5", so dollars = 100 and cents = 5 * 10 = 50,
        // giving 150, which becomes 150000.
        int index = cleanAmount.indexOf(".");
        if (index != -1) {
            dollars = Long.parseLong(cleanAmount.substring(0, index)) * 100;
            // When the dot is the second-to-last character, there is one decimal digit, so it is
            // scaled by 10. ".5" means 50 hundredths, while ".50" is taken as is.
            cents = Long.parseLong(cleanAmount.substring(index + 1)) * (cleanAmount.length() - index == 2 ? 10 : 1);
        } else {
            dollars = Long.parseLong(cleanAmount) * 100;
            cents = 0;
        }

        long total = dollars + cents;

        if (inK) {
            return total * 1000;
        }

        return total;
    }

    private static String cleanAmount(String amount) {
        String commaCorrectedString;
        // Amounts in the format "1.000,00" are converted to "1,000.00"; amounts like "1.000" lose the thousands separator
        if (amount.length() > 7 && amount.charAt(amount.length() - 3) == ',' && amount.charAt(amount.length() - 7) == '.') {
            String s = StringUtils.replaceChars(amount, '.', '|');
            String s2 = StringUtils.replaceChars(s, ',', '.');
            commaCorrectedString = StringUtils.replaceChars(s2, '|', ',');
        } else if (amount.length() > 4 && amount.charAt(amount.length()-4) == '.' && Character.isDigit(amount.charAt(amount.length() - 3)) && Character.isDigit(amount.charAt(amount.length() - 2)) && Character.isDigit(amount.charAt(amount.length() - 1))) {
            commaCorrectedString = StringUtils.remove(amount, ".");
        } else {
            commaCorrectedString = amount;
        }

        StringBuilder sb = new StringBuilder(commaCorrectedString);
        // A comma used as decimal separator ("1,5" or "1,00") is replaced by a dot; a single decimal digit is padded with '0'
        if (commaCorrectedString.length() > 2 && commaCorrectedString.charAt(commaCorrectedString.length() - 2) == ',') {
            sb.replace(commaCorrectedString.length() - 2, commaCorrectedString.length() - 1, ".");
            sb.append('0');
        }
        if (commaCorrectedString.length() > 3 && commaCorrectedString.charAt(commaCorrectedString.length() - 3) == ',') {
            sb.replace(commaCorrectedString.length() - 3, commaCorrectedString.length() - 2, ".");
        }

        // Deletes in place without advancing i, so that runs of adjacent non-digits such as "$ "
        // are all removed.
        int i = 0;
        while (i < sb.length()) {
            char ch = sb.charAt(i);
            if (!Character.isDigit(ch) && ch != '.') {
                sb.deleteCharAt(i);
            } else {
                i++;
            }
        }
        return sb.toString().trim();
    }
}
