package com.evlador.parser.util;

/**
 * The system properties of commons-lang3, under the name the parsers import.
 */
public class SystemUtils extends org.apache.commons.lang3.SystemUtils {
}
