package com.evlador.parser.guavarepackaged;

public final class Longs {

    private Longs() {
        // not instantiable
    }

    /**
     * Parses the specified string as a signed long value in the given radix, or returns {@code null} if it cannot.
     */
    public static Long tryParse(String string, int radix) {
        return com.google.common.primitives.Longs.tryParse(string, radix);
    }
}
