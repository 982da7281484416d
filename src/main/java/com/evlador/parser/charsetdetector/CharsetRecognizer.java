package com.evlador.parser.charsetdetector;

/**
 * This is an abstract class that defines the methods that each charset recognizer class must implement. 
 */

abstract class CharsetRecognizer {

    /**
     * Get the IANA name of this character set.
     * @return the character set name
     */
    abstract String getName();
    
    /**
     * Test the match of this charset with the input text data
     *             which is obtained via the CharsetDetector object.
     *
     * @param det  The CharsetDetector, which contains the input text
     *             to be checked for being in this charset.
     * @return     The confidence of the match, ranging from 0 - 100.
     */
    abstract int match(CharsetDetector det);
}
