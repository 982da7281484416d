/*
 * Wraps an ordered array of cards and converts it into the hand enumerator's card sets, into
 * space-separated HTML snippets for display, and into a sorted copy. Ordering compares ranks
 * before suits. Equality and hashing follow the array element by element, so two instances holding
 * the same cards in a different order are unequal.
 */
package com.evlador.parser.model;

import com.evlador.parser.handenumerator.CardSet;
import com.evlador.parser.handenumerator.HandEnumeratorCard;
import com.evlador.parser.handenumerator.ImmutableCardSet;
import com.evlador.parser.util.CardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Cards implements Comparable<Cards> {

    private final Card[] cards;

    public Cards() {
        this.cards = new Card[0];
    }

    /**
     * Keeps the given array itself, so later writes to that array change this instance.
     */
    public Cards(Card... cards) {
        this.cards = cards;
    }

    public Cards(String... cardStrings) {
        Card[] cards = new Card[cardStrings.length];
        for (int i = 0; i < cardStrings.length; i++) {
            cards[i] = CardUtils.toCard(cardStrings[i]);
        }
        this.cards = cards;
    }

    /**
     * Builds one immutable set per hand in list order; an empty list gives an empty result.
     */
    public static List<ImmutableCardSet> getCardSets(List<Cards> villainCards) {
        List<ImmutableCardSet> cardSetList = new ArrayList<>();
        for (Cards cards : villainCards) {
            ImmutableCardSet set = getCardSet(cards.getCards()).toImmutableCardSet();
            cardSetList.add(set);
        }
        return cardSetList;
    }

    public static CardSet getCardSet(Card[] playerDownCards) {
        CardSet heroCardSet = new CardSet();
        for (Card playerDownCard : playerDownCards) {
            heroCardSet.add(playerDownCard.toHandEnumeratorCard());
        }
        return heroCardSet;
    }

    /**
     * The separator goes only between cards, so two cards joined with ", " give "first, second",
     * and an empty array gives an empty string.
     */
    public static String join(Card[] cards, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Card card : cards) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(card.toString());
        }
        return sb.toString();
    }

    public CardSet getCardSet() {
        CardSet boardCards = new CardSet();
        for (final Card card : getCards()) {
            boardCards.add(card.toHandEnumeratorCard());
        }
        return boardCards;
    }

    public Card[] getCards() {
        return cards;
    }

    @Override
    public String toString() {
        return "Cards{" +
                String.valueOf(cards == null ? null : Arrays.asList(cards)) +
                '}';
    }

    @Override
    public int compareTo(final Cards that) {
        // First pass, over the positions both arrays share: the first differing rank decides, and
        // a null card sorts before a non-null one.
        for (int i = 0; i < cards.length; i++) {
            if (that.cards.length > i) {
                Card thisCard = cards[i];
                Card thatCard = that.cards[i];
                int compare;
                if (thisCard == null && thatCard == null) {
                    compare = 0;
                } else if (thisCard == null && thatCard != null) {
                    compare = -1;
                } else if (thisCard != null && thatCard == null) {
                    compare = 1;
                } else {
                    compare = thisCard.rank().compareTo(thatCard.rank());
                }
                if (compare != 0) {
                    return compare;
                }
            }
        }
        // Second pass, reached only when every shared rank ties: the first differing suit decides,
        // with the same null rule.
        for (int i = 0; i < cards.length; i++) {
            if (that.cards.length > i) {
                Card thisCard = cards[i];
                Card thatCard = that.cards[i];
                int compare;
                if (thisCard == null && thatCard == null) {
                    compare = 0;
                } else if (thisCard == null && thatCard != null) {
                    compare = -1;
                } else if (thisCard != null && thatCard == null) {
                    compare = 1;
                } else {
                    compare = thisCard.suit().compareTo(thatCard.suit());
                }
                if (compare != 0) {
                    return compare;
                }
            }
        }
        // Equal shared prefixes fall back to length, so a two-card hand sorts before a three-card
        // hand that begins with the same cards.
        return cards.length - that.cards.length;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o != null && getClass() == o.getClass() && Arrays.equals(cards, ((Cards) o).cards);
    }

    @Override
    public int hashCode() {
        return cards != null ? Arrays.hashCode(cards) : 0;
    }

    /**
     * Parses each card's string form through HandEnumeratorCard.getInstance, unlike getCardSet,
     * which converts each card with toHandEnumeratorCard.
     */
    public CardSet toCardSet() {
        CardSet cardSet = new CardSet();
        for (Card card : cards) {
            cardSet.add(HandEnumeratorCard.getInstance(card.toString()));
        }
        return cardSet;
    }

    /**
     * Prefixes "<html>" so the snippets can be shown as HTML text; no closing tag is added.
     */
    public String mapToHtml(final boolean selected, final boolean active) {
        final String formatted = format(selected, active);
        return "<html>" + formatted;
    }

    public String mapToHtmlNightView() {
        final String formatted = formatNightView();
        return "<html>" + formatted;
    }

    /**
     * Skips null cards and renders each one as neither selected nor active, with the third
     * toHtmlSnippet flag true, which format always passes as false.
     */
    public String formatNightView() {
        List<String> strings = new ArrayList<>();
        for (Card card : cards) {
            if (card != null) {
                strings.add(card.toHtmlSnippet(false, false, true));
            }
        }
        return String.join(" ", strings);
    }

    public String format(final boolean selected, final boolean active) {
        List<String> strings = new ArrayList<>();
        for (Card card : cards) {
            if (card != null) {
                strings.add(card.toHtmlSnippet(selected, active, false));
            }
        }
        return String.join(" ", strings);
    }

    /**
     * Returns this unchanged when the array is empty or its first slot is null; otherwise it sorts
     * a copy in the reverse of Card's natural order, leaving the original array untouched.
     */
    public Cards normalise() {
        if (cards.length == 0 || cards[0] == null) {
            return this;
        }
        final Card[] temp = new Card[cards.length];
        System.arraycopy(cards, 0, temp, 0, cards.length);
        Arrays.sort(temp, Collections.reverseOrder());
        return new Cards(temp);
    }

    public int size() {
        return cards.length;
    }
}
