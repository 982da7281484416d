package com.evlador.parser.handenumerator;

/**
 * A playing card given by rank and suit, with a single-bit long code at bit suit*13+rank. The
 * static table holds all 52 cards in the same index order, so getInstance returns shared
 * instances. Parsing accepts two-character strings such as "Ah" and is case-insensitive: rank
 * letters are uppercased and suit letters lowercased before lookup. Cards sort by rank, then by
 * suit.
 */
public class HandEnumeratorCard implements Comparable<HandEnumeratorCard> {
    public enum Rank {
        TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, ACE;

        public static final String RANK_CHARS = "23456789TJQKA";

        public char toChar() {
            return RANK_CHARS.charAt(ordinal());
        }

        public static Rank fromChar(char c) {
            int i = RANK_CHARS.indexOf(Character.toUpperCase(c));
            if (i >= 0) {
                return values()[i];
            } else {
                // A character outside "23456789TJQKA" after uppercasing is rejected, with the
                // character in the message.
                throw new IllegalArgumentException("'" + c + "'");
            }
        }
    }

    public enum Suit {
        CLUB, DIAMOND, HEART, SPADE;

        public static final String SUIT_CHARS = "cdhs";

        public char toChar() {
            return SUIT_CHARS.charAt(ordinal());
        }

        public static Suit fromChar(char c) {
            int i = SUIT_CHARS.indexOf(Character.toLowerCase(c));
            if (i >= 0) {
                return values()[i];
            } else {
                throw new IllegalArgumentException("'" + c + "'");
            }
        }
    }

    private final Rank rank;
    private final Suit suit;
    private final long encoded;

    public HandEnumeratorCard(Rank rank, Suit suit) {
        this.rank = rank;
        this.suit = suit;
        this.encoded = toEncoded(rank, suit);
    }

    /**
     * Index is suit*13+rank, the same bit position the encoding uses, so "Ah" is theCards[2*13+12]
     * = theCards[38].
     */
    private static final HandEnumeratorCard[] theCards = new HandEnumeratorCard[52];

    static {
        int i = 0;
        for (Suit s : Suit.values()) {
            for (Rank r : Rank.values()) {
                theCards[i++] = new HandEnumeratorCard(r, s);
            }
        }
    }

    public long toEncoded(Rank rank, Suit suit) {
        // Gives one bit for each of the 52 cards: the two of clubs is bit 0 and the ace of spades
        // is bit 3*13+12 = 51.
        return 1L << (suit.ordinal() * 13 + rank.ordinal());
    }

    public long toEncoded() {
        return encoded;
    }

    public static HandEnumeratorCard getInstance(Rank rank, Suit suit) {
        return theCards[suit.ordinal() * 13 + rank.ordinal()];
    }

    public static HandEnumeratorCard getInstance(String rs) {
        // Exactly two characters are needed, rank then suit; "10h" is rejected, since ten is
        // written "T".
        if (rs.length() != 2) {
            throw new IllegalArgumentException("\"" + rs + "\".length != 2");
        }

        Rank rank = Rank.fromChar(rs.charAt(0));
        Suit suit = Suit.fromChar(rs.charAt(1));
        return theCards[suit.ordinal() * 13 + rank.ordinal()];
    }

    @Override
    public String toString() {
        return String.format("%c%c", rank.toChar(), suit.toChar());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof HandEnumeratorCard)) {
            return false;
        }
        HandEnumeratorCard c = (HandEnumeratorCard) that;
        return (this.rank == c.rank) && (this.suit == c.suit);
    }

    @Override
    public int hashCode() {
        // Gives each card a distinct value from 0 to 51, for example ACE of SPADE is 12*4+3 = 51.
        return rank.ordinal() * 4 + suit.ordinal();
    }

    @Override
    public int compareTo(HandEnumeratorCard that) {
        // Orders by rank first, so every two sorts before every three whatever the suit, and this
        // agrees with equals.
        int result = this.rank.compareTo(that.rank);
        if (result != 0) {
            return result;
        }
        return this.suit.compareTo(that.suit);
    }

    public Rank getRank() {
        return rank;
    }

    public Suit getSuit() {
        return suit;
    }
}
