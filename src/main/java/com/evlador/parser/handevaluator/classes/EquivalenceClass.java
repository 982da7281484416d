/*
 * Holds one hand-strength class, keyed by an integer id, with its group, card string and
 * description. Ordering and equality rest on that id, while compareOmahaLow instead scores the
 * card string for low hands.
 */
package com.evlador.parser.handevaluator.classes;

import java.util.Arrays;

public class EquivalenceClass implements Comparable<EquivalenceClass> {
    private final int id;
    private final int groupid;
    private final String cards;
    private final String description;

    public EquivalenceClass(final int id, final int groupid, final String cards, final String description) {
        this.id = id;
        this.groupid = groupid;
        this.cards = cards;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getGroupid() {
        return groupid;
    }

    public String getCards() {
        return cards;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + " (" + description + ": " + cards + ")";
    }

    @Override
    public int compareTo(final EquivalenceClass o) {
        // For hold'em lowest equiv means higest rank eg. equiv = 1 is a royal flush
        int i = o.id - this.id;
        // A lower id compares as greater: this.id 1 against o.id 10 gives i = 9 and returns 1.
        return i < 0 ? -1 : ((i > 0) ? 1 : 0);
    }

    public int compareOmahaLow(final EquivalenceClass o) {
        final int thisValue = calculateRankSumForOmahaLow(this.cards);
        final int thatValue = calculateRankSumForOmahaLow(o.getCards());
        if (thisValue > thatValue) {
            return 1;
        }
        if (thisValue == thatValue) {
            return 0;
        }
        return -1;
    }

    private int calculateRankSumForOmahaLow(final String cardRanks) {
        // Ranks arrive separated by ", ", so "8, 5, 3, 2, A" becomes "8532A" before each character
        // is mapped to its index in "A2345678".
        final String tmpCards = cardRanks.replaceAll(", ", "");
        int sum = 0;
        int cardValue = 0;
        final int[] values = new int[tmpCards.length()];
        for (int i = 0; i < tmpCards.length(); i++) {
            cardValue = "A2345678".indexOf(tmpCards.charAt(i));
            // Any rank above 8 means no low; 100000 exceeds the largest five-card score, 32767, so
            // such a hand always compares higher.
            if (cardValue < 0) {
                // No low.
                return 100000;
            }
            values[i] = cardValue;
        }
        Arrays.sort(values);
        // Highest card weighs most, then the next highest, and so on.
        for (int i = values.length - 1; i >= 0; i--) {
            // Base-8 digits, highest rank first: "8532A" gives values 0,1,2,4,7, folding to 7, 60,
            // 482, 3857, 30856.
            sum = sum * 8 + values[i];
        }
        return sum;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final EquivalenceClass aClass = (EquivalenceClass) o;

        // Only the id decides equality, matching hashCode.
        return id == aClass.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
