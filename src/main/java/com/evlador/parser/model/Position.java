/*
 * Names seats relative to the button and blinds, each with a numeric id and a resource key that
 * toString() resolves through ParserResources. It also classifies seats as early or middle
 * position depending on the table size.
 */
package com.evlador.parser.model;

import com.evlador.parser.resources.ParserResources;

/**
 * Ids are not in declaration order: BIG_BLIND is 1 and SMALL_BLIND is 2 though declared last, so
 * store getId(), not ordinal().
 */
public enum Position {
    NULL(0, "position.unknown"),
    BUTTON(3, "position.button"),
    CUT_OFF(4, "position.cutoff"),
    CUT_OFF_MINUS_1(5, "position.cutoffminus1"),
    CUT_OFF_MINUS_2(6, "position.cutoffminus2"),
    CUT_OFF_MINUS_3(7, "position.cutoffminus3"),
    CUT_OFF_MINUS_4(8, "position.cutoffminus4"),
    CUT_OFF_MINUS_5(9, "position.cutoffminus5"),
    CUT_OFF_MINUS_6(10, "position.cutoffminus6"),
    CUT_OFF_MINUS_7(11, "position.cutoffminus7"),
    BIG_BLIND(1, "position.bigblind"),
    SMALL_BLIND(2, "position.smallblind");

    private final int id;
    private final String resourceKey;

    Position(int id, String resourceKey) {
        this.id = id;
        this.resourceKey = resourceKey;
    }

    public static Position findById(int id) {
        for (Position position : values()) {
            if (position.id == id) {
                return position;
            }
        }
        throw new IllegalArgumentException("Invalid value for id");
    }

    /**
     * At six seats or fewer only CUT_OFF_MINUS_2 counts as early; larger tables count
     * CUT_OFF_MINUS_4 through CUT_OFF_MINUS_7. TableSize.UNKNOWN has maxPlayers -1 and so takes
     * the short-table branch.
     */
    public boolean isEarlyPosition(TableSize tableSize) {
        if (tableSize.maxPlayers() <= 6) {
            return this == CUT_OFF_MINUS_2;
        }
        return this == CUT_OFF_MINUS_4 || this == CUT_OFF_MINUS_5 || this == CUT_OFF_MINUS_6 || this == CUT_OFF_MINUS_7;
    }

    /**
     * At six seats or fewer CUT_OFF_MINUS_3 is neither early nor middle by these two methods.
     */
    public boolean isMiddlePosition(TableSize tableSize) {
        if (tableSize.maxPlayers() <= 6) {
            return this == CUT_OFF_MINUS_1;
        }
        return this == CUT_OFF_MINUS_1 || this == CUT_OFF_MINUS_2 || this == CUT_OFF_MINUS_3;
    }

    @Override
    public String toString() {
        return ParserResources.getString(resourceKey);
    }

    public int getId() {
        return this.id;
    }
}
