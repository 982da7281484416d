/*
 * Classifies tournament or buy-in text using only case-sensitive substring checks.
 */
package com.evlador.parser.networks.pokerstars;

public class PokerStarsUtils {

    public static boolean isPlayMoneyTournament(String text) {
        // Text counts as real money when it shows a currency marker, "FPP", "Freeroll" or a
        // space-padded " SC ". Anything else is play money.
        boolean realMoney = containsCurrencySymbol(text) || (text.contains("FPP") || text.contains("Freeroll") || text.contains(" SC "));
        return !realMoney;
    }

    public static boolean isFPP(String text) {
        return text.contains("FPP");
    }

    public static boolean isStarsCoin(String text) {
        // Unlike the padded " SC " check above, this only looks at the end of the text.
        return text.endsWith("SC");
    }

    public static boolean containsCurrencySymbol(String text) {
        return text.contains("$") || text.contains("€") || text.contains("\uFFFD") || text.contains("\u20AC") ||
                text.contains(" USD") || text.contains(" EUR") || text.contains(" GBP") || 
                text.contains(" INR") || text.contains("Rs.");
    }


}
