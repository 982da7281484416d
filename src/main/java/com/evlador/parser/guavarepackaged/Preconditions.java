/*
 * Static argument and state checks that pass each call to Guava's Preconditions method of the same
 * name and parameters, so a failed check throws Guava's exception; the class cannot be
 * instantiated.
 */
package com.evlador.parser.guavarepackaged;

public final class Preconditions {

    private Preconditions() {
        // not instantiable
    }

    /**
     * Throws IllegalArgumentException when the expression is false; checkState does the same with
     * IllegalStateException.
     */
    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }

    public static void checkState(boolean expression) {
        com.google.common.base.Preconditions.checkState(expression);
    }

    public static void checkState(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkState(expression, errorMessage);
    }
}
