/*
 * Immutable pair of a probability and a pot amount, with equality and hashing over both fields so
 * that equal results can be used as map keys or set members.
 */
package com.evlador.parser.equitycalculator;

public class EVResult {

    private final double probability;

    private final long pot;

    public EVResult(double probability, long pot) {
        this.probability = probability;
        this.pot = pot;
    }

    public double getProbability() {
        return probability;
    }

    public long getPot() {
        return pot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EVResult evResult = (EVResult) o;

        if (pot != evResult.pot) return false;
        // Double.compare is used instead of ==, so NaN equals NaN, and -0.0 and 0.0 count as
        // different values.
        return Double.compare(evResult.probability, probability) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0 != +0.0 is false, so both zeros hash as 0L; they still compare unequal.
        temp = probability != +0.0d ? Double.doubleToLongBits(probability) : 0L;
        // Folds the 64-bit pattern into an int by XOR-ing its high and low halves.
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (pot ^ (pot >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "EVResult{" +
            "probability=" + probability +
            ", pot=" + pot +
            '}';
    }
}
