/*
 * Immutable playing card, with one shared instance per suit and rank built once in a static table.
 * Each card also carries a packed byte: the rank index in RANKS shifted left by two, with the
 * colour index in COLORS in the low two bits. That byte serves as the hash code and the sort
 * order, and valueOf(byte) decodes it back. Each card also keeps the HandEnumeratorCard looked up
 * from its text.
 */
package com.evlador.parser.model;

import com.evlador.parser.handenumerator.HandEnumeratorCard;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Card implements Comparable<Card> {

    /**
     * Ordered from lowest to highest, so a higher rank gives a larger packed byte.
     */
    public static final char[] RANKS = new char[] { '2', '3', '4', '5', '6', '7', '8', '9', 'T', 'J', 'Q', 'K', 'A' };

    public static final char[] COLORS = new char[] { 'h', 's', 'c', 'd' };

    private final Rank rank;
    private final Suit suit;
    private final byte byteValue;
    private final HandEnumeratorCard handEnumeratorCard;

    private Card(Rank rank, Suit suit) {
        this.rank = rank;
        this.suit = suit;
        byteValue = calculateByteValue(rank, suit);
        handEnumeratorCard = HandEnumeratorCard.getInstance(toString());
    }

    public static byte convertStringToCardNumber(String value) {
        char rankCharacter = value.charAt(0);
        char colorCharacter = value.charAt(1);

        // Packs text as calculateByteValue does: for "Ah", 'A' is index 12, giving 48, and 'h' is
        // index 0, so the result is 48; "2d" gives 0 | 3 = 3.
        byte result = -1;
        for (byte i = 0; i < RANKS.length; i++) {
            final char aRank = RANKS[i];
            if (aRank == rankCharacter) {
                // found it
                result = (byte) (i << 2);
                break;
            }
        }
        for (int i = 0; i < COLORS.length; i++) {
            char aColor = COLORS[i];
            if (aColor == colorCharacter) {
                // found it
                result |= i;
                break;
            }
        }
        return result;
    }

    public static Card valueOf(byte byteValue) {
        // Shifting right by two recovers the rank index and masking with 3 recovers the colour
        // index, so 48 decodes to 'A' and 'h'.
        final char rank = RANKS[byteValue >> 2];
        final char suit = COLORS[byteValue & 3];

        return valueOf(rank, suit);
    }

    public HandEnumeratorCard toHandEnumeratorCard() {
        return handEnumeratorCard;
    }

    public byte toByteValue() {
        return byteValue;
    }

    private static byte calculateByteValue(final Rank rank, final Suit suit) {

        byte result = -1;
        for (byte i = 0; i < RANKS.length; i++) {
            final char aRank = RANKS[i];
            // Matches the rank's character against RANKS; the shift leaves the two low bits free
            // for the colour.
            if (aRank == rank.getText()) {
                // found it
                result = (byte) (i << 2);
                break;
            }
        }
        for (int i = 0; i < COLORS.length; i++) {
            char aColor = COLORS[i];
            if (aColor == suit.getText()) {
                // found it
                result |= i;
                break;
            }
        }
        return result;
    }

    public Rank rank() {
        return rank;
    }

    public Suit suit() {
        return suit;
    }

    @Override
    public String toString() {
        return rank.toString() + suit.toString();
    }

    /**
     * The card as an HTML fragment in its suit's colour, in bold when it is active.
     */
    public String toHtmlSnippet(boolean selected, boolean active, boolean nightView) {
        String color = nightView ? suit.getNightViewRenderColor() : suit.getRenderColor(selected);
        String text = rank.toString() + suit.getSymbol();
        return "<font color=\"" + color + "\">" + (active ? "<b>" + text + "</b>" : text) + "</font>";
    }

    // One shared instance per suit and rank
    private static final Map<Suit, Map<Rank, Card>> table = new EnumMap<>(Suit.class);
    static {
        for (Suit suit : Suit.values()) {
            Map<Rank, Card> suitTable = new EnumMap<>(Rank.class);
            for (Rank rank : Rank.values()) {
                suitTable.put(rank, new Card(rank, suit));
            }
            table.put(suit, suitTable);
        }
    }

    public static Card valueOf(Rank rank, Suit suit) {
        // Returns the prebuilt instance, so cards of equal rank and suit are the same object.
        return table.get(suit).get(rank);
    }

    public static Card valueOf(char rank, char suit) {
        return valueOf(Rank.valueOf(rank), Suit.valueOf(suit));
    }

    public static Set<Card> getDeck() {
        // A TreeSet orders the deck by compareTo, which sorts by rank first and then by colour
        // index.
        Set<Card> deck = new TreeSet<>();
        for (Map<Rank, Card> rankCardMap : table.values()) {
            deck.addAll(rankCardMap.values());
        }
        return deck;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Card card = (Card) o;

        return rank == card.rank && suit == card.suit;
    }

    @Override
    public int hashCode() {
        // The packed byte differs for every distinct rank and suit pair, so it serves directly as
        // the hash.
        return byteValue;
    }

    @Override
    public int compareTo(final Card that) {
        // Subtracting two small byte values cannot overflow, so the sign gives the order directly.
        return this.byteValue - that.byteValue;
    }
}
