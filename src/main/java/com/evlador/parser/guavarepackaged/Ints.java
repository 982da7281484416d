package com.evlador.parser.guavarepackaged;

public final class Ints {

    private Ints() {
        // not instantiable
    }

    /**
     * Parses the specified string as a signed decimal integer value.
     *
     * <p>Unlike {@link Integer#parseInt(String)}, this method returns
     * {@code null} instead of throwing an exception if parsing fails.
     *
     * @param string the string representation of an integer value
     * @return the integer value represented by {@code string}, or
     *     {@code null} if {@code string} cannot be parsed as an integer value
     */
    public static Integer tryParse(String string) {
        Long result = Longs.tryParse(string, 10); // always decimal
        if (result == null || result.longValue() != result.intValue()) {
            return null;
        }
        return result.intValue();
    }
}
