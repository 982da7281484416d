/*
 * An insertion-ordered set of cards, with a shared 52-card deck that callers copy through
 * freshDeck. Duplicates are ignored on add, and the array views follow the order in which cards
 * were inserted. toLongArray gives one single-bit code per card, and encode passes the whole set
 * to HandEvalOld.
 */
package com.evlador.parser.handenumerator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class CardSet {

    private final LinkedHashSet<HandEnumeratorCard> cards;

    /**
     * Filled by the static block below with clubs first, TWO to ACE in each suit; callers never
     * receive it directly, only copies.
     */
    private static final CardSet madeDeck = new CardSet();

    static {
        for (HandEnumeratorCard.Suit suit : HandEnumeratorCard.Suit.values()) {
            for (HandEnumeratorCard.Rank rank : HandEnumeratorCard.Rank.values()) {
                madeDeck.add(new HandEnumeratorCard(rank, suit));
            }
        }
    }

    public static CardSet freshDeck() {
        return new CardSet(madeDeck);
    }

    public CardSet() {
        cards = new LinkedHashSet<>();
    }

    public CardSet(CardSet source) {
        // Copies the card references into a new set, so changes to the copy leave the source
        // unchanged.
        cards = new LinkedHashSet<>(source.cards);
    }

    public CardSet(HandEnumeratorCard... source) {
        cards = new LinkedHashSet<>();
        Collections.addAll(cards, source);
    }

    public final HandEnumeratorCard[] toArray() {
        return cards.toArray(new HandEnumeratorCard[cards.size()]);
    }

    public final long[] toLongArray() {
        long[] deck = new long[size()];
        int j = 0;
        for (HandEnumeratorCard c : cards) {
            // Each entry is one card's single-bit code in insertion order, for example 1L<<51 for
            // the ace of spades.
            deck[j++] = c.toEncoded();
        }
        return deck;
    }

    public final long encode() {
        return HandEvalOld.encode(this);
    }

    public boolean add(HandEnumeratorCard c) {
        return cards.add(c);
    }

    @Override
    public final boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof CardSet)) {
            return false;
        }
        // Set equality ignores insertion order, so the same cards added in a different order
        // compare equal.
        return this.cards.equals(((CardSet) that).cards);
    }

    @Override
    public final int hashCode() {
        return cards.hashCode();
    }

    public final int size() {
        return cards.size();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "{" + cards + "}";
    }

    public final LinkedHashSet<HandEnumeratorCard> getCards() {
        // Returns the backing set itself, so changes made through it change this CardSet.
        return cards;
    }

    public boolean removeAll(Collection<HandEnumeratorCard> c) {
        return cards.removeAll(c);
    }

    public boolean removeAll(CardSet cardSet) {
        return cards.removeAll(cardSet.getCards());
    }

    public boolean remove(HandEnumeratorCard o) {
        return cards.remove(o);
    }
    
    public void addAll(CardSet cardSet) {
        for (HandEnumeratorCard card : cardSet.getCards()) {
            add(card);
        }
    }
    
    public ImmutableCardSet toImmutableCardSet() {
        return new ImmutableCardSet(this);
    }
}
