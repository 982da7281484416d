/*
 * Immutable holder of an equity percentage and a signed difference in cents. It does not override
 * equals or hashCode, so two instances are equal only if they are the same object.
 */
package com.evlador.parser.equitycalculator;

public class PlayerEquity {

    private final double equityPercentage;
    private final long equityDiffInCents;

    public PlayerEquity(double equityPercentage, long equityDiffInCents) {
        this.equityPercentage = equityPercentage;
        this.equityDiffInCents = equityDiffInCents;
    }

    public double getEquityPercentage() {
        return equityPercentage;
    }

    public long getEquityDiffInCents() {
        return equityDiffInCents;
    }

    @Override
    public String toString() {
        // Prints the fields in the same brace-delimited name=value form as the other result types.
        final StringBuilder sb = new StringBuilder("PlayerEquity{");
        sb.append("equityPercentage=").append(equityPercentage);
        sb.append(", equityDiffInCents=").append(equityDiffInCents);
        sb.append('}');
        return sb.toString();
    }
}
