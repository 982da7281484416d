/*
 * Lists the streets of a hand in order, with numeric ids 1 to 5 and a display description returned
 * by toString().
 */
package com.evlador.parser.model;

import com.evlador.parser.resources.ParserResources;

public enum Street {
    /**
     * The four betting-street descriptions are looked up from ParserResources once, when the enum
     * class initializes; POSTPLAY uses fixed text.
     */
    PREFLOP(1, ParserResources.getString("street.preflop")),
    FLOP(2, ParserResources.getString("street.flop")),
    TURN(3, ParserResources.getString("street.turn")),
    RIVER(4, ParserResources.getString("street.river")),
    POSTPLAY(5, "Postplay");

    private final int id;
    private final String description;

    Street(int id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Id 0 maps to null, meaning no street. Any other id outside 1 to 5 throws
     * IllegalArgumentException.
     */
    public static Street findById(int id) {
        if (id == 0) {
            return null;
        }

        for (Street street : values()) {
            if (street.id == id) {
                return street;
            }
        }
        throw new IllegalArgumentException("Invalid value for id");
    }
}
