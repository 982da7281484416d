/*
 * Immutable pairing of a street's pots with a total pot amount. The list is stored by reference,
 * so any later change the caller makes to it shows through getPots.
 */
package com.evlador.parser.equitycalculator;

import java.util.List;

public class StreetBetting {

    private final List<StreetPot> pots;
    private final long totalPot;

    public StreetBetting(List<StreetPot> pots, long totalPot) {
        // totalPot is taken as given and is neither computed from nor checked against the pots.
        this.totalPot = totalPot;
        this.pots = pots;

    }

    public List<StreetPot> getPots() {
        return pots;
    }

    public long getTotalPot() {
        return totalPot;
    }

    @Override
    public String toString() {
        return "StreetBetting{" +
            "pots=" + pots +
            ", totalPot=" + totalPot +
            '}';
    }
}
