/*
 * Maps the four card suits to a one-letter code, a Unicode symbol and colours for unselected,
 * selected and night-view rendering. It also provides a reverse lookup from the letter to the
 * suit.
 */
package com.evlador.parser.model;

import java.util.HashMap;
import java.util.Map;

public enum Suit {
    CLUBS('c', "#008000", "#90EE90", "#008000", '\u2663'),
    DIAMONDS('d', "#0000FF", "#B0C4FF", "#0044FF", '\u2666'),
    HEARTS('h', "#FF0000", "#FFA07A", "#FF0000", '\u2665'),
    SPADES('s', "#000000", "#FFFFFF", "#FFFFFF", '\u2660');

    /**
     * Filled by the static block below, which runs after all constants exist, and keyed by each
     * suit's lowercase letter.
     */
    private static final Map<Character, Suit> inverseMap = new HashMap<>();

    static {
        for (Suit suit : values()) {
            inverseMap.put(suit.getText(), suit);
        }
    }

    private final char text;
    private final String unselectedRenderColor;
    private final String selectedRenderColor;
    private final String nightViewColor;
    private final char symbol;

    Suit(char text, String unselectedRenderColor, String selectedRenderColor, String nightViewColor, char symbol) {
        this.text = text;
        this.unselectedRenderColor = unselectedRenderColor;
        this.selectedRenderColor = selectedRenderColor;
        this.nightViewColor = nightViewColor;
        this.symbol = symbol;
    }

    public char getText() {
        return text;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }

    /**
     * Overloads the enum's built-in valueOf(String). The lookup is case-sensitive: 'h' gives
     * HEARTS, while 'H' or any unknown character gives null rather than an exception.
     */
    public static Suit valueOf(char text) {
        return inverseMap.get(text);
    }

    /**
     * Returns selectedRenderColor when selected is true, otherwise unselectedRenderColor.
     */
    public String getRenderColor(boolean selected) {
        return !selected ? unselectedRenderColor : selectedRenderColor;
    }

    public String getNightViewRenderColor() {
        return nightViewColor;
    }

    public char getSymbol() {
        return symbol;
    }
}
