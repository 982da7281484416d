/*
 * Holds a single boolean flag that is fixed at true.
 */
package com.evlador.parser.util;

public class VersionChecker {

    public static final boolean IS_VERSION_SEVEN = true;
}
