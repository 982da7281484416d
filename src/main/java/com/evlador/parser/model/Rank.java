/*
 * Maps each poker rank, deuce to ace in ascending order, to its one-character hand-history symbol
 * and back.
 */
package com.evlador.parser.model;

import java.util.HashMap;
import java.util.Map;

public enum Rank {
    TWO('2'), THREE('3'), FOUR('4'), FIVE('5'), SIX('6'), SEVEN('7'), EIGHT('8'), NINE('9'),
    TEN('T'), JACK('J'), QUEEN('Q'), KING('K'), ACE('A');

    /**
     * Filled once when the enum is initialised, after every constant exists, so lookups never see
     * a partial map.
     */
    private static final Map<Character, Rank> inverseMap = new HashMap<>();

    static {
        for (Rank rank : values()) {
            inverseMap.put(rank.getText(), rank);
        }
    }

    private final char text;

    Rank(char text) {
        this.text = text;
    }

    public char getText() {
        return text;
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }

    /**
     * Overloads the enum's String valueOf; unknown characters, including lower case, give null
     * rather than an exception.
     */
    public static Rank valueOf(char text) {
        return inverseMap.get(text);
    }
}
