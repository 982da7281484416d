/*
 * Holds the Unicode replacement character and the euro sign as shared strings.
 */
package com.evlador.parser.util;

public class UnicodeConstants {
    public static final String UNICODE_UNKNOWN_CHARACTER = "\uFFFD";
    public static final String EURO_SYMBOL_UNICODE = "\u20AC";
}
