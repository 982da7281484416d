/*
 * Converts card text such as "Kh" (rank character, then suit letter) to and from a byte code from
 * 1 to 52 and to Card objects, and shortens two hole cards into a hand label. The SUITS and RANKS
 * tables fix the byte layout for both directions, and zero stands for no card.
 */
package com.evlador.parser.util;

import com.evlador.parser.guavarepackaged.Preconditions;
import com.evlador.parser.model.Card;
import com.evlador.parser.model.Cards;

import java.util.Objects;

public class CardUtils {

    /**
     * The order sets the byte blocks: clubs 1 to 13, diamonds 14 to 26, hearts 27 to 39, spades 40
     * to 52.
     */
    private static final String SUITS = "cdhs";
    private static final String RANKS = "AKQJT98765432";

    /**
     * Each string needs at least two characters or charAt throws. A pair gives "99", a suited hand
     * gives the higher rank first, and an offsuit hand adds "o", so "Th" with "Ac" gives "ATo".
     */
    public static String normalise(String card1, String card2) {
        Objects.requireNonNull(card1);
        Objects.requireNonNull(card2);
        char v1 = card1.charAt(0);
        char s1 = card1.charAt(1);
        char v2 = card2.charAt(0);
        char s2 = card2.charAt(1);

        if (v1 == v2) {
            return "" + v1 + v2;
        }
        if (s1 == s2) {
            return "" + max(v1, v2) + min(v1, v2);
        }
        return "" + max(v1, v2) + min(v1, v2) + "o";
    }

    private static char max(char v1, char v2) {
        return cardValue(v1) > cardValue(v2) ? v1 : v2;
    }

    private static char min(char v1, char v2) {
        return cardValue(v1) < cardValue(v2) ? v1 : v2;
    }

    /**
     * Ranks run from 2 as 1 up to ace as 13; any other character, lower case included, throws.
     */
    private static int cardValue(char cardValue) {
        switch (cardValue) {
            case '2':
                return 1;
            case '3':
                return 2;
            case '4':
                return 3;
            case '5':
                return 4;
            case '6':
                return 5;
            case '7':
                return 6;
            case '8':
                return 7;
            case '9':
                return 8;
            case 'T':
                return 9;
            case 'J':
                return 10;
            case 'Q':
                return 11;
            case 'K':
                return 12;
            case 'A':
                return 13;
            default:
                throw new IllegalArgumentException("Not a valid cardValue value");
        }
    }

    /**
     * For "Kh", K is at index 1, giving 2, and h is at index 2, so the code is 2 + 2 * 13 = 28.
     */
    public static byte toByte(String card) {
        int faceValue = RANKS.indexOf(card.substring(0,1)) + 1;
        int suitValue = SUITS.indexOf(card.substring(1,2));
        return (byte)(faceValue + suitValue * 13);
    }

    public static byte toByte(Card card) {
        return toByte(card.toString());
    }

    public static String toString(Byte b) {
        if (b != null && b != 0) {
            Preconditions.checkArgument(b >= 1 && b < 53);
            // For 28, (28 - 1) / 13 = 2 selects 'h', and (28 - 1) % 13 = 1 selects 'K'.
            char suit = SUITS.charAt((b - 1) / 13);
            char face = RANKS.charAt((b - 1) % 13);
            return String.valueOf(face) + suit;
        } else {
            return null;
        }
    }

    public static Card toCard(byte b) {
        Preconditions.checkArgument(b >= 0 && b < 53);
        if (b == 0) {
            return null;
        }
        char rank = RANKS.charAt((b - 1) % 13);
        char suit = SUITS.charAt((b - 1) / 13);
        return Card.valueOf(rank, suit);
    }

    public static Card toCard(String s) {
        if (s == null) {
            return null;
        }
        // Only the characters after the first are lower-cased, so "AH" becomes "Ah", and "10H"
        // becomes "Th".
        if (s.length() > 1) {
            s = s.charAt(0) + s.substring(1).toLowerCase();
        }
        return toCard(CardUtils.toByte(s.replace("10","T")));
    }

    /**
     * A null string leaves a null entry in the array.
     */
    public static Cards toCards(String... strings) {
        Card[] cards = new Card[strings.length];
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            Card card = toCard(string);
            cards[i] = card;
        }
        return new Cards(cards);
    }
}
