/*
 * Extends CardSet so that the five overridden mutators, which add or remove single cards,
 * collections or whole sets, throw UnsupportedOperationException. The constructors only pass their
 * source on to CardSet.
 */
package com.evlador.parser.handenumerator;

import java.util.Collection;

/**
 * An explicit subclass to signify immutability.
 */
public class ImmutableCardSet extends CardSet {

    public ImmutableCardSet() {
        super();
    }

    public ImmutableCardSet(CardSet source) {
        super(source);
    }

    public ImmutableCardSet(HandEnumeratorCard... source) {
        super(source);
    }

    /**
     * Contents of this type can therefore be set only at construction.
     */
    @Override
    public boolean add(HandEnumeratorCard c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<HandEnumeratorCard> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(CardSet cardSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(HandEnumeratorCard o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addAll(CardSet cardSet) {
        throw new UnsupportedOperationException();
    }

}
