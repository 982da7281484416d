/*
 * Enumerates table capacities from heads-up to ten seats, plus UNKNOWN, each with a seat count and
 * a label resolved through ParserResources.
 */
package com.evlador.parser.model;

import com.evlador.parser.resources.ParserResources;

public enum TableSize {

    HEADS_UP("tablesize.headsup", 2),
    THREE_PLAYERS("tablesize.3playersmax", 3),
    FOUR_PLAYERS("tablesize.4playersmax", 4),
    FIVE_PLAYERS("tablesize.5playersmax", 5),
    SIX_PLAYERS("tablesize.6playersmax", 6),
    SEVEN_PLAYERS("tablesize.7playersmax", 7),
    EIGHT_PLAYERS("tablesize.8playersmax", 8),
    NINE_PLAYERS("tablesize.9playersmax", 9),
    TEN_PLAYERS("tablesize.10playersmax", 10),
    /**
     * Must stay last. valueOf(int) relies on ascending order, and this -1 would otherwise catch
     * inputs it should not.
     */
    UNKNOWN("tablesize.unknown", -1);

    private final String resourceKey;
    private final int maxPlayers;

    TableSize(String resourceKey, int maxPlayers) {
        this.resourceKey = resourceKey;
        this.maxPlayers = maxPlayers;
    }

    public String getText() {
        return this.toString();
    }

    @Override
    public String toString() {
        return ParserResources.getString(resourceKey);
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    /**
     * Returns the first size, in declaration order, whose capacity is at least the given count.
     * For example, 7 gives SEVEN_PLAYERS, and 0 or any negative count gives HEADS_UP. A count of
     * 11 fails every constant, including UNKNOWN (-1), and ends at the fallback UNKNOWN.
     */
    public static TableSize valueOf(int maxPlayers) {
        TableSize[] sizes = TableSize.values();
        for (TableSize size : sizes) {
            if (maxPlayers <= size.maxPlayers()) {
                return size;
            }
        }
        return UNKNOWN;
    }
}
