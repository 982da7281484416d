package com.evlador.parser.parsingsupport.exceptions;

/**
 * Exception to be thrown when a card of the players hand is unknown (show or muck)
 *
 */

public class CardsUnknownException extends Exception {

    public CardsUnknownException(String s) {
        super(s);
    }
}
