package com.evlador.parser.parsingsupport.exceptions;

/**
 * Exception to be thrown when a Hand has no hero
 *
 *
 */

public class HandWithoutHeroException extends Exception {

    public HandWithoutHeroException(String s) {
        super(s);
    }
}
