package com.evlador.parser.commonslangrepackaged;

/**
 * The string helpers of commons-lang3, under the name the parsers import.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
