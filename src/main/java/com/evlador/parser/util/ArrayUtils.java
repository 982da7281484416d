package com.evlador.parser.util;

/**
 * The array helpers of commons-lang3, under the name the parsers import.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
