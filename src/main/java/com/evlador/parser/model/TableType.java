/*
 * Distinguishes ring games from tournaments; toString() returns the label that ParserResources
 * gives for the constant's resource key.
 */
package com.evlador.parser.model;

import com.evlador.parser.resources.ParserResources;

public enum TableType {

    RING_GAMES("tabletype.ringgames"),
    TOURNAMENTS("tabletype.tournaments");

    private final String resourceKey;

    TableType(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    @Override
    public String toString() {
        return ParserResources.getString(resourceKey);
    }
}
