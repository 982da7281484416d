/*
 * Maps each card suit to a one-letter text form, a display symbol and two render colours, and
 * resolves a suit back from its letter through a lookup map filled once when the enum loads.
 */
package com.evlador.parser.handevaluator;

import java.util.HashMap;
import java.util.Map;

public enum Suit {
    CLUBS('c', "green", "#90EE90", '\u2663'),
    DIAMONDS('d', "blue", "#B0C4FF", '\u2666'),
    HEARTS('h', "red", "#FFA07A", '\u2665'),
    SPADES('s', "black", "white", '\u2660');
    private final char text;
    private final String unselectedRenderColor;
    private final String selectedRenderColor;
    private final char symbol;
    private static final Map<Character, Suit> inverseMap = new HashMap<>();

    static {
        // Runs after all four constants exist, so every letter is registered before any lookup.
        for (Suit suit : values()) {
            inverseMap.put(suit.getText(), suit);
        }
    }

    Suit(char text, String unselectedRenderColor, String selectedRenderColor, char symbol) {
        this.text = text;
        this.unselectedRenderColor = unselectedRenderColor;
        this.selectedRenderColor = selectedRenderColor;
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
     * Returns null rather than throwing for any character other than the four registered letters;
     * the lookup is case-sensitive, so 'C' yields null.
     */
    public static Suit valueOf(char text) {
        return inverseMap.get(text);
    }

    public String getRenderColor(boolean selected) {
        return !selected ? unselectedRenderColor : selectedRenderColor;
    }

    public char getSymbol() {
        return symbol;
    }
}
