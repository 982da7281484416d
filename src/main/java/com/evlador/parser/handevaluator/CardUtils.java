/*
 * Converts between two-character card text, integer codes from 1 to 52 and shared Card instances;
 * the integer code puts the rank index in the low part and the suit in blocks of 13.
 */
package com.evlador.parser.handevaluator;

import com.evlador.parser.guavarepackaged.Preconditions;
import com.evlador.parser.model.Card;

public class CardUtils {

    private static final String SUITS = "cdhs";
    private static final String RANKS = "AKQJT98765432";

    public static int toInt(String card) {

        // For example, "Ah": 'A' is index 0, so 1, and 'h' is index 2, so 1 + 26 = 27;
        // toString(27) reverses this.
        int faceValue = RANKS.indexOf(card.substring(0, 1)) + 1;
        int suitValue = SUITS.indexOf(card.substring(1, 2));

        return faceValue + (suitValue * 13);
    }

    public static String toString(Integer i) {
        if (i == null) {
            return null;
        }
        Preconditions.checkArgument(i >= 1 && i <= 52);

        char suit = SUITS.charAt((i - 1) / 13);
        char face = RANKS.charAt((i - 1) % 13);

        return String.valueOf(face) + String.valueOf(suit);
    }

    public static Card toCard(Integer i) {
        Preconditions.checkArgument(i >= 0 && i <= 52);

        // Zero is accepted here and stands for no card.
        if (i == 0) {
            return null;
        }

        char rank = RANKS.charAt((i - 1) % 13);
        char suit = SUITS.charAt((i - 1) / 13);
        return Card.valueOf(rank, suit);
    }

    public static Card toCard(String s) {
        if (s == null) {
            return null;
        }
        // Lets input written with "10" resolve to the 'T' rank letter.
        return toCard(toInt(s.replace("10", "T")));
    }
}
